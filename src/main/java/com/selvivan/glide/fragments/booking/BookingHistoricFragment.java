/*
 * Shows the member's bookings in one list that switches between upcoming and past through a
 * segmented control. The data lives in the shared SessionData lists, and the adapter is told to
 * redraw after they change. Upcoming bookings come in one request whose results replace the stored
 * list. Past bookings come ten per page and are appended, and the next page is requested when
 * scrolling reaches the end of the list. A reload runs on resume, on a swipe, on a tab switch to a
 * short list, and every 60 seconds while resumed. The single isLoadingBookings flag lets only one
 * request of either kind run at a time.
 */
package com.selvivan.glide.fragments.booking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.BookingListener;
import com.selvivan.glide.adapter.BookingsHistoryAdapter;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingState;
import com.selvivan.glide.models.booking.MemberBookingQuery;
import com.selvivan.glide.models.booking.MemberBookingsResponse;
import com.selvivan.glide.models.booking.PageQuery;
import com.selvivan.glide.models.booking.SortQuery;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.SegmentedControl;

import java.util.Arrays;
import java.util.Collections;

public class BookingHistoricFragment extends BaseFragment {

    public static final String BOOKING_HISTORIC_FRAGMENT_TAG = "bookingHistoricFragment";

    //Views
    @SuppressWarnings("FieldCanBeLocal")
    public SegmentedControl scMyBookings;
    public SwipeRefreshLayout swipeContainer;
    /**
     * Created in onCreateView and read by the scroll listener for paging and by the tab listener
     * to jump back to the top.
     */
    public LinearLayoutManager recyclerLayoutManager;
    public ProgressBar progressBarBottom;

    public BookingsHistoryAdapter bookingsHistoryAdapter;

    /**
     * Loading boolean
     */
    public boolean isLoadingBookings = false;

    /**
     * Refresh data handler
     */
    public Handler mHandler;
    /**
     * Each run reloads the selected tab and posts itself again 60000 ms later, so once started it
     * repeats until onPause removes it. It reads mHandler when it runs, so it depends on the
     * handler created in onResume.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBookingsFromTop();
            mHandler.postDelayed(mRunnable, 60000);
        }
    };

    /**
     * Set only when the host activity implements BookingListener and cleared in onDetach. The
     * request callbacks check it for null before showing error dialogs or touching the upcoming
     * list.
     */
    public BookingListener bookingListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the activity does not implement the interface, the field stays null, so errors are
        // never shown and upcoming results are never stored.
        if (getActivity() instanceof BookingListener) {
            this.bookingListener = (BookingListener) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logging out does not stop creation, because execution continues past this check.
        if (SessionData.getInstance().getMember() == null) {
            PreferenceHelper.getInstance().logoutUser(getContext());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_reservation, container, false);

        /*
         * Add the booking in progress to the matching list
         * when no bookings are loaded yet
         */
        Booking booking = PreferenceHelper.getInstance().getBookingInProgress();

        // The saved in-progress booking is inserted only while both session lists are empty, so it
        // cannot duplicate server data already loaded. Only state UPCOMING goes to the upcoming
        // list, and every other state goes to past.
        if (booking != null && SessionData.getInstance().getUpcomingBookings().isEmpty() && SessionData.getInstance().getPastBookings().isEmpty()) {
            if (BookingState.UPCOMING == booking.getState()) {
                SessionData.getInstance().getUpcomingBookings().add(booking);
            } else {
                SessionData.getInstance().getPastBookings().add(booking);
            }
        }

        // Controls
        scMyBookings = rootView.findViewById(R.id.sc_my_bookings);
        // Index 0 is upcoming and index 1 is past, and the rest of the class tells the tabs apart
        // by whether the selection contains 0.
        scMyBookings.init(Arrays.asList(getString(R.string.mybookings_upcoming), getString(R.string.mybookings_past)), false);
        // Because upcoming is selected first, the refresh in onResume fetches upcoming bookings.
        scMyBookings.setSelectedIndexes(Collections.singletonList(0));
        scMyBookings.setOnSelectionChangedListener(bookingTypeListener());

        //Swipe refresh
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // A swipe runs the same reload as the timer, which acts on whichever tab is selected.
        swipeContainer.setOnRefreshListener(this::refreshBookingsFromTop);
        swipeContainer.setColorSchemeColors(ThemeUtils.getPrimaryColor(getContext()));

        RecyclerView recyclerView = rootView.findViewById(R.id.book_recycler_view);
        recyclerLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setHasFixedSize(false);

        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setLayoutManager(recyclerLayoutManager);
        // Clearing first ensures this fragment's paging listener is the only one attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

        //Adapter
        bookingsHistoryAdapter = new BookingsHistoryAdapter();
        recyclerView.setAdapter(bookingsHistoryAdapter);

        progressBarBottom = rootView.findViewById(R.id.progress_bar_bottom);

        return rootView;
    }

    @Override
    public void onDetach() {
        bookingListener = null;

        super.onDetach();
    }

    @Override
    public void onPause() {
        // Stops the 60-second cycle while the fragment is not in the foreground, and onResume
        // starts a new one.
        mHandler.removeCallbacks(mRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the current session lists before the network reload below finishes.
        bookingsHistoryAdapter.onBookingsHistoryChanged();

        /* Init refresh data handler */
        mHandler = new Handler();
        // The first timed refresh fires after 60 seconds, and the next line loads at once.
        mHandler.postDelayed(mRunnable, 60000);
        refreshBookingsFromTop();
    }

    /**
     * Create a scroll event listener to know when the last item of the list was reached
     * so we are able to load the next page and add it to the list
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // A page is requested only on a downward scroll, with no request running and the past
            // tab shown, because upcoming bookings arrive in a single request.
            if (dy > 0) {
                if (!isLoadingBookings) {
                    if (!isUpcomingSelected()) {
                        int visibleItemCount = recyclerLayoutManager.getChildCount();
                        int totalItemCount = recyclerLayoutManager.getItemCount();
                        int pastVisiblesItems = recyclerLayoutManager.findFirstVisibleItemPosition();

                        // This fires once the last item is at least partly visible. Example: first
                        // visible position 5 with 5 children shown and 10 items gives 5 + 5 >= 10,
                        // so the next page loads.
                        if ((pastVisiblesItems + visibleItemCount) >= totalItemCount) {
                            loadMorePastBookings(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Used to trigger listener event when the segmented control selected position change
     *
     * @return OnSelectionChangedListener
     */
    private SegmentedControl.OnSelectionChangedListener bookingTypeListener() {
        return selectedIndexes -> {
            // The listener is registered before the adapter is created in onCreateView, so a
            // selection change before then is ignored.
            if (bookingsHistoryAdapter != null) {
                boolean showUpcoming = selectedIndexes.contains(0);

                bookingsHistoryAdapter.setUpcomingBookingsMode(showUpcoming);

                // Scroll the recyclerView at the begin of the list
                recyclerLayoutManager.scrollToPosition(0);

                // Check if the list is empty to load more data on display
                // Check also if the past list contains less than a page of items to load more data
                int bookingsCount;

                if (showUpcoming) {
                    bookingsCount = SessionData.getInstance().getUpcomingBookings().size();
                } else {
                    bookingsCount = SessionData.getInstance().getPastBookings().size();
                }

                // A reload runs when the chosen list is empty or the past list holds less than one
                // page of 10. For example, 7 past bookings trigger a reload but 10 do not.
                if (bookingsCount == 0 || (!showUpcoming && bookingsCount < 10)) {
                    refreshBookingsFromTop();
                }

                // Sent after the mode change, so the tracking params reflect the newly selected
                // tab.
                TrackingUtils.trackScreenView(getAnalyticsParams());
            }
        };
    }

    /**
     * Used to know if the upcoming segmented control value is checked or not
     *
     * @return boolean
     */
    private boolean isUpcomingSelected() {
        return scMyBookings.getSelectedIndexes().contains(0);
    }

    /**
     * Used to reload the bookings contents
     */
    private void refreshBookingsFromTop() {
        if (isUpcomingSelected()) {
            reloadUpcomingBookings();
        } else {
            // For the past tab, a refresh requests page 1 with fromTop true, which uses the swipe
            // spinner instead of the bottom progress bar.
            loadMorePastBookings(true);
        }
    }

    /**
     * Get upcoming bookings from the SERVER
     */
    private void reloadUpcomingBookings() {
        // A request made while another is running is dropped, not queued, so a refresh asked for
        // during a past-page load is lost until the next trigger.
        if (isLoadingBookings) {
            return;
        }

        // If we are not connected, then stop swipe refresh
        if (!ApiService.getInstance(getContext()).verifyConnection()) {
            // When offline, this stops a spinner a swipe may have started, and leaves the flag
            // unset so a later attempt can still run.
            swipeContainer.setRefreshing(false);
            return;
        }

        isLoadingBookings = true;

        // The spinner is forced on only for an empty list. With data already shown, the reload
        // runs quietly unless the user swiped.
        if (SessionData.getInstance().getUpcomingBookings().isEmpty()) {
            swipeContainer.setRefreshing(true);
        }

        // Retrieve the bookings upcoming from the server
        ApiService.getInstance(getActivity()).getBookings(MemberBookingQuery.AllUpcomingBookingsQuery, new ApiService.ApiResult<MemberBookingsResponse>() {
            @Override
            public void error(final com.selvivan.glide.models.booking.Error apiError) {
                Log.d(getClass().getName(), "getUpcomingBookings FAILURE");

                // An error dialog appears only while the listener is attached and reports the
                // historic fragment as visible; otherwise the error is only logged.
                if(bookingListener != null) {
                    if (bookingListener.isHistoricFragmentVisible()) {
                        ErrorHelper.showErrorMessage(getContext(), apiError);
                    } else {
                        Log.d("Historic fragment", "fragment not visible. Ignore dialog");
                    }
                }

                swipeContainer.setRefreshing(false);
                // Both callbacks reset the flag, because any later load would be refused if it
                // stayed set.
                isLoadingBookings = false;
            }

            @Override
            public void success(final MemberBookingsResponse memberBookingsResponse) {
                Log.d(getClass().getName(), "getUpcomingBookings success");

                // A null result keeps the old list, while an empty non-null result clears it.
                // Nothing is stored once the fragment is detached.
                if (bookingListener != null && memberBookingsResponse.getResults() != null) {
                    SessionData.getInstance().getUpcomingBookings().clear();
                    SessionData.getInstance().getUpcomingBookings().addAll(memberBookingsResponse.getResults());

                    bookingsHistoryAdapter.onBookingsHistoryChanged();
                }

                Log.d(getClass().getName(), "UpcomingBookings total count : " + SessionData.getInstance().getUpcomingBookings().size());

                swipeContainer.setRefreshing(false);
                isLoadingBookings = false;
            }
        });
    }

    /**
     * Get Past bookings from the SERVER
     *
     * @param fromTop boolean
     */
    private void loadMorePastBookings(final boolean fromTop) {
        if (isLoadingBookings) {
            return;
        }

        // If we are not connected, then stop swipe refresh
        if (!ApiService.getInstance(getContext()).verifyConnection()) {
            swipeContainer.setRefreshing(false);
            // When offline, both loading indicators are reset, since either kind of load can end
            // here.
            progressBarBottom.setVisibility(View.GONE);
            return;
        }

        isLoadingBookings = true;

        // Reloads from the top show the swipe spinner only for an empty list, and scroll-triggered
        // loads show the bottom progress bar instead.
        if (fromTop) {
            if (SessionData.getInstance().getPastBookings().isEmpty()) {
                swipeContainer.setRefreshing(true);
            }
        } else {
            progressBarBottom.setVisibility(View.VISIBLE);
        }

        int page;
        if (!fromTop) {
            // The next page comes from the stored count by integer division with page size 10. For
            // example, 25 stored gives 25 / 10 + 1 = 3, and 20 stored also gives 3.
            page = (SessionData.getInstance().getPastBookings().size() / 10) + 1;
        } else {
            page = 1;
        }

        // Retrieve the past bookings from the server
        MemberBookingQuery bookingQuery = new MemberBookingQuery(new PageQuery(page, 10),
                SortQuery.PastSortQuery,
                Collections.singletonList(BookingState.PAST.name()));

        // The request asks for ten items on the chosen page, sorted by the past sort order and
        // limited to the PAST state name.
        ApiService.getInstance(getActivity()).getBookings(bookingQuery, new ApiService.ApiResult<MemberBookingsResponse>() {

            @Override
            public void error(final com.selvivan.glide.models.booking.Error apiError) {
                Log.d(getClass().getName(), "getPastBookings FAILURE");

                if(bookingListener != null) {
                    if (bookingListener.isHistoricFragmentVisible()) {
                        ErrorHelper.showErrorMessage(getContext(), apiError);
                    } else {
                        Log.d("Historic fragment", "fragment not visible. Ignore dialog");
                    }
                }

                swipeContainer.setRefreshing(false);
                progressBarBottom.setVisibility(View.GONE);
                isLoadingBookings = false;
            }

            @Override
            public void success(final MemberBookingsResponse memberBookingsResponse) {
                Log.d(getClass().getName(), "getPastBookings success");

                // A null or empty page adds nothing, so the stored count stays the same and the
                // next scroll to the end asks for the same page again.
                if (memberBookingsResponse.getResults() != null && !memberBookingsResponse.getResults().isEmpty()) {
                    // Unlike upcoming results, past pages are stored even after detach. Only the
                    // adapter refresh needs the listener.
                    SessionData.getInstance().addPastBookings(memberBookingsResponse.getResults());

                    if (bookingListener != null) {
                        bookingsHistoryAdapter.onBookingsHistoryChanged();
                    }
                }

                Log.d(getClass().getName(), "PastBookings total count : " + SessionData.getInstance().getPastBookings().size());

                swipeContainer.setRefreshing(false);
                progressBarBottom.setVisibility(View.GONE);
                isLoadingBookings = false;
            }
        });
    }

    @Override
    public Bundle getAnalyticsParams() {

        Bundle params = new Bundle();
        params.putString("pageTopCategory", "Booking");
        params.putString("pageCategory", "MemberBookings");

        params.putString("screenName", "MemberBookings");
        params.putString("showType", isUpcomingSelected() ? "Upcoming" : "Past");
        // Counts the adapter's items at the moment the screen view is tracked.
        params.putInt("visibleBookingsCount", bookingsHistoryAdapter.getItemCount());

        String mainBookingAllowedAction = "Null";

        if (isUpcomingSelected()) {
            // On the upcoming tab, the first adapter item supplies the main action. If it is null,
            // the action stays "Null" and canLocateVehicle is left out.
            Booking booking = bookingsHistoryAdapter.getItem(0);
            if (booking != null) {
                mainBookingAllowedAction = booking.getAnalyticsMainAction();
                params.putString("canLocateVehicle", String.valueOf(booking.canLocateVehicle()));
            }
        }
        params.putString("mainBookingAllowedAction", mainBookingAllowedAction);

        return params;
    }
}
