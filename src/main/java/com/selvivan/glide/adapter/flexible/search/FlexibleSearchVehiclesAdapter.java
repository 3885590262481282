/*
 * Shows one vehicle card per availability timeline response and passes a tapped card's response to
 * the search-steps delegate. Binding puts the response in the row's tag and hands it to the card.
 * One shared click listener reads the tag back, so a click refers to the response the row last
 * bound.
 */
package com.selvivan.glide.adapter.flexible.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.SearchStepsDelegate;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.views.VehicleCardViewFlexibleSearch;

import java.util.List;

public class FlexibleSearchVehiclesAdapter extends RecyclerView.Adapter<FlexibleSearchVehiclesAdapter.ViewHolder> {
    /**
     * The list is kept as given, so the row count follows whatever the list holds when
     * RecyclerView asks.
     */
    public final List<AvailabilityTimelineResponse> dataSource;
    public SearchStepsDelegate searchStepsDelegate;


    public FlexibleSearchVehiclesAdapter(List<AvailabilityTimelineResponse> dataSource, SearchStepsDelegate searchStepsDelegate) {
        this.dataSource = dataSource;
        this.searchStepsDelegate = searchStepsDelegate;
    }


    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindItem(position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vehicle_flexible_search_list_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final VehicleCardViewFlexibleSearch vehicleCardView;

        public ViewHolder(View view) {
            super(view);
            vehicleCardView = view.findViewById(R.id.vehicle_view);
        }

        public void bindItem(int position) {
            AvailabilityTimelineResponse timelineResponse = dataSource.get(position);
            itemView.setTag(timelineResponse);
            vehicleCardView.setAvailabilityTimelineResponse(timelineResponse);
            // The same listener instance serves every row.
            itemView.setOnClickListener(mOnClickListener);

        }
    }

    public final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AvailabilityTimelineResponse clickedItem = (AvailabilityTimelineResponse) view.getTag();
            // Without a delegate, the tap is ignored.
            if (searchStepsDelegate != null)
                searchStepsDelegate.didPickVehicleFromFlexibleSearchResult(clickedItem);
        }
    };
}
