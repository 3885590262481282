/*
 * Lists flexible search results in a vertical RecyclerView through FlexibleSearchVehiclesAdapter,
 * taking both the results and the delegate from searchStepsDelegate. The delegate must be set
 * through setSearchStepsDelegate before the view is created, otherwise the list gets no adapter
 * and stays empty. onCreate also starts loading company custom fields for the connected member
 * into the session.
 */
package com.selvivan.glide.fragments.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.SearchStepsDelegate;
import com.selvivan.glide.adapter.flexible.search.FlexibleSearchVehiclesAdapter;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;

import java.util.List;

public class FlexibleSearchFragment extends Fragment {

    public SearchStepsDelegate searchStepsDelegate;
    public static final String FLEXIBLE_SEARCH_FRAGMENT_TAG = "flexibleSearchFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pre-loading custom fields for connected member
        SessionData.getInstance()
                    .retrieveCompanyCustomFieldsForConnectedMember(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_flexible_search, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.search_result_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                                                   RecyclerView.VERTICAL, false);

        recyclerView.setHasFixedSize(false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // The results are read once at view creation; later changes reach the list only if the
        // delegate or adapter refreshes it.
        if (searchStepsDelegate != null) {
            List<AvailabilityTimelineResponse> flexibleSearchResult = searchStepsDelegate.getFlexibleSearchResult();
            RecyclerView.Adapter adapter = new FlexibleSearchVehiclesAdapter(flexibleSearchResult, searchStepsDelegate);
            recyclerView.setAdapter(adapter);
        }

        return v;
    }

    public void setSearchStepsDelegate(SearchStepsDelegate searchStepsDelegate) {
        this.searchStepsDelegate = searchStepsDelegate;
    }
}
