/*
 * Builds a timeline of bookable times from an availability response, grouped into one section per
 * day, and lets the user pick a start and an end time on it. dataSource lines up with adapter
 * positions: each section header has an EMPTY placeholder entry and each time has its own entry.
 * Because of this, the adapter position stored as a row tag can be used directly as a dataSource
 * index. Taps move startDateIndex and endDateIndex, report the pair to the listener and redraw
 * every row.
 */
package com.selvivan.glide.adapter.flexible.search;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.AvailabilityTimeSlot;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CalendarAdapter extends SectionedRecyclerViewAdapter {
    /**
     * Index into dataSource of the chosen start, or -1 while none is chosen; endDateIndex uses the
     * same rule.
     */
    public int startDateIndex = -1;
    public int endDateIndex = -1;
    public Context context;
    public OnDatesSelectionListener onDatesSelectionListener;
    public ArrayList<FlexibleSearchDate> dataSource = new ArrayList<>();


    public CalendarAdapter( @NonNull Context context, OnDatesSelectionListener onDatesSelectionListener, @NonNull AvailabilityTimelineResponse availabilityTimelineResponse) {
        super();
        this.context = context;
        this.onDatesSelectionListener = onDatesSelectionListener;
        fillDataSource(availabilityTimelineResponse);
    }

    /**
     * Adds one time to the current day's list and to dataSource, and returns the list the caller
     * must keep using. When the time's date differs from the list's first date, the finished list
     * becomes a section titled with that day and a new list is started. For example, 23:45
     * followed by 00:00 closes the first day, and the new list holds only 00:00. The very first
     * call also adds the placeholder for the first header at index 0.
     */
    private ArrayList<FlexibleSearchDate> addDateToSection(FlexibleSearchDate flexibleSearchDate, ArrayList<FlexibleSearchDate> sectionData) {
        if(dataSource.isEmpty()) dataSource.add(new FlexibleSearchDate(flexibleSearchDate.getDate(), FlexibleSearchDate.AvailabilityType.EMPTY));

        if(!sectionData.isEmpty() && !flexibleSearchDate.getDate().toLocalDate().equals(sectionData.get(0).getDate().toLocalDate())) {
            addSection(new CalendarSection(DateHelper.prettyDate(context, sectionData.get(0).getDate().toLocalDate(), true), sectionData));
            // create a date between the last day date of the section and first of the next section which will appear as blank space on the timeline
            dataSource.add(new FlexibleSearchDate(flexibleSearchDate.getDate(), FlexibleSearchDate.AvailabilityType.EMPTY));
            sectionData = new ArrayList<>();
        }
        sectionData.add(flexibleSearchDate);
        dataSource.add(flexibleSearchDate);
        return sectionData;
    }

    /**
     * Rounds the number of columns that fit across the screen to the nearest whole number. For
     * example, 1080 px at density 3 is 360 dp, and 360 / 70 = 5.14; adding 0.5 gives 5.64, which
     * is cast to 5.
     */
    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (screenWidthDp / columnWidthDp + 0.5);
    }

    /**
     * Steps from the first slot's start to the last slot's end, so the order of the slot list
     * decides the range. Each step is NOT_AVAILABLE when no slot covers it, PARKING_CLOSED when
     * only closed slots cover it, and AVAILABLE once any open slot covers it; slot bounds are
     * inclusive. For example, with 08:00–10:00 closed and 09:00–12:00 open, 09:30 is first marked
     * closed, then available.
     */
    private void fillDataSource(@NonNull AvailabilityTimelineResponse availabilityTimelineResponse) {

        ArrayList<AvailabilityTimeSlot> availabilityTimeSlots = availabilityTimelineResponse.getAvailabilityTimeSlots();
        // With no slots there are no sections, and both getters return null.
        if (availabilityTimeSlots == null || availabilityTimeSlots.isEmpty()) return;
        ArrayList<FlexibleSearchDate> sectionData = new ArrayList<>();
        // Step length in minutes; a site in the response overrides it.
        int bookingIntervalTime = 15;
        if (availabilityTimelineResponse.getParking() != null && availabilityTimelineResponse.getParking().getSite() != null)
            bookingIntervalTime = availabilityTimelineResponse.getParking().getSite().getBookingTimeIntervalRoundedTo5();

        DateTime firstDate = availabilityTimeSlots.get(0).getStart();
        DateTime lastDate = availabilityTimeSlots.get(availabilityTimeSlots.size() - 1).getEnd();

        DateTime moveDate = DateHelper.getDateSetToNextTimeInterval(firstDate, bookingIntervalTime);
        while (moveDate.compareTo(lastDate) <= 0) {
            FlexibleSearchDate.AvailabilityType availabilityType = FlexibleSearchDate.AvailabilityType.NOT_AVAILABLE;
            Iterator<AvailabilityTimeSlot> iterator = availabilityTimeSlots.iterator();
            while (iterator.hasNext()) {
                AvailabilityTimeSlot slot = iterator.next();
                if ((moveDate.compareTo(slot.getStart()) >= 0)
                        && (moveDate.compareTo(slot.getEnd()) <= 0)) {
                    availabilityType = FlexibleSearchDate.AvailabilityType.PARKING_CLOSED;
                    if (!slot.isParkingClosed()) {
                        availabilityType = FlexibleSearchDate.AvailabilityType.AVAILABLE;
                        break;
                    }
                }
            }
            sectionData = addDateToSection(new FlexibleSearchDate(moveDate, availabilityType), sectionData);
            moveDate = moveDate.plusMinutes(bookingIntervalTime);
        }
        // The last day never sees a date change, so its section is added here.
        if (!sectionData.isEmpty())
            addSection(new CalendarSection(DateHelper.prettyDate(context, lastDate.toLocalDate(), true), sectionData));
    }

    /**
     * Only AVAILABLE rows can become a start or an end; tapping any other state only shows a
     * message.
     */
    private void onItemClicked(View view) {
        int itemIndex = (int) view.getTag();
        boolean isSelectionAllowed = false;
        FlexibleSearchDate.AvailabilityType availabilityType = dataSource.get(itemIndex).getAvailability();
        if (availabilityType == FlexibleSearchDate.AvailabilityType.AVAILABLE) {
            // if start date has not been set then set
            boolean hasStartDate = startDateIndex >= 0;
            boolean hasEndData = endDateIndex >= 0;
            // The end is cleared here, so the listener then receives a null end.
            if (!hasStartDate || itemIndex <= startDateIndex || hasEndData) {
                isSelectionAllowed = true;
                // set new start date and reset end date
                startDateIndex = itemIndex;
                endDateIndex = -1;
            } else if ((new Duration(dataSource.get(startDateIndex).getDate(), dataSource.get(itemIndex).getDate()).getStandardHours()) < 1) {
                // end date should be minimum 1 hour after start date
                Toast.makeText(context, R.string.booking_duration_too_short, Toast.LENGTH_SHORT).show();
            } else {
                // loop over selected dates and check availability
                boolean dateInValidRange = false;
                // Only NOT_AVAILABLE entries block the range, so closed times and header
                // placeholders between days may lie inside it. The loop runs at least once because
                // itemIndex is above startDateIndex.
                for (int i = itemIndex; i > startDateIndex; i--) {
                    if (dataSource.get(i).getAvailability() == FlexibleSearchDate.AvailabilityType.NOT_AVAILABLE) {
                        dateInValidRange = false;
                        Toast.makeText(context, R.string.booking_time_slots_group_0, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    dateInValidRange = true;
                }
                if (dateInValidRange) {
                    endDateIndex = itemIndex;
                    isSelectionAllowed = true;
                }
            }
            if (isSelectionAllowed) {
                if (onDatesSelectionListener != null)
                    onDatesSelectionListener.onDatesSelected(getStartDate(), getEndDate());
                notifyDataSetChanged();
            }
        }
        // dates that cannot be selected show an error toast when clicked
        else if (availabilityType == FlexibleSearchDate.AvailabilityType.PARKING_CLOSED) {
            Toast.makeText(context, R.string.parking_not_open_at_time, Toast.LENGTH_SHORT).show();
        } else if (availabilityType == FlexibleSearchDate.AvailabilityType.NOT_AVAILABLE)
            Toast.makeText(context, R.string.booking_time_slots_group_0, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks apply in priority order: NOT_AVAILABLE grey, then the start and end rows, then rows
     * strictly between them at alpha 86 of 255, then the default look on a 0 background. Each
     * branch sets every colour because recycled holders would otherwise keep another row's look.
     * With endDateIndex at -1, no row counts as between.
     */
    private void setUpItemAppearance(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            TextView view = ((ItemViewHolder) holder).hourView;

            int backgroundColor = 0 ;
            int alpha = 255 ;
            int textColor;

          FlexibleSearchDate.AvailabilityType availabilityType = dataSource.get(position).getAvailability();
            if( availabilityType == FlexibleSearchDate.AvailabilityType.NOT_AVAILABLE) {
                textColor = context.getColor(R.color.gray_2);
                backgroundColor = context.getColor(R.color.gray_light_2);
            } else if (position == startDateIndex || position == endDateIndex) {
                textColor = ThemeUtils.getColorFromAttribute(view.getContext(), R.attr.glide_control_text_color);
                backgroundColor = ThemeUtils.getColorFromAttribute(view.getContext(), R.attr.glide_button_and_action_bar_background) ;
            }  else if (position > startDateIndex && position < endDateIndex) {
                textColor = availabilityType == FlexibleSearchDate.AvailabilityType.PARKING_CLOSED ? context.getColor(R.color.gray_light_3) : ThemeUtils.getColorFromAttribute(view.getContext(), R.attr.glide_control_text_color);
                backgroundColor = ThemeUtils.getColorFromAttribute(view.getContext(), R.attr.glide_button_and_action_bar_background) ;
                alpha = 86 ;
            } else {
                textColor = availabilityType == FlexibleSearchDate.AvailabilityType.PARKING_CLOSED ? context.getColor(R.color.gray_light_3) : ThemeUtils.getColorFromAttribute(view.getContext(), R.attr.glide_default_text_color);
            }
            view.setTextColor(textColor);
            view.setBackgroundColor(backgroundColor);
            view.getBackground().setAlpha(alpha);

        }
    }

    /**
     * Returns null when no end is chosen or the index lies outside dataSource; getStartDate
     * follows the same rule.
     */
    public DateTime getEndDate() {
        return (endDateIndex < 0 || endDateIndex >= dataSource.size()) ? null : dataSource.get(endDateIndex).getDate();
    }

    public DateTime getStartDate() {
        return (this.startDateIndex < 0 || this.startDateIndex >= dataSource.size()) ? null : dataSource.get(startDateIndex).getDate();
    }


    /**
     * Both bind paths reapply the selection colours after the section has bound the row.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        setUpItemAppearance(holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listener is attached once, when the holder is created; the row it refers to is read
        // from the tag at click time.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder instanceof ItemViewHolder) {
            ((ItemViewHolder) viewHolder).rootView.setOnClickListener(view -> onItemClicked(view));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        setUpItemAppearance(holder, position);
    }

    public interface OnDatesSelectionListener {
        void onDatesSelected(DateTime startDate, DateTime endDate);
    }
}
