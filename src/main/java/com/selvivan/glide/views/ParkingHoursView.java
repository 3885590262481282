/*
 * Renders a parking schedule as a collapsible list of rows under a title, where tapping the title
 * shows or hides the content and swaps the arrow icon. fillParkingHoursInfo clears contentLayout
 * and hides the whole widget when the schedule is always open. Otherwise it adds one row per
 * weekday from the recurring slots, bolding today's row and showing the closed text for days with
 * no slot. It then appends the special opening and closing dates from the one-time slots under a
 * bold heading. Each private add helper appends to the end of contentLayout, so the order of calls
 * sets the display order, and inflate must have run first to set the fields.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.ParkingOneTimeSlot;
import com.selvivan.glide.models.booking.ParkingRecurringSlot;
import com.selvivan.glide.models.booking.ParkingSchedule;
import com.selvivan.glide.models.booking.ParkingTimeInterval;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Widget for parking hours information
 */
public class ParkingHoursView extends LinearLayout {

    /**
     * Container for all generated rows: filled by the add helpers, emptied at the start of each
     * fillParkingHoursInfo call, and toggled between VISIBLE and GONE by tapping the title.
     */
    public LinearLayout contentLayout;
    public TextView tvTitle;

    public ParkingHoursView(Context context) {
        super(context);
        inflate(context);
    }

    public ParkingHoursView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public ParkingHoursView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ParkingHoursView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    /**
     * Builds a horizontal row with a weight sum of 2 and two children of weight 1 each, so the day
     * name and the hours each take half the width. When current is true both texts use the bold
     * font, otherwise the regular one.
     */
    private void addPeriodicOpenDay(String day, String hours, boolean current) {
        int textColor = ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color);

        LinearLayout rawLayout = new LinearLayout(getContext());
        rawLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rawLayout.setWeightSum(2.f);
        // The bottom padding spaces consecutive rows apart; no top padding is used.
        rawLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_small));
        rawLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView dayTV = new TextView(getContext());
        // A width of 0 with weight 1 lets LinearLayout size the view from its weight alone.
        dayTV.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));
        dayTV.setTextColor(textColor);
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        dayTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_13));
        dayTV.setText(day);

        TextView hoursTV = new TextView(getContext());
        hoursTV.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));
        hoursTV.setTextColor(textColor);
        hoursTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_13));
        hoursTV.setText(hours);

        Typeface typeface;
        if (current) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(ThemeUtils.getFontPathBold()));
        } else {
            typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(ThemeUtils.getFontPathRegular()));
        }
        dayTV.setTypeface(typeface);
        hoursTV.setTypeface(typeface);

        rawLayout.addView(dayTV);
        rawLayout.addView(hoursTV);

        contentLayout.addView(rawLayout);
    }

    /**
     * Does nothing for a null or empty list. With one slot the label, a space and the slot text
     * form a single line. With several slots the label is followed by the colon separator string,
     * and each slot goes on its own line prefixed by a newline, two spaces and "- ". The opening
     * flag picks the will-be-open or will-be-closed label.
     */
    private void addSpecialOpeningClosingDays(ArrayList<ParkingOneTimeSlot> specialDays, boolean opening) {
        if (specialDays != null && !specialDays.isEmpty()) {
            TextView specDaysTV = new TextView(getContext());
            specDaysTV.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            specDaysTV.setTextColor(ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color));
            specDaysTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_13));
            String specialDaysLabel = opening ? getContext().getString(
                    R.string.parking_will_be_open) : getContext().getString(R.string.parking_will_be_closed);
            StringBuilder textToAppend = new StringBuilder(specialDaysLabel);
            if (specialDays.size() == 1) {
                textToAppend.append(" ").append(oneTimeSlotText(specialDays.get(0)));
            } else {
                textToAppend.append(getContext().getString(R.string.colon_separator));
                for (ParkingOneTimeSlot oneTimeSlot : specialDays) {
                    textToAppend.append("\n  ").append("- ").append(oneTimeSlotText(oneTimeSlot));
                }
            }
            specDaysTV.setText(textToAppend.toString());
            specDaysTV.setTypeface(
                    Typeface.createFromAsset(getContext().getAssets(), getContext().getString(ThemeUtils.getFontPathRegular())));
            contentLayout.addView(specDaysTV);
        }
    }

    /**
     * Appends the bold heading placed before the special dates; fillParkingHoursInfo calls it only
     * when at least one one-time slot exists.
     */
    private void addSpecialParkingHoursTitle() {
        TextView specialParkingHoursTV = new TextView(getContext());
        specialParkingHoursTV.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        specialParkingHoursTV.setTextColor(ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color));
        specialParkingHoursTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_13));
        specialParkingHoursTV.setText(R.string.special_parkings_hours_title);
        specialParkingHoursTV.setTypeface(
                Typeface.createFromAsset(getContext().getAssets(), getContext().getString(ThemeUtils.getFontPathBold())));
        contentLayout.addView(specialParkingHoursTV);
    }

    /**
     * Looks up a string resource by its name at runtime. Returns null when getIdentifier finds no
     * resource (id 0) or the lookup throws. It is called with the upper-case English day names, so
     * the localized day labels depend on string resources with exactly those names.
     */
    private String getStringFromResByKey(String key) {
        try {
            int resId = getResources().getIdentifier(key, "string", getContext().getPackageName());
            if (resId != 0) {
                return getContext().getString(resId);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Attaches the layout to this view (attachToRoot is true) and caches the two children; every
     * constructor calls it, so the fields are set before any fill.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_parking_hours, this, true);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        tvTitle.setOnClickListener(v -> {
            contentLayout.setVisibility(contentLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // Visibility is read again after the toggle, so the arrow reflects the new state: up
            // when content is now shown, down when it is hidden.
            int tintedDrawableRes = contentLayout.getVisibility() == View.VISIBLE ? R.drawable.ic_keyboard_arrow_up_dark_grey_24dp
                    : R.drawable.ic_keyboard_arrow_down_dark_grey_24dp;
            tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    ThemeUtils.getTintedDrawableFromRes(getContext(), tintedDrawableRes), null);
        });
    }

    /**
     * Returns null unless the slot and both of its dates are non-null. Equal start and end dates
     * give a single pretty date, otherwise the localized "between X and Y". Time intervals are
     * then appended as "from a to b" items. Every item but the last is joined by ", ", and the
     * last is joined by " and ", e.g. three intervals give "from 8 to 10, from 12 to 14 and from
     * 16 to 18".
     */
    private String oneTimeSlotText(ParkingOneTimeSlot oneTimeSlot) {
        String result = null;
        if (oneTimeSlot != null && oneTimeSlot.getStartDate() != null && oneTimeSlot.getEndDate() != null) {
            if (oneTimeSlot.getStartDate().equals(oneTimeSlot.getEndDate())) {
                result = DateHelper.prettyDate(getContext(), oneTimeSlot.getEndDate());
            } else {
                result = getContext().getString(R.string.between) + " " + DateHelper.prettyDate(getContext(),
                        oneTimeSlot.getStartDate()) + " " + getContext().getString(R.string.and) + " " + DateHelper.prettyDate(getContext(),
                        oneTimeSlot.getEndDate());
            }

            if (oneTimeSlot.getTimeIntervals() != null && !oneTimeSlot.getTimeIntervals().isEmpty()) {
                String timeSlotsText = "";
                for (ParkingTimeInterval timeInterval : oneTimeSlot.getTimeIntervals()) {
                    // No separator goes before the first interval because the accumulated text is
                    // still empty at that point.
                    if (!TextUtils.isEmpty(timeSlotsText)) {
                        String betweenIntervalsSeparator;
                        // The localized "and" is chosen only when this interval sits at the last
                        // position of the list; every other join uses a comma.
                        if (oneTimeSlot.getTimeIntervals().indexOf(timeInterval) == oneTimeSlot.getTimeIntervals().size()
                                - 1) {
                            betweenIntervalsSeparator = " " + getContext().getString(R.string.and) + " ";
                        } else {
                            betweenIntervalsSeparator = ", ";
                        }
                        timeSlotsText += betweenIntervalsSeparator;
                    }
                    timeSlotsText +=
                            getContext().getString(R.string.from) + " " + timeInterval.getStart() + " " + getContext().getString(
                                    R.string.to) + " " + timeInterval.getEnd();
                }
                if (!TextUtils.isEmpty(timeSlotsText)) {
                    result = result + " " + timeSlotsText;
                }
            }
        }
        return result;
    }

    /**
     * The schedule must be non-null because it is dereferenced at once. Clearing contentLayout
     * first lets repeated calls replace the previous rows rather than add to them. An always-open
     * schedule hides the whole widget and adds nothing.
     */
    public void fillParkingHoursInfo(ParkingSchedule parkingSchedule) {
        contentLayout.removeAllViews();
        setVisibility(parkingSchedule.isAlwaysOpen() ? View.GONE : View.VISIBLE);
        if (!parkingSchedule.isAlwaysOpen()) {
            // The weekday keys are matched against each recurring slot's day strings with a
            // case-sensitive equals, and they also serve as resource names for the displayed
            // labels.
            String[] daysOfWeek = { "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY" };
            // When several slots list the same day, put overwrites the value, so the day shows the
            // intervals of the last slot processed.
            Map<String, String> scheduledDays = new LinkedHashMap<>();
            if (parkingSchedule.getRecurringSlots() != null) {
                for (ParkingRecurringSlot recurringSlot : parkingSchedule.getRecurringSlots()) {
                    String slotsTimeIntervalsInTextFormat = "";
                    if (recurringSlot.getTimeIntervals() != null) {
                        for (ParkingTimeInterval slotTimeInterval : recurringSlot.getTimeIntervals()) {
                            if (!TextUtils.isEmpty(slotsTimeIntervalsInTextFormat)) {
                                // Several intervals of one slot are stacked on separate lines,
                                // each formatted as "start - end".
                                slotsTimeIntervalsInTextFormat += "\n";
                            }
                            slotsTimeIntervalsInTextFormat +=
                                    slotTimeInterval.getStart() + " - " + slotTimeInterval.getEnd();
                        }
                    }
                    if (TextUtils.isEmpty(slotsTimeIntervalsInTextFormat)) {
                        // A slot with null or no intervals is treated as open all day and shown as
                        // "24/24".
                        slotsTimeIntervalsInTextFormat = "24/24";
                    }

                    if (recurringSlot.getDays() != null) {
                        for (String scheduledDay : recurringSlot.getDays()) {
                            scheduledDays.put(scheduledDay, slotsTimeIntervalsInTextFormat);
                        }
                    }
                }
            }
            // Formatting with Locale.ENGLISH makes today's name, e.g. "Monday", comparable to the
            // upper-case keys through equalsIgnoreCase, whatever the device language.
            String todayDayInEnglish = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
            for (String day : daysOfWeek) {
                // Any weekday not found among the scheduled days keeps the localized closed text.
                String hoursInDay = getContext().getString(R.string.closed);
                for (Map.Entry<String, String> scheduledDay : scheduledDays.entrySet()) {
                    if (day.equals(scheduledDay.getKey())) {
                        hoursInDay = scheduledDay.getValue();
                        break;
                    }
                }
                // Only the row whose key matches today's English weekday name is passed current =
                // true and drawn in bold.
                addPeriodicOpenDay(getStringFromResByKey(day), hoursInDay, todayDayInEnglish.equalsIgnoreCase(day));
            }

            if (parkingSchedule.getOneTimeSlots() != null) {
                ArrayList<ParkingOneTimeSlot> openingOneTimeDays = new ArrayList<>();
                ArrayList<ParkingOneTimeSlot> closingOneTimeDays = new ArrayList<>();
                // Slots are split by isOpen so openings and closings get separate paragraphs with
                // their own labels.
                for (ParkingOneTimeSlot oneTimeSlot : parkingSchedule.getOneTimeSlots()) {
                    if (oneTimeSlot.isOpen()) {
                        openingOneTimeDays.add(oneTimeSlot);
                    } else {
                        closingOneTimeDays.add(oneTimeSlot);
                    }
                }
                // The heading is added only if at least one slot exists, and the opening paragraph
                // is always placed before the closing one.
                if (!openingOneTimeDays.isEmpty() || !closingOneTimeDays.isEmpty()) {
                    addSpecialParkingHoursTitle();

                    addSpecialOpeningClosingDays(openingOneTimeDays, true);
                    addSpecialOpeningClosingDays(closingOneTimeDays, false);
                }
            }
        }
    }
}
