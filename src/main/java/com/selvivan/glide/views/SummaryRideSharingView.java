/*
 * Collects ride-sharing options for a booking summary. A yes/no radio group shows or hides the
 * details container. A pick from the address autocomplete is stored in address. A seat-count
 * segmented control updates availableSeats. init() must run before the seat control and date
 * picker hold booking values. It builds one seat option per available seat and gives the date
 * picker the booking's start and end. The getters then expose the collected values.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.models.booking.Coordinates;
import com.selvivan.glide.models.booking.SearchBookingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SummaryRideSharingView extends LinearLayout {

    public LinearLayout rideSharingDetailsContainer;
    public RadioGroup rideSharingSwitch;
    public FormInputDateViewGeneric inputViewDate;
    public ClearableAutoCompleteTextView inputViewAddress;
    public EditText etComments;
    public SegmentedControl radioGroupAvailableSeats;
    public TextView tvAvailableSeats;

    /**
     * Set only when the user picks a suggestion from the dropdown. Typed text alone leaves it
     * null, or at the previous pick.
     */
    public Address address;
    /**
     * Stays 1 until init() overwrites it with the vehicle's available seat count.
     */
    public int availableSeats = 1;

    public SummaryRideSharingView(Context context) {
        super(context);
        inflate(context);
    }

    public SummaryRideSharingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public SummaryRideSharingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SummaryRideSharingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_summary_ride_sharing, this, true);
        rideSharingDetailsContainer = findViewById(R.id.ride_sharing_details_container);
        rideSharingSwitch = findViewById(R.id.sc_ride_sharing_switch);
        inputViewAddress = findViewById(R.id.cactv_stop);
        tvAvailableSeats = findViewById(R.id.tv_available_seats);
        radioGroupAvailableSeats = findViewById(R.id.tbc_available_seats);
        inputViewDate = findViewById(R.id.fidvg_datetime_picker);
        etComments = findViewById(R.id.et_ride_sharing_comments);

        inputViewAddress.activateEditionMode(true);
        inputViewAddress.setOnItemClickListener(onItemClickListener());

        ((RadioButton)findViewById(R.id.rb_ride_sharing_no)).setChecked(true);
        rideSharingSwitch.setOnCheckedChangeListener((group, checkedId) -> {
            boolean shareRide = checkedId == R.id.rb_ride_sharing_yes;
            rideSharingDetailsContainer.setVisibility(shareRide ? VISIBLE : GONE);
        });
        // Hides the details directly, because the listener never ran for the initial "no"
        // selection.
        rideSharingDetailsContainer.setVisibility(GONE);
    }

    private AdapterView.OnItemClickListener onItemClickListener(){
        return (parent, view, position, id) -> {
            // Reads the chosen suggestion from the adapter by position and casts it to Address.
            // The adapter is therefore expected to hold Address items.
            address = (Address) inputViewAddress.getAdapter().getItem(position);
            inputViewAddress.dismissDropDown();
            hideKeyboard(inputViewAddress);
        };
    }

    public Address getAddress() {
        return address;
    }

    public int getAvailableSeats() {
        return availableSeats;
    }

    public String getComments() {
        return etComments.getText().toString();
    }

    public Coordinates getCoordinates() {
        return address != null ? address.getCoordinates() : null;
    }

    public ClearableAutoCompleteTextView getInputViewAddress() {
        return inputViewAddress;
    }

    public FormInputDateViewGeneric getInputViewDate() {
        return inputViewDate;
    }

    /**
     * Uses the given view's window token to close the soft keyboard after a suggestion is chosen.
     */
    public void hideKeyboard(@NonNull View view){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dereferences the start, end and vehicle of the result without null checks, so all of them
     * must be present.
     */
    public void init(SearchBookingResult searchBookingResult){
        inputViewDate.setParameters(null,
                searchBookingResult.getStart().getDate().toDateTime(),
                searchBookingResult.getEnd().getDate().toDateTime(),
                getContext().getString(R.string.summary_error_date)
        );
        // Seats minus reserved seats, floored at 1. For example, 5 seats with 2 reserved gives
        // options "1", "2", "3" with index 2 ("3") preselected. 4 seats with 4 reserved gives 0,
        // which is raised to 1.
        final int vehicleAvailableSeats = Math.max(1, searchBookingResult.getVehicle().getSeats() - searchBookingResult.getReservedSeats());
        List<String> labels = new ArrayList<>();
        for(int i = 0; i < vehicleAvailableSeats; i++){
            labels.add(String.valueOf(i + 1));
        }
        radioGroupAvailableSeats.init(labels, false);
        radioGroupAvailableSeats.setSelectedIndexes(Collections.singletonList(vehicleAvailableSeats - 1));
        // Maps the first selected index back to a count: index 0 means 1 seat, index 2 means 3
        // seats.
        radioGroupAvailableSeats.setOnSelectionChangedListener(indexes -> availableSeats = indexes.get(0) + 1);
        // With a single option there is no choice to make, so the label and the control are
        // hidden. availableSeats is still set to 1 below.
        if(vehicleAvailableSeats < 2){
            tvAvailableSeats.setVisibility(GONE);
            radioGroupAvailableSeats.setVisibility(GONE);
        } else {
            tvAvailableSeats.setVisibility(VISIBLE);
            radioGroupAvailableSeats.setVisibility(VISIBLE);
        }
        // availableSeats starts at the count preselected above. It follows the control
        // once the selection-change listener fires.
        availableSeats = vehicleAvailableSeats;
    }

    /**
     * Reads the radio group at call time rather than a cached flag.
     */
    public boolean isOpenToRideSharing() {
        return rideSharingSwitch.getCheckedRadioButtonId() == R.id.rb_ride_sharing_yes;
    }
}
