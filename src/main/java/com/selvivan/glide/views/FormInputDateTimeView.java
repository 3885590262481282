/*
 * Date-and-time field for a booking search that acts as the start (FROM) or end (TO) field,
 * depending on whether the view's tag equals one of two string resources. Tapping the text opens a
 * picker seeded from the booking search held in the SessionData singleton and bounded below by a
 * minimum computed from the current time, the start site's time interval and, for TO, the chosen
 * start. An accepted choice is shown in the text and written back into that shared search object,
 * and choosing a start also notifies the listener. Layout setup runs only in the two-argument
 * constructor, the one used for XML inflation.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvivan.glide.R;
import com.selvivan.glide.fragments.booking.BookingSearchListener;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchDateLocation;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.base.AbstractInstant;

public class FormInputDateTimeView extends RelativeLayout {

    /**
     * Last selected or seeded date; it is null until the field is tapped or init runs, and
     * isImmediate then returns false.
     */
    public DateTime mCurrentDateTime;
    public DateTimePickerDialog mDatePickerDialog;
    public EditTextCompatTint etDate;
    public BookingSearchListener bookingSearchListener;

    public FormInputDateTimeView(Context context) {
        super(context);
    }

    public FormInputDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormInputDateTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For FROM this is the next time interval after now. For TO it is one hour after the later of
     * that value and the stored start: with a minimum of 10:15 and a start at 14:00 the result is
     * 15:00, while a start at 09:00 gives 11:15.
     */
    private DateTime getMinimumDateTime() {
        DateTime now = DateTime.now();
        DateTime minimumDate = DateHelper.getDateSetToNextTimeInterval(now,SessionData.getInstance().calculateSelectedStartSiteTimeInterval());
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
        // Minimum date is the next time interval, one hour later for the "to" date field
        if(getContext().getString(R.string.search_tv_from).equals(getTag())){
           return minimumDate;
        } else if (searchBooking.getStart() == null || searchBooking.getStart().getDate() == null) {
            return minimumDate.plusHours(1);
        } else if (searchBooking.getStart().getDate().isBefore(minimumDate)) {
            return minimumDate.plusHours(1);
        } else {
            return searchBooking.getStart().getDate().plusHours(1);
        }
    }

    private void initView() {
        inflate(getContext(), R.layout.ui_input_date_time, this);
        etDate = (EditTextCompatTint) findViewById(R.id.et_date);
        // Set default hint according to tv TO/FROM
        if (getContext().getString(R.string.search_tv_from).equals(getTag())) {
            etDate.setHint(getContext().getString(R.string.start_date).toUpperCase());
        } else if (getContext().getString(R.string.search_tv_to).equals(getTag())) {
            etDate.setHint(getContext().getString(R.string.end_date).toUpperCase());
        }
        etDate.setOnClickListener(onClickDateListener);
    }

    public final View.OnClickListener onClickDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mCurrentDateTime is seeded from the stored date for this field's role, or from now;
            // showDatePicker works out its own initial date from the same stored values.
            DateTime refDate = null;
            // Set default date according to tv TO/FROM
            if (getContext().getString(R.string.search_tv_from).equals(getTag()) && SessionData.getInstance().getSearchBooking().getStart() != null && SessionData.getInstance().getSearchBooking().getStart().getDate() != null) {
                refDate = SessionData.getInstance().getSearchBooking().getStart().getDate().toDateTime();
            }
            if (getContext().getString(R.string.search_tv_to).equals(getTag()) && SessionData.getInstance().getSearchBooking().getEnd() != null && SessionData.getInstance().getSearchBooking().getEnd().getDate() != null) {
                refDate = SessionData.getInstance().getSearchBooking().getEnd().getDate().toDateTime();
            }
            if (refDate == null) {
                mCurrentDateTime = DateTime.now();
            } else {
                mCurrentDateTime = refDate;
            }
            showDatePicker();

        }
    };

    private void saveDateTimeSingleton() {
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();

        // Save dateTime in search object
        DateTime dateTimeToSave = mCurrentDateTime;
        // Any tag other than FROM, including none, is treated as TO here.
        if (getTag() != null && getTag().equals(getContext().getResources().getString(R.string.search_tv_from))) {
            // FROM
            searchBooking.getStart().setDate(dateTimeToSave);
            // Only a change of the start date notifies the listener.
            if (bookingSearchListener != null) {
                bookingSearchListener.initReturnDate();
            }
        } else {
            // TO
            if (searchBooking.getEnd() == null) {
                // The end object is created on first use because a search may have no end yet.
                searchBooking.setEnd(new SearchDateLocation());
            }
            searchBooking.getEnd().setDate(dateTimeToSave);
        }
    }

    private void showDatePicker() {
        // A new dialog is built on every tap, using the same site time interval as the minimum.
        mDatePickerDialog = new DateTimePickerDialog(getContext(), SessionData.getInstance().calculateSelectedStartSiteTimeInterval());
        AbstractInstant minDate = getMinimumDateTime();
        mDatePickerDialog.setMinDate(minDate.toDate());
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
        // Manage initial date according to hint TO/FROM
        // FROM
        if (searchBooking != null) {
            if (getContext().getString(R.string.search_tv_from).equals(getTag())) {
                // The initial date is the later of the minimum and the stored date for this role,
                // so a stored value in the past opens the picker at the minimum instead.
                if (searchBooking.getStart() != null && searchBooking.getStart().getDate() != null && minDate.isBefore(searchBooking.getStart().getDate())) {
                    minDate = searchBooking.getStart().getDate();
                }
            }
            // TO
            else if (getContext().getString(R.string.search_tv_to).equals(getTag())) {
                if (searchBooking.getEnd() != null && searchBooking.getEnd().getDate() != null && minDate.isBefore(searchBooking.getEnd().getDate())) {
                    minDate = searchBooking.getEnd().getDate();
                }
            }
        }
        mDatePickerDialog.setDate(minDate.toDate());
        mDatePickerDialog.setIcon(new BitmapDrawable(getContext().getResources(), ThemeUtils.getTintedBitmapFromRes(getContext(), R.drawable.ic_date_black_24dp)));
        mDatePickerDialog.setOnDateChangedListener(date -> {
            DateTime temp = new DateTime(date);
            // The minimum is recomputed at selection time because now may have moved on.
            // minutesBetween counts whole minutes, so a choice less than one full minute before
            // the minimum is still accepted; a rejected choice only shows a toast and changes
            // nothing.
            if (Minutes.minutesBetween(getMinimumDateTime(), temp).getMinutes() < 0) {
                if(getContext().getString(R.string.search_tv_to).equals(getTag())){
                    Toast.makeText(getContext(), getContext().getString(R.string.form_input_date_toast_error_time_to), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.form_input_date_toast_error_time), Toast.LENGTH_SHORT).show();
                }
            } else {
                mCurrentDateTime = temp;
                etDate.setText(DateHelper.prettyDateTime(getContext(), mCurrentDateTime));
                saveDateTimeSingleton();
            }
        });
        mDatePickerDialog.show();
    }

    public EditText getEtDate() {
        return etDate;
    }

    /**
     * Shows the given date without writing it into the search object; the layout must already be
     * inflated.
     */
    public void init(DateTime dateTime) {
        mCurrentDateTime = dateTime.toDateTime();
        etDate.setText(DateHelper.prettyDateTime(getContext(), mCurrentDateTime));
    }

    public boolean isImmediate() {
        return mCurrentDateTime != null && DateHelper.isImmediate(mCurrentDateTime);
    }

    public void manageEtDateClickable(Boolean isClickable) {
        if (isClickable) {
            etDate.setOnClickListener(onClickDateListener);
        } else {
            // Disabling clears the text but leaves mCurrentDateTime and the search object
            // unchanged.
            etDate.setText(null);
            etDate.setOnClickListener(null);
        }
    }

    public void setBookingSearchListener(BookingSearchListener bookingSearchListener) {
        this.bookingSearchListener = bookingSearchListener;
    }
}
