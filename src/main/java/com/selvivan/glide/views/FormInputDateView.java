/*
 * A form field that shows a date in a text box and lets the user pick it from a platform date
 * dialog. Tapping the text box runs a click listener that reads today's date and passes it to
 * datePickerCallback. That callback builds the dialog once, seeds it from a date given through
 * setDate when there is one, and shows it. Picking a date, or calling setDate, stores it in
 * selectedDate, writes its formatted text and clears any error. getSelectedDate converts that
 * Calendar to a Joda LocalDate, and the min and max bounds are copied into the dialog only when it
 * is first built.
 */
package com.selvivan.glide.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.DatePickerCallback;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalDate;

public class FormInputDateView extends RelativeLayout {
    public EditText etDate;
    /**
     * Bounds in epoch milliseconds, as DatePicker expects; zero or a negative value means no bound
     * is applied.
     */
    public long minDate;
    public long maxDate;
    /**
     * Null until a date is picked or set, and cleared again by setEtDateText(null).
     */
    public Calendar selectedDate;
    /**
     * Built lazily on the first tap and reused after that, so setDate, setMinDate or setMaxDate
     * calls made later do not reach a dialog that already exists.
     */
    public DatePickerDialog mDatePickerDialog;
    /**
     * Seed for the dialog, stored by setDate; existingMonth is 1-based, and zero in any of these
     * means the date passed to showDatePicker is used for that part instead.
     */
    public int existingDayOfMonth;
    public int existingYear;
    public int existingMonth;
    public View.OnClickListener onDateClickListener;

    public FormInputDateView(Context context) {
        super(context);
        initView();
    }

    public FormInputDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormInputDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final DatePickerCallback datePickerCallback = new DatePickerCallback() {
        @Override
        public void showDatePicker(Context context, int year, int month, int dayOfMonth) {
            if (mDatePickerDialog == null) {
                mDatePickerDialog = createDatePicker(getContext(),
                    (view, year1, month1, dayOfMonth1) -> {
                        // The listener's month is 0-based like Calendar.MONTH, so it is stored
                        // unchanged; other fields such as the time of day keep the values of the
                        // moment of picking.
                        selectedDate = Calendar.getInstance(Locale.getDefault());
                        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth1);
                        selectedDate.set(Calendar.MONTH, month1);
                        selectedDate.set(Calendar.YEAR, year1);
                        etDate.setText(DateHelper.formatCalendarToFullDate(selectedDate));
                        // Removes any error message and icon from the text box once a date has
                        // been chosen.
                        etDate.setError(null, null);
                    },
                    existingYear > 0 ? existingYear : year,
                    // existingMonth is 1-based, the picker expects a 0-based month
                    existingMonth > 0 ? existingMonth - 1 : month,
                    existingDayOfMonth > 0 ? existingDayOfMonth : dayOfMonth);
                if (minDate > 0) {
                    mDatePickerDialog.getDatePicker().setMinDate(minDate);
                }
                if (maxDate > 0) {
                    mDatePickerDialog.getDatePicker().setMaxDate(maxDate);
                }
            }
            mDatePickerDialog.show();
        }
    };

    public static DatePickerDialog createDatePicker(@NonNull Context context,
                                                     @Nullable DatePickerDialog.OnDateSetListener listener, int year,
                                                     int monthOfYear, int dayOfMonth) {
        // Below API level N (24) the stock dialog is used; from N up a MarshmallowDatePickerDialog
        // is built with the same arguments.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new DatePickerDialog(context, listener, year, monthOfYear, dayOfMonth);
        } else {
            return new MarshmallowDatePickerDialog(context, listener, year, monthOfYear, dayOfMonth);
        }
    }

    public static View.OnClickListener generateOnClickDateListener(
        final Context context, final DatePickerCallback callback) {
        return v -> {
            // Reads the current date at tap time, but it only seeds the dialog on the first tap,
            // when the dialog is built.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            callback.showDatePicker(context, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        };
    }

    private void initView() {
        inflate(getContext(), R.layout.ui_input_date, this);
        etDate = findViewById(R.id.et_date);
        // The listener is kept in a field so setEditable can detach and later reattach the same
        // instance.
        onDateClickListener = generateOnClickDateListener(getContext(), datePickerCallback);
        etDate.setOnClickListener(onDateClickListener);
    }

    public EditText getEtDate() {
        return etDate;
    }

    public LocalDate getSelectedDate() {
        return selectedDate == null ? null : LocalDate.fromCalendarFields(selectedDate);
    }

    public void setDate(int year, int month, int day) {
        existingYear = year;
        existingMonth = month;
        existingDayOfMonth = day;
        selectedDate = Calendar.getInstance(Locale.getDefault());
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        // month is 1-based here, so month 3 becomes Calendar index 2; the raw value kept in
        // existingMonth is shifted down by one the same way when the dialog is seeded.
        selectedDate.set(Calendar.MONTH, month - 1);
        selectedDate.set(Calendar.YEAR, year);
        etDate.setText(DateHelper.formatCalendarToFullDate(selectedDate));
        etDate.setError(null, null);
    }

    public void setEditable(boolean editable) {
        etDate.setClickable(editable);
        // setFocusable(false) runs last and also clears focusable-in-touch-mode, so the field ends
        // up not focusable whatever is passed; the date only changes through the click listener.
        etDate.setOnClickListener(editable ? onDateClickListener : null);
        etDate.setFocusableInTouchMode(editable);
        etDate.setFocusable(false);
        etDate.setEnabled(editable);
    }

    public void setEtDateHintText(String hint) {
        etDate.setHint(hint);
    }

    /**
     * Sets only the text: a null text also drops selectedDate, while any other text leaves
     * selectedDate as it was and is not parsed.
     */
    public void setEtDateText(String date) {
        etDate.setText(date);
        if (date == null) {
            selectedDate = null;
        }
    }

    /**
     * Epoch milliseconds, read only when the dialog is first built.
     */
    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }
}
