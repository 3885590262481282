/*
 * Shows booking search results in a RecyclerView, where each row's card can be expanded and
 * tapping a row hands its result to a SearchStepsDelegate. The adapter keeps the expanded rows as
 * list positions in expandedIndexes. The card reports each expand toggle back through the
 * ViewHolder, which flips that position, and every bind reads it back so recycled rows show the
 * right state. Clicks go through one shared listener that reads the result stored in the row's
 * tag.
 */
package com.selvivan.glide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.AbstractBooking;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.views.BookingCardViewSearch;
import com.selvivan.glide.views.OnBookingViewExpandListener;

import java.util.ArrayList;
import java.util.List;

public class BookingSearchItemRecyclerViewAdapter extends RecyclerView.Adapter<BookingSearchItemRecyclerViewAdapter.ViewHolder> {

    public final List<SearchBookingResult> bookings;
    public SearchStepsDelegate searchStepsDelegate;
    /**
     * Holds positions in bookings, not results. A position appears at most once, because
     * onBookingExpanded removes it if present and adds it otherwise.
     */
    public List<Integer> expandedIndexes = new ArrayList<>();

    public BookingSearchItemRecyclerViewAdapter(List<SearchBookingResult> bookings) {
        this.bookings = bookings;
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements OnBookingViewExpandListener {

        public final BookingCardViewSearch bookingCard;

        public void bindBooking(int position) {
            SearchBookingResult searchBookingResult = bookings.get(position);
            // mOnClickListener reads the clicked result from this tag, so it must be set on each
            // bind before a click on this row can be handled.
            itemView.setTag(searchBookingResult);
            bookingCard.setBooking(searchBookingResult, expandedIndexes.contains(position));
            bookingCard.setOnBookingViewExpandListener(this);
            bookingCard.setExpandable(true);

            itemView.setOnClickListener(mOnClickListener);
        }

        public ViewHolder(View view) {
            super(view);
            bookingCard = view.findViewById(R.id.booking_view_search);
        }

        @Override
        public void onBookingExpanded(AbstractBooking booking, boolean expanded) {

            // indexOf matches against the list with equals, so a booking that is not in bookings
            // gives -1 and is ignored.
            Integer bookingListIndex = bookings.indexOf(booking);
            if (bookingListIndex >= 0) {
                // Because bookingListIndex is an Integer, remove takes the remove(Object) overload
                // and drops the value itself. For example, removing 3 deletes the entry 3, not the
                // element at index 3.
                if (expandedIndexes.contains(bookingListIndex))
                    expandedIndexes.remove(bookingListIndex);
                else
                    expandedIndexes.add(bookingListIndex);
            }
            
        }
    }

    public void setSearchStepsDelegate(SearchStepsDelegate searchStepsDelegate) {
        this.searchStepsDelegate = searchStepsDelegate;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.bindBooking(position);
    }

    @NonNull
    @Override
    public BookingSearchItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.booking_search_list_item, parent, false);
        return new ViewHolder(view);
    }

    public final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SearchBookingResult bookingSearchResultClicked = (SearchBookingResult) view.getTag();
            // With no delegate set, the click does nothing.
            if (searchStepsDelegate != null)
                searchStepsDelegate.didPickBookingFromSearchResult(bookingSearchResultClicked);
        }
    };
}
