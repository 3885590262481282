/*
 * Lists the user's bookings from the SessionData singleton, switching between upcoming and past
 * bookings with isUpcomingBookingsMode. The adapter never holds the list: each count, item lookup
 * and bind fetches it again, so callers refresh rows with onBookingsHistoryChanged or
 * setUpcomingBookingsMode, both of which call notifyDataSetChanged. In upcoming mode it also
 * splits the list into a today section and a later section by showing a title above the first row
 * of each.
 */
package com.selvivan.glide.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.views.BookingCardViewHistory;
import com.selvivan.glide.views.LockUnlockContainer;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class BookingsHistoryAdapter extends RecyclerView.Adapter<BookingsHistoryAdapter.BookingViewHolder>
    implements LockUnlockContainer.OnLockUnlockContainerListener {

    private ArrayList<Booking> getBookingsToShow() {
        return isUpcomingBookingsMode ?
                SessionData.getInstance().getUpcomingBookings() :
                SessionData.getInstance().getPastBookings();
    }

    public boolean isUpcomingBookingsMode = true;

    /**
     * Counts upcoming bookings whose start date is today or earlier, by the device's local date.
     * Bookings with no start or no date are not counted. The count is recomputed on every bind.
     */
    private int getToDaysBookingsCount() {
        //count the upcoming bookings starting today or earlier
        Predicate<Booking> currentDayPredicate = booking ->
                                                 booking.getStart() != null && booking.getStart().getDate() != null &&
                                                 (booking.getStart().getDate().toLocalDate().isBefore(new LocalDate()) ||
                                                  booking.getStart().getDate().toLocalDate().isEqual(new LocalDate()));

        List<Booking> filteredBookings = new ArrayList<>(Collections2.filter(SessionData.getInstance().getUpcomingBookings(),
                currentDayPredicate));
        return filteredBookings.size();
    }

    public Booking getItem(int position) {
        ArrayList<Booking> bookingsToShow = getBookingsToShow();
        if (bookingsToShow != null && position >= 0 && position < bookingsToShow.size())
            return bookingsToShow.get(position);
        else
            return null;
    }

    @NonNull
    @Override
    public BookingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.layout_booking_card_item, parent, false);
        return new BookingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookingViewHolder holder, int position) {
        ArrayList<Booking> bookingsToShow = getBookingsToShow();
        // No null check is needed here, because getItemCount returns 0 for a null list and so no
        // row gets bound.
        Booking booking = bookingsToShow.get(position);

        holder.bookingView.setBooking(booking, true, this);
        if(isUpcomingBookingsMode) {
            int currentDayBookingsCount = getToDaysBookingsCount();
            // Titles appear only when both sections have rows, and their positions assume the
            // today bookings come first. For example, with 5 upcoming bookings of which 2 are
            // today, row 0 gets the today title, row 2 gets the later title and the rest get none.
            // With 0 or 5 today, no titles show.
            if (currentDayBookingsCount > 0 && currentDayBookingsCount < bookingsToShow.size()) {
                if(position == 0) {
                    holder.sectionTitle.setText(R.string.to_day);
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                } else if(position == currentDayBookingsCount) {
                    holder.sectionTitle.setText(R.string.later);
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                } else {
                    // Every branch that hides the title also clears its text, since a recycled
                    // holder may still carry a title from an earlier row.
                    holder.sectionTitle.setText(null);
                    holder.sectionTitle.setVisibility(View.GONE);
                }
            } else {
                holder.sectionTitle.setText(null);
                holder.sectionTitle.setVisibility(View.GONE);
            }
        } else {
            holder.sectionTitle.setText(null);
            holder.sectionTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<Booking> bookingsToShow = getBookingsToShow();
        // A null list from SessionData counts as empty.
        return bookingsToShow == null ? 0 : bookingsToShow.size();
    }

    public void onBookingsHistoryChanged() {
        notifyDataSetChanged();
    }

    public void setUpcomingBookingsMode(boolean upcomingBookingsMode) {
        isUpcomingBookingsMode = upcomingBookingsMode;
        notifyDataSetChanged();
    }

    @Override
    public void onUnlockTapped() { }

    @Override
    public void onLockTapped() { }

    @Override
    public void onFinishTapped() { }

    /**
     * Any booking with a non-empty id refreshes the whole list, whether or not it is one of the
     * shown bookings.
     */
    @Override
    public void onBookingUpdated(Booking booking) {
        if ( booking != null && !TextUtils.isEmpty(booking.getId())) {
            notifyDataSetChanged();
        }
    }

    public class BookingViewHolder extends RecyclerView.ViewHolder {

        public BookingCardViewHistory bookingView;
        public TextView sectionTitle;

        public BookingViewHolder(View view) {
            super(view);
            sectionTitle = view.findViewById(R.id.section_title);
            bookingView = view.findViewById(R.id.booking_view);
        }
    }
}
