/*
 * Combines a date picker and a 24-hour time picker in one alert dialog whose title shows the
 * selected date and time. The calendar is the shared state: it starts at the current time, setDate
 * loads it into both pickers, and their change callbacks write back into it. The minute picker
 * steps by timeInterval, so its index is multiplied by the interval to get real minutes. The OK
 * button passes the calendar's time to the OnDateChangedListener.
 */
package com.selvivan.glide.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.DateHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class DateTimePickerDialog extends AlertDialog implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    public DatePicker datePicker;
    public TimePicker timePicker;
    public TextView tvTitle;
    public Calendar calendar;
    public Date minDate;
    /**
     * Minutes between choices on the minute picker, such as 15 for 00, 15, 30 and 45; it falls
     * back to 1 when the picker cannot be set up.
     */
    public int timeInterval;

    public OnDateChangedListener onDateChangedListener;

    @StyleRes
    public static int resolveDialogTheme(@NonNull Context context) {
        // Returns the resource id of the theme's date picker dialog theme, or 0 if the attribute
        // does not resolve to a resource.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.datePickerDialogTheme, outValue, true);
        return outValue.resourceId;
    }

    @SuppressLint("DefaultLocale")
    public DateTimePickerDialog(Context context, int time_interval) {
        super(context, resolveDialogTheme(context));

        timeInterval = Math.max(0, time_interval);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View v = inflater.inflate(R.layout.layout_date_time_picker, null);
        setView(v);

        tvTitle = v.findViewById(R.id.tvTitle);

        datePicker = v.findViewById(R.id.datePicker);
        timePicker = v.findViewById(R.id.timePicker);
        // Blocking focus on the pickers' children keeps their number fields from opening the
        // keyboard.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        try {
            // The minute spinner is found through the platform's internal id table by reflection;
            // any failure leaves the spinner at its defaults.
            Field f = Class.forName("com.android.internal.R$id").getField("minute");
            int idtimeMin = f.getInt(null);
            NumberPicker minutePicker = timePicker.findViewById(idtimeMin);
            minutePicker.setMinValue(0);

            // With an interval of 15, max is 4, so indices 0 to 3 show "00", "15", "30" and "45";
            // a zero interval throws here and the catch resets timeInterval to 1.
            int max = 60 / time_interval;
            minutePicker.setMaxValue(max-1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += time_interval) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            // minutePicker will have default preferences
            timeInterval = 1;
        }

        // Cancel does nothing but close the dialog.
        this.setButton(BUTTON_NEUTRAL, getContext().getString(R.string.cancel), (arg0, arg1) -> {});

        this.setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (dialog, which) -> {
            if (onDateChangedListener != null) {
                onDateChangedListener.onDateChanged(getDate());
            }
        });

        // Buttons exist only once the dialog is shown, so the bold style is applied in the show
        // listener.
        this.setOnShowListener(dialog -> {
            AlertDialog alertDialog = (AlertDialog) dialog;
            Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);

            Button btn2 = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            btn2.setTypeface(btn.getTypeface(), Typeface.BOLD);
        });

        // Until setDate is called, getDate returns the time the dialog was built.
        calendar = Calendar.getInstance();
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.onDateChangedListener = onDateChangedListener;
    }

    public void setMinDate(Date min) {
        if (min == null) {
            min = new Date(0);
        }
        // minDate keeps the exact time, while the picker bound is moved back to the start of that
        // day.
        minDate = new Date(min.getTime());
        Date minSet = new Date(min.getTime());
        minSet.setHours(0);
        minSet.setMinutes(0);
        minSet.setSeconds(0);
        datePicker.setMinDate(minSet.getTime());
    }

    public void setMaxDate(Date max) {
        if (max != null) {
            datePicker.setMaxDate(max.getTime());
        }
    }

    public Date getDate() {
        return calendar.getTime();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDateChanged(DatePicker arg0, int year, int month, int day) {
        // The time of day already in the calendar is kept.
        calendar.set(year, month, day);
        setTitle(DateHelper.prettyFullDateTime(getContext(), new DateTime(calendar.getTime())));
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // The picker reports an index, not minutes: with an interval of 15, index 2 stores minute
        // 30.
        calendar.set(Calendar.MINUTE, minute*timeInterval);
        setTitle(DateHelper.prettyFullDateTime(getContext(), new DateTime(calendar.getTime())));
    }

    public void setDate(Date date) {
        calendar.setTime(date);
        // Passing this registers the dialog as the date listener, so later date changes reach
        // onDateChanged.
        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        // The minute becomes a picker index; with an interval of 15, minute 37 shows as index 2,
        // "30", while the calendar keeps 37 until the time picker reports a change.
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE)/timeInterval);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);
        setTitle(DateHelper.prettyFullDateTime(getContext(), new DateTime(calendar.getTime())));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both overloads write to the layout's own title view, since the window title bar was
        // removed.
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
    }

    public interface OnDateChangedListener {
        void onDateChanged(Date date);
    }
}
