/*
 * A form field that lets the user pick a date and time from a DateTimePickerDialog and shows the
 * choice as formatted text. setParameters supplies the hint, the allowed range and the message
 * shown when a choice falls outside that range. Each tap builds a new dialog that is bounded by
 * the range and seeded with the last accepted value, or with the lower bound if nothing has been
 * accepted yet. An accepted choice replaces mSelectedDateTime and the text, while a rejected one
 * shows a toast and keeps the old value.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class FormInputDateViewGeneric extends RelativeLayout {
    public EditTextCompatTint etDate;
    public DateTime mSelectedDateTime;
    public DateTime minDateTime;
    public DateTime maxDateTime;
    public String errorMessage;

    public FormInputDateViewGeneric(Context context) {
        super(context);
        initView();
    }

    public FormInputDateViewGeneric(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormInputDateViewGeneric(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.ui_input_date_time, this);
        etDate = findViewById(R.id.et_date);
        etDate.setOnClickListener(onClickDateListener);
    }

    public final OnClickListener onClickDateListener = view -> showDatePicker(getContext());

    private void showDatePicker(Context context) {

        // A missing lower bound becomes the epoch and is kept in minDateTime, so later taps and
        // the range check reuse it.
        if (minDateTime == null){
            minDateTime = new DateTime(0L);
        }

        DateTimePickerDialog dialog = new DateTimePickerDialog(getContext(), 1);
        dialog.setMinDate(minDateTime.toDate());
        if (maxDateTime != null){
            dialog.setMaxDate(maxDateTime.toDate());
        }
        dialog.setDate(mSelectedDateTime == null? minDateTime.toDate(): mSelectedDateTime.toDate());

        dialog.setIcon(new BitmapDrawable(getContext().getResources(), ThemeUtils.getTintedBitmapFromRes(getContext(),  R.drawable.ic_date_black_24dp)));
        dialog.setOnDateChangedListener(date -> {
            DateTime tempDate = new DateTime(date);
            // minutesBetween counts whole minutes, so a choice 30 seconds before the lower bound
            // gives 0 and is accepted, while a choice one full minute earlier gives -1 and is
            // rejected; the upper check works the same way in the other direction.
            if (Minutes.minutesBetween(minDateTime, tempDate).getMinutes() < 0) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }else if ( maxDateTime != null && Minutes.minutesBetween(maxDateTime, tempDate).getMinutes() > 0 ){
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            mSelectedDateTime = tempDate;
            etDate.setText(DateHelper.prettyDateTime(getContext(), mSelectedDateTime));
        });
        dialog.show();

    }

    public EditText getEtDate() {
        return etDate;
    }

    public DateTime getmSelectedDateTime() {
        return mSelectedDateTime;
    }

    /**
     * A null end leaves the range open above; a null start falls back to the epoch on the next
     * tap.
     */
    public void setParameters(String hint, DateTime start, DateTime end, String errorMessage){
        etDate.setHint(hint);
        minDateTime = start;
        this.errorMessage = errorMessage;
        maxDateTime = end;
    }
}
