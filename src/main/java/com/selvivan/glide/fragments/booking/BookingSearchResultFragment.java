/*
 * Shows the results of a booking search. A response passed as a parcelable argument seeds a
 * filters header, and each time the header reports a filtered list, the fragment builds a new
 * adapter for the recycler view. A Google API client with the location API is built with the
 * views, connected there and on every start, and disconnected on stop. A successful connection is
 * forwarded to the header, while failures and suspensions are only logged. The search steps
 * delegate reaches only adapters created after it is set.
 */
package com.selvivan.glide.fragments.booking;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.BookingSearchItemRecyclerViewAdapter;
import com.selvivan.glide.adapter.SearchStepsDelegate;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.views.BookingSearchFiltersHeader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Objects;

public class BookingSearchResultFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BookingSearchFiltersHeader.OnSearchFilterHeaderListener {

    public static final String SEARCH_BOOKING_RESPONSES = "searchBookingResponses";

    public static final String BOOKING_SEARCH_RESULT_FRAGMENT_TAG = "bookingSearchResultFragment";

    // Controls
    public NestedScrollView scrollView;
    public RecyclerView recyclerView;
    public BookingSearchFiltersHeader filtersHeader;

    // Search steps delegate
    public SearchStepsDelegate searchStepsDelegate;

    public GoogleApiClient googleApiClient;

    // Search response
    @Nullable
    public SearchBookingResponse searchBookingResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // An unreadable parcel is swallowed and leaves the field null. The next check then
            // replaces a missing response with an empty one, so the header always receives an
            // object.
            try {
                searchBookingResponse = getArguments().getParcelable(SEARCH_BOOKING_RESPONSES);
            } catch (BadParcelableException ignored) {
            }
        }

        if (null == searchBookingResponse) {
            searchBookingResponse = new SearchBookingResponse();
        }

        SessionData.getInstance().retrieveCompanyCustomFieldsForConnectedMember(getActivity(), null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_book_a_car, container, false);

        initViews(view);

        return view;
    }

    public void initViews(View view) {

        scrollView = view.findViewById(R.id.search_result_scroll_view);

        recyclerView = view.findViewById(R.id.search_result_recycler_view);
        filtersHeader = view.findViewById(R.id.search_result_layout_filters_header);

        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        // The listener is registered before init, so any callback the header raises while
        // initializing reaches this fragment.
        filtersHeader.setOnSearchFilterHeaderListener(this);
        filtersHeader.init(searchBookingResponse);

        // requireNonNull throws here if the fragment has no activity when its views are built.
        googleApiClient = new GoogleApiClient.Builder(Objects.requireNonNull(getActivity()))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // onStart connects again as well, which reconnects after onStop has disconnected.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The header learns that location services are usable only through this callback.
        filtersHeader.onGoogleApiClientConnected();

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("GoogleApi", "onConnectionFailed !");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("GoogleApi", "onConnectionSuspended !");
    }

    @Override
    public void onFiltersChanged(ArrayList<SearchBookingResult> searchBookingResults) {
        reloadData(searchBookingResults);
    }

    @Override
    public void onMapViewTouched() {
        // Stops the scroll view from taking over touches, so that gestures on the header's map
        // reach the map.
        scrollView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // The disconnect runs without a null check, so it relies on the client built in
        // onCreateView, which happens before any stop.
        googleApiClient.disconnect();
        super.onStop();
    }

    public void reloadData(ArrayList<SearchBookingResult> searchBookingResults) {
        // Every filter change replaces the adapter rather than updating it. The delegate is copied
        // from the field at this moment, so an adapter already shown does not see a later
        // setSearchStepsDelegate call.
        BookingSearchItemRecyclerViewAdapter adapter = new BookingSearchItemRecyclerViewAdapter(searchBookingResults);
        adapter.setSearchStepsDelegate(searchStepsDelegate);
        recyclerView.setAdapter(adapter);
    }

    public void setSearchStepsDelegate(SearchStepsDelegate searchStepsDelegate) {
        this.searchStepsDelegate = searchStepsDelegate;
    }

    @Override
    public Bundle getAnalyticsParams() {
        Bundle params = new Bundle();
        params.putString("pageTopCategory", "Search");
        params.putString("pageCategory", "SearchResult");

        params.putString("screenName", "SearchResult");
        // The count falls back to 0 when the response or its result list is null.
        params.putInt("numberOfResults", searchBookingResponse != null && searchBookingResponse.getResults() != null ?
                searchBookingResponse.getResults().size() : 0);

        return params;
    }
}
