/*
 * Builds and runs a vehicle search form: start and end locations, dates, return or one-way trip,
 * passenger count, business or private usage and an optional voucher code. Every input is written
 * straight into the shared SearchBooking held by the SessionData singleton, and the search click
 * reads that same object back, validates it and sends it through ApiService. onAttach picks up the
 * host activity as BookingListener, then onCreateView inflates the layout, creates the GPSLocation
 * once and calls initViewProperties, which must run after rootView is set. The isOneWay flag
 * decides which views show and whether the end location mirrors the start. When the search has no
 * results, a second flexible request may follow, and results go to the SearchStepsDelegate either
 * as a list or as a timeline.
 */
package com.selvivan.glide.fragments.booking;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.BookingListener;
import com.selvivan.glide.adapter.ListAddressAdapter;
import com.selvivan.glide.adapter.SearchStepsDelegate;
import com.selvivan.glide.fragments.BaseGooglePlacesFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Contract;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.CarSharingInfo;
import com.selvivan.glide.models.booking.DateLocation;
import com.selvivan.glide.models.booking.Parking;
import com.selvivan.glide.models.booking.SearchAddress;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchDateLocation;
import com.selvivan.glide.models.booking.Site;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.AddressHelper;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.GPSLocation;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.SessionDataHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.ValidatorHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;
import com.selvivan.glide.views.FormInputDateTimeView;
import com.selvivan.glide.views.SegmentedControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class BookingSearchFragment extends BaseGooglePlacesFragment implements BookingSearchListener {
    /**
     * Shows the passenger count through the persons plural; it is rewritten each time the stored
     * passenger count changes.
     */
    public TextView tvSeatsNumber;

    public TextView tvVoucherTitle;

    public EditText etVoucherInput;

    public View    layoutVoucherInput;

    /**
     * True when segment index 1 (one way) is selected; it decides the visible views, whether the
     * end location copies the start and how fields are checked.
     */
    public boolean isOneWay;

    public RadioGroup rgUsageType;

    /**
     * True when the session holds a booking to modify with a non-empty id; the search then sends
     * that id as the original booking id and the voucher stays hidden.
     */
    public boolean isBookingReplaceNeeded = false;

    public FormInputDateTimeView dateViewStart;
    public FormInputDateTimeView dateViewEnd;

    public ClearableAutoCompleteTextView etAddressStart;
    public ClearableAutoCompleteTextView etAddressEnd;

    /**
     * Set in onAttach only when the host activity implements BookingListener and cleared in
     * onDetach, so every use is null-checked.
     */
    public BookingListener      bookingListener;
    public SegmentedControl      scTripType;
    public GPSLocation           gpsLocation;
    /**
     * Receives the search results; it is set from outside through setSearchStepsDelegate and may
     * be null.
     */
    public SearchStepsDelegate   searchStepsDelegate;
    public View                  separatorAddress;
    public View                  separatorDate;
    /**
     * Inflated in onCreateView before initViewProperties runs; every findViewById below depends on
     * it.
     */
    public View                  rootView;

    /**
     * ****************************************
     * Initialisation
     * *****************************************
     */

    private void initViewProperties() {
        // Binds the views, wires the listeners, seeds the session search with a start date and
        // location, then applies the company contract rules that may hide the trip-type or
        // usage-type choices.
        dateViewStart = rootView.findViewById(R.id.form_input_date_from);
        dateViewEnd = rootView.findViewById(R.id.form_input_date_to);

        final Button buttonSearch = rootView.findViewById(R.id.booking_search_button);

        etAddressStart = rootView.findViewById(R.id.search_custom_auto_complete);
        etAddressEnd = rootView.findViewById(R.id.search_custom_auto_complete_to);

        tvSeatsNumber = rootView.findViewById(R.id.search_tv_passengers);
        tvVoucherTitle = rootView.findViewById(R.id.tv_voucher_title);
        etVoucherInput = rootView.findViewById(R.id.et_voucher_input);
        layoutVoucherInput = rootView.findViewById(R.id.layout_voucher_input);

        separatorAddress = rootView.findViewById(R.id.search_address_separator);
        separatorDate = rootView.findViewById(R.id.search_date_separator);
        rgUsageType = rootView.findViewById(R.id.search_rg_usage_type);

        // The voucher area is shown only for private usage on a new booking; any other choice also
        // empties the typed code, so a hidden voucher is not sent by the search.
        rgUsageType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.search_rb_usage_type_private && SessionData.getInstance().getBookingToModify() == null) {
                layoutVoucherInput.setVisibility(View.VISIBLE);
            } else {
                etVoucherInput.setText("");
                layoutVoucherInput.setVisibility(View.GONE);
            }
        });

        // trip type
        scTripType = rootView.findViewById(R.id.search_sc_trip_type);

        // Segment 0 is return and segment 1 is one way; onTripTypeChanged relies on this order
        // when it tests for index 1.
        List<String> smallLabels = Arrays.asList(getString(R.string.search_return), getString(R.string.search_one_way));

        scTripType.init(smallLabels, false);
        // Return is selected by default, which matches the default false value of isOneWay.
        scTripType.setSelectedIndexes(Collections.singletonList(0));
        scTripType.setOnSelectionChangedListener(onTripTypeChanged);

        // seats number ( default 1 )
        SessionData.getInstance().getSearchBooking().setPassengers(1);
        // Quantity 1 picks the singular plural form, and the second 1 fills the number into the
        // text.
        tvSeatsNumber.setText(getResources().getQuantityString(R.plurals.persons, 1, 1));

        // Dates
        dateViewStart.setBookingSearchListener(this);

        //Determine if it's a new booking or modify booking
        isBookingReplaceNeeded = SessionData.getInstance().getBookingToModify() != null
                && !TextUtils.isEmpty(SessionData.getInstance().getBookingToModify().getId())
                ;

        // Initialize dates and addresses with booking information if it's a booking replace
        if (!isBookingReplaceNeeded || !fillForModifyBooking()) {
            // Used for a new booking, or when the booking to modify has no start: the start date
            // is advanced from now by DateHelper with an interval of 15.
            DateTime nextStartDate = DateHelper.getDateSetToNextTimeInterval(DateTime.now(), 15);
            SearchDateLocation searchDateLocation = new SearchDateLocation();
            searchDateLocation.setDate(nextStartDate);

            // Replaces any previous start object, so an earlier start site or address is dropped
            // before the GPS lookup fills a new address.
            SessionData.getInstance().getSearchBooking().setStart(searchDateLocation);

            dateViewStart.init(nextStartDate);
            // Runs after the start object exists, so the GPS address is attached to it and its
            // date is kept.
            initAddressByCoordinateGPS();
        }

        etAddressStart.activateEditionMode(true);
        etAddressEnd.activateEditionMode(true);

        // The flag tells each watcher whether it serves the start field (true) or the end field
        // (false).
        etAddressStart.addTextChangedListener(generateTextWatcher(true));
        etAddressEnd.addTextChangedListener(generateTextWatcher(false));

        // The start field gets the end field as its partner so a choice can be mirrored in return
        // mode; the end field gets null, so it mirrors nothing and never moves the start date.
        etAddressStart.setOnItemClickListener(onItemClickListener(etAddressStart, etAddressEnd));
        etAddressEnd.setOnItemClickListener(onItemClickListener(etAddressEnd, null));

        // A threshold of 0 lets the dropdown open with empty text, which is how the company sites
        // list appears before the user types.
        etAddressStart.setThreshold(0);
        etAddressEnd.setThreshold(0);

        etAddressStart.setDropDownVerticalOffset(getResources().getInteger(R.integer.from_dropdown_vertical_offset));
        etAddressEnd.setDropDownVerticalOffset(getResources().getInteger(R.integer.to_dropdown_vertical_offset));

        // Each touch refills the suggestion list for its field before the widget's own touch
        // handling runs.
        etAddressStart.setOnTouchListener(onTouchListener(true));
        etAddressEnd.setOnTouchListener(onTouchListener(false));

        etAddressStart.setOnEditorActionListener(onEditorActionListener(etAddressStart));
        etAddressEnd.setOnEditorActionListener(onEditorActionListener(etAddressEnd));

        // Clear address and siteId when user click on clear button
        etAddressStart.setOnClearListener(() -> {
            SessionData.getInstance().getSearchBooking().getStart().setSiteId(null);
            SessionData.getInstance().getSearchBooking().getStart().setAddress(null);
            SessionData.getInstance().getSearchBooking().getStart().setSiteTimeInterval(-1);
        });
        etAddressEnd.setOnClearListener(() -> {
            // The end can be null in one-way mode, because initViewOneWay sets it to null, hence
            // the check.
            if (SessionData.getInstance().getSearchBooking().getEnd() != null) {
                SessionData.getInstance().getSearchBooking().getEnd().setSiteId(null);
                SessionData.getInstance().getSearchBooking().getEnd().setAddress(null);
                SessionData.getInstance().getSearchBooking().getEnd().setSiteTimeInterval(-1);
            }
        });

        // Fills both adapters without opening a dropdown (isShow false).
        listManager(true, false);
        listManager(false, false);

        // Both stepper buttons share one listener, which tells them apart by view id.
        rootView.findViewById(R.id.btn_seats_minus).setOnClickListener(seatsNumberStepperChangeListener);
        rootView.findViewById(R.id.btn_seats_plus).setOnClickListener(seatsNumberStepperChangeListener);

        // The voucher input starts collapsed; tapping the title toggles it and swaps the arrow
        // icon to match.
        etVoucherInput.setVisibility(View.GONE);
        tvVoucherTitle.setOnClickListener(view -> {
            boolean isVisible = etVoucherInput.getVisibility() == View.VISIBLE;
            etVoucherInput.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            tvVoucherTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    ThemeUtils.getTintedDrawableFromRes(getContext(), isVisible ? R.drawable.ic_hardware_keyboard_arrow_down : R.drawable.ic_keyboard_arrow_up_dark_grey_24dp),
                    null
            );
        });

        // search
        buttonSearch.setOnClickListener(searchClickListener);

        // With no company there is no contract, and both the trip-type and usage-type choices then
        // stay visible.
        final Contract contract = SessionData.getInstance().getCompany() == null ? null : SessionData.getInstance().getCompany().getContract();


        // True only when exactly one of return and one-way is allowed; for example, return allowed
        // and one-way not forces return and hides the control, while both or neither keep it
        // visible.
        if (contract != null && ((!contract.isReturnTripDisplay() || !contract.isOneWayDisplay()) && (contract.isReturnTripDisplay() || contract.isOneWayDisplay()))) {
            // If only return trip is enabled
            if (contract.isReturnTripDisplay()) {
                isOneWay = false;
                scTripType.setSelectedIndexes(Collections.singletonList(0));
                manageChoiceRadioButton();
                // If only one way is enabled
            } else if (contract.isOneWayDisplay()) {
                isOneWay = true;
                scTripType.setSelectedIndexes(Collections.singletonList(1));
                manageChoiceRadioButton();
            }
            scTripType.setVisibility(View.GONE);
        } else {
            scTripType.setVisibility(View.VISIBLE);
        }


        // Business is checked unless a rule below chooses private.
        int checkedRadioButtonId = R.id.search_rb_usage_type_business;
        // If only one kind of carsharing is enabled
        if (contract != null && (!contract.isBusinessCarSharing() || !contract.isPrivateCarSharing()) && (contract.isBusinessCarSharing() || contract.isPrivateCarSharing())) {
            if (contract.isPrivateCarSharing()) {
                checkedRadioButtonId = R.id.search_rb_usage_type_private;
            }
            rgUsageType.setVisibility(View.GONE);
            // Otherwise display the RadioButtons for user choice
        } else {
            rgUsageType.setVisibility(View.VISIBLE);

            // Set proper item if its an update booking
            if (isBookingReplaceNeeded) {
                CarSharingInfo carSharingInfo = SessionData.getInstance().getBookingToModify().getCarSharingInfo();

                if (carSharingInfo != null && UsageType.PRIVATE == carSharingInfo.getUsageType()) {
                    checkedRadioButtonId = R.id.search_rb_usage_type_private;
                }
            }
        }

        ((RadioButton) rootView.findViewById(checkedRadioButtonId)).setChecked(true);

        // Recomputed after the radio check so the final visibility follows the contract: it needs
        // private allowed, a new booking, and either private checked or business not allowed.
        boolean voucherVisible = contract != null
                && contract.isPrivateCarSharing()
                && !isBookingReplaceNeeded
                && (checkedRadioButtonId == R.id.search_rb_usage_type_private || !contract.isBusinessCarSharing());

        layoutVoucherInput.setVisibility(voucherVisible ? View.VISIBLE : View.GONE);

        // On the modification path fillForModifyBooking already applied the trip-type layout.
        if (!isBookingReplaceNeeded) {
            manageChoiceRadioButton();
        }
    }

    /**
     * Returns false without touching the form when there is no booking, its id is empty or it has
     * no start; the caller then falls back to default values.
     */
    private boolean fillForModifyBooking() {
        SessionData sessionData = SessionData.getInstance();

        Booking bookingToModify = sessionData.getBookingToModify();

        if (bookingToModify == null || TextUtils.isEmpty(bookingToModify.getId()) || bookingToModify.getStart() == null) {
            return false;
        }

        DateLocation start = bookingToModify.getStart();
        DateLocation end = bookingToModify.getEnd();

        // A booking without an end location is treated as one way.
        if (end == null) {
            // One way
            isOneWay = true;
            initViewOneWay(etAddressStart);
            initViewOneWay(etAddressEnd);
        } else {
            isOneWay = false;
            initViewReturn(etAddressEnd, etAddressEnd);
            initViewReturn(etAddressStart, etAddressEnd);
        }

        // A fresh search start is built; site id and site name are filled only when the start
        // parking has a site, and the date is always copied.
        Parking       bookingStartParking = bookingToModify.getStart().getParking();
        SearchDateLocation searchStart            = new SearchDateLocation();
        if (bookingStartParking != null && bookingStartParking.getSite() != null) {
            searchStart.setSiteId(bookingStartParking.getSite().getId());
            etAddressStart.setText(bookingStartParking.getSite().getName());
        }
        searchStart.setDate(start.getDate());
        sessionData.getSearchBooking().setStart(searchStart);

        // Only the date text is written here, not the date view's init.
        dateViewStart.getEtDate().setText(DateHelper.prettyDateTime(getContext(), start.getDate()));

        if (end != null) {
            Parking            bookingEndParking = end.getParking();
            final SearchDateLocation searchEnd         = new SearchDateLocation();
            searchEnd.setDate(end.getDate());
            if (bookingEndParking != null && bookingEndParking.getSite() != null) {
                searchEnd.setSiteId(bookingEndParking.getSite().getId());
                etAddressEnd.setText(bookingEndParking.getSite().getName());
            }
            sessionData.getSearchBooking().setEnd(searchEnd);

            dateViewEnd.getEtDate().setText(DateHelper.prettyDateTime(getContext(), end.getDate()));
        }

        // Keeps the segmented control in line with the trip type taken from the booking.
        scTripType.setSelectedIndexes(Collections.singletonList(isOneWay ? 1 : 0));

        // Seat counts outside 1 to 5 fall back to 1: for example 0 or 7 become 1, while 3 stays 3.
        int reservedSeats = bookingToModify.getReservedSeats();
        if (reservedSeats > 5 || reservedSeats < 1) {
            reservedSeats = 1;
        }
        SessionData.getInstance().getSearchBooking().setPassengers(reservedSeats);

        tvSeatsNumber.setText(getResources().getQuantityString(R.plurals.persons, reservedSeats, reservedSeats));
        // Applies the one-way or return layout for the restored trip type.
        manageChoiceRadioButton();
        return true;
    }

    /**
     * Returns quietly when there is no GPS fix; the start address field then stays empty.
     */
    private void initAddressByCoordinateGPS() {
        if (gpsLocation == null || gpsLocation.getLocation() == null) {
            return;
        }

        // Reverse geocoding through AddressHelper; a null result leaves the session and the field
        // unchanged.
        Address currentAddress = AddressHelper.getAddressFromLocation(getContext(), gpsLocation.getLocation());

        if (currentAddress != null) {

            SessionData  sessionData        = SessionData.getInstance();
            SearchBooking searchBooking       = sessionData.getSearchBooking();
            // Reuses the existing start so the date set just before is kept; a new object is made
            // only when none exists.
            SearchDateLocation searchDateLocation = (searchBooking.getStart() == null) ? new SearchDateLocation() : searchBooking.getStart();

            SearchAddress searchAddress = new SearchAddress();
            searchAddress.setCoordinates(currentAddress.getCoordinates());
            searchAddress.setFormattedAddress(currentAddress.getFormattedAddress());

            searchDateLocation.setAddress(searchAddress);

            searchBooking.setStart(searchDateLocation);

            sessionData.setSearchBooking(searchBooking);

            etAddressStart.setText(currentAddress.getAddressText());
        }
    }

    /*********************************************
     * Comute between one way and return
     ********************************************/
    public SegmentedControl.OnSelectionChangedListener onTripTypeChanged =  new SegmentedControl.OnSelectionChangedListener(){
        @Override
        public void onSelectionChanged(List<Integer> selectedIndexes) {
            // A null or empty selection counts as return.
            isOneWay = selectedIndexes != null && selectedIndexes.contains(1);
            manageChoiceRadioButton();
        }
    };

    /**
     * One way makes the end date non-clickable and resets both address fields with initViewOneWay,
     * which also nulls the session end; return makes the end date clickable and lets the end field
     * mirror the start through initViewReturn.
     */
    private void manageChoiceRadioButton() {
        if (isOneWay) {
            dateViewEnd.manageEtDateClickable(false);
            initViewOneWay(etAddressStart);
            initViewOneWay(etAddressEnd);
        } else {
            dateViewEnd.manageEtDateClickable(true);
            initViewReturn(etAddressEnd, etAddressEnd);
            initViewReturn(etAddressStart, etAddressEnd);
        }

        // The end date and its separator appear only for return trips.
        dateViewEnd.setVisibility(!isOneWay ? View.VISIBLE : View.GONE);
        separatorDate.setVisibility(!isOneWay ? View.VISIBLE : View.GONE);

        // The end address field is hidden in both modes; only its separator depends on the trip
        // type.
        etAddressEnd.setVisibility(View.GONE);
        separatorAddress.setVisibility(isOneWay ? View.VISIBLE : View.GONE);
    }

    // Initialize the second Field autoComplete to have the same search for the booking
    public void initViewReturn(final ClearableAutoCompleteTextView etAddress, final ClearableAutoCompleteTextView etAddressTo) {

        // Acts only on a field tagged with the search_tv_from string: it makes the partner field
        // non-interactive, copies the start text into it and mirrors the start in the session. Any
        // other field loses its focus and touch listeners.
        if (etAddress.getTag() != null && Objects.requireNonNull(getContext()).getString(R.string.search_tv_from).equals(etAddress.getTag())) {
            etAddressTo.setFocusable(false);
            etAddressTo.setClickable(false);
            etAddressTo.setFocusableInTouchMode(false);
            if (!(etAddress.getText().toString().isEmpty()) || !(etAddress.getText().toString().equals(""))) {
                etAddressTo.setText(etAddress.getText().toString());

                // Verify start and end not null. If they are we create one
                SearchBooking       searchBooking = SessionData.getInstance().getSearchBooking();
                SearchDateLocation startSearchDateLoc;
                SearchDateLocation endSearchDateLoc;
                // Missing start or end objects are created so the copying below never meets null.
                if (searchBooking.getStart() == null) {
                    startSearchDateLoc = new SearchDateLocation();
                    searchBooking.setStart(startSearchDateLoc);
                }
                if (searchBooking.getEnd() == null) {
                    endSearchDateLoc = new SearchDateLocation();
                    searchBooking.setEnd(endSearchDateLoc);
                }

                // A start site takes priority: the end gets the start's site id when there is one,
                // and otherwise the start's address.
                if (searchBooking.getStart().getSiteId() == null) {
                    searchBooking.getEnd().setAddress(searchBooking.getStart().getAddress());
                } else {
                    searchBooking.getEnd().setSiteId(searchBooking.getStart().getSiteId());
                }
            }
        } else {
            // This also removes the touch listener wired in initViewProperties; initViewOneWay
            // puts it back for the field tagged as "to".
            etAddress.setOnFocusChangeListener(null);
            etAddress.setOnTouchListener(null);
        }
    }

    /*********************************************************
     * list Site auto complete and initialize dateTo
     ********************************************************/
    // initialize the dead field
    public void initViewOneWay(final ClearableAutoCompleteTextView etAddress) {
        // Re-enables focus and clicks. For the field tagged with search_tv_to it also clears the
        // text, deselects it and reinstalls the touch listener. Every call nulls the session end,
        // so a one-way search carries no end location.
        initAutoCompleteList(etAddress);
        if (etAddress.getTag() != null && Objects.requireNonNull(getContext()).getString(R.string.search_tv_to).equals(etAddress.getTag())) {
            etAddress.setText("");
            etAddress.setSelected(false);
            etAddress.setOnTouchListener(onTouchListener(false));
        }
        SessionData.getInstance().getSearchBooking().setEnd(null);
    }

    public void initAutoCompleteList(final ClearableAutoCompleteTextView etAddress) {
        etAddress.setFocusable(true);
        etAddress.setClickable(true);
        etAddress.setFocusableInTouchMode(true);
    }

    /**
     * ****************************************
     * User informations changes
     * *****************************************
     */

    // Change the number of seat for the search
    public View.OnClickListener seatsNumberStepperChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
            // Reads at least 1 even if 0 is stored; minus stops at 1 and plus stops at 9, so 4
            // plus becomes 5, 9 plus stays 9 and 1 minus stays 1.
            int           seats         = Math.max(searchBooking.getPassengers(), 1);
            switch (view.getId()) {
                case R.id.btn_seats_minus:
                    seats = Math.max(seats - 1, 1);
                    break;
                case R.id.btn_seats_plus:
                    seats = Math.min(seats + 1, 9);
                    break;
            }
            // Any other view id leaves the count as it was, but it is still written back.
            tvSeatsNumber.setText(getResources().getQuantityString(R.plurals.persons, seats, seats));
            searchBooking.setPassengers(seats);
        }
    };

    /**
     * ****************************************
     * verif booking information is consistent
     * *****************************************
     */

    // Verify that all field is correctly fill
    private boolean verifyFields() {
        // Views are passed in the order start address, start date, end address, end date, together
        // with the trip type; ValidatorHelper applies the rules.
        List<View> listView = new ArrayList<>();

        listView.add(etAddressStart);
        listView.add(dateViewStart);
        listView.add(etAddressEnd);
        listView.add(dateViewEnd);

        return ValidatorHelper.searchVerifyFields(listView, isOneWay, getContext());
    }

    // Verify if the two field was the same with a Oneway selection
    private boolean isSameAddress() {
        // True only in one-way mode when both start and end exist with non-null addresses that are
        // equal; locations set only by site id never match.
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
        SearchDateLocation   start         = searchBooking.getStart();
        SearchDateLocation   end           = searchBooking.getEnd();
        boolean     res           = false;
        if (start != null && end != null) {
            if (start.getAddress() != null && end.getAddress() != null) {
                boolean compareAddress = start.getAddress().equals(end.getAddress());
                res = compareAddress && isOneWay;
            }
        }
        return res;
    }

    /**
     * ****************************************
     * verif booking information is consistent
     * *****************************************
     */

    public View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The shared session search is changed in place and then sent as the request.
            SearchBooking startSearchBooking = SessionData.getInstance().getSearchBooking();

            DateTime currentDateTime = new DateTime();

            boolean sameAddress = isSameAddress();
            // Because of short-circuiting, verifyFields is not called when the same-address case
            // is found, and fieldsOk is then false.
            boolean fieldsOk    = !sameAddress && verifyFields();

            DateTime startDate  = startSearchBooking.getStart() != null ? startSearchBooking.getStart().getDate() : null;
            DateTime endDate    = startSearchBooking.getEnd() != null ? startSearchBooking.getEnd().getDate() : null;

            // The original booking id and the passenger fallback of 1 for 0 are written whenever
            // the fields pass, even if the date check then fails.
            if (fieldsOk) {
                if (isBookingReplaceNeeded) {
                    startSearchBooking.setOriginalBookingId(SessionData.getInstance().getBookingToModify().getId());
                } else {
                    startSearchBooking.setOriginalBookingId(null);
                }

                if (startSearchBooking.getPassengers() == 0) {
                    startSearchBooking.setPassengers(1);
                }
            }

            // The start must exist and be strictly after now, and an end, if present, strictly
            // after the start; for example, start 10:00 and end 10:00 fails.
            boolean correctDate = startDate != null && currentDateTime.isBefore(startDate) && (endDate == null || startDate.isBefore(endDate));

            if (fieldsOk && correctDate) {

                // A return trip with no end address takes the start's address.
                if (!isOneWay && startSearchBooking.getStart().getAddress() != null && startSearchBooking.getEnd() != null && startSearchBooking.getEnd().getAddress() == null) {
                    startSearchBooking.getEnd().setAddress(startSearchBooking.getStart().getAddress());
                }

                if (bookingListener != null) {
                    bookingListener.hideShowProgressBar(true);
                }

                // Fill search booking fields with current configuration
                startSearchBooking.setUsageTypes(null);
                startSearchBooking.setAccessories(null);
                startSearchBooking.setCategories(null);
                startSearchBooking.setFuelTypes(null);
                startSearchBooking.setTransmissionTypes(null);
                startSearchBooking.setStartParkingId(null);

                final ArrayList<String> usageTypes = new ArrayList<>();
                if (rgUsageType.getCheckedRadioButtonId() == R.id.search_rb_usage_type_private) {
                    usageTypes.add(UsageType.PRIVATE.name());
                } else if (rgUsageType.getCheckedRadioButtonId() == R.id.search_rb_usage_type_business) {
                    usageTypes.add(UsageType.BUSINESS.name());
                }
                startSearchBooking.setUsageTypes(usageTypes);
                // The voucher is sent trimmed, and only when its input is visible and non-empty;
                // otherwise null is sent.
                startSearchBooking.setVoucherCode(etVoucherInput.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(etVoucherInput.getText().toString()) ?
                        etVoucherInput.getText().toString().trim() : null);

                // Without a member, search with the last connected user's company
                if (SessionData.getInstance().getMember() == null)
                    startSearchBooking.setCompanyId(PreferenceHelper.getInstance().getLastConnectedUserCompanyId());

                // Both requests below use this same ApiService instance.
                final ApiService apiService = ApiService.getInstance(getActivity());

                // Asynchronous request; the callbacks run later, when the fragment may already be
                // detached.
                apiService.searchBookingsFiltered(startSearchBooking, new ApiService.ApiResult<SearchBookingResponse>() {

                    @Override
                    public void error(com.selvivan.glide.models.booking.Error error) {
                        // On error the progress bar is hidden and the message shown only while a
                        // listener is attached; tracking records zero results and the search is
                        // marked empty.
                        Log.e(getClass().getSimpleName(), "ERROR searchBookings : " + error.getStatus() + " " + error.getMessage());

                        if (bookingListener != null) {
                            bookingListener.hideShowProgressBar(false);
                            ErrorHelper.showErrorMessage(getContext(), error);
                        }

                        TrackingUtils.trackSearchVehiclesEvent(startSearchBooking, 0, false);

                        SessionData.getInstance().getSearchBooking().setLastSearchEmpty(true);
                    }

                    @Override
                    public void success(final SearchBookingResponse searchBookingResponse) {
                        Log.d(getClass().getSimpleName(), "SUCCESS searchBookings");

                        // Stores the sent search back as the session search.
                        SessionData.getInstance().setSearchBooking(startSearchBooking);

                        final Company company = SessionData.getInstance().getCompany();

                        // Flexible search runs only when there are no results, a member is logged
                        // in, and the company contract enables flexible search.
                        boolean displayFlexible = (searchBookingResponse == null || searchBookingResponse.getResults() == null || searchBookingResponse.getResults().isEmpty()) && SessionData.getInstance().getMember() != null
                                && company != null && company.getContract() != null && company.getContract().isFlexibleSearch();
                        // If not flexible search enable or at least one result
                        if (!displayFlexible) {

                            if (bookingListener != null) {
                                bookingListener.hideShowProgressBar(false);
                            }

                            if (searchStepsDelegate != null) {
                                searchStepsDelegate.didFinishSearch(searchBookingResponse);
                            }
                        } else {

                            // Same criteria sent again; a non-empty answer goes to the timeline,
                            // and an empty or null one goes to the normal list with the original
                            // response.
                            apiService.flexibleSearch(startSearchBooking, new ApiService.ApiResult<List<AvailabilityTimelineResponse>>() {

                                @Override
                                public void error(com.selvivan.glide.models.booking.Error error) {
                                    Log.e(getClass().getSimpleName(), "ERROR searchBookings : " + error.getStatus() + " " + error.getMessage());

                                    if (bookingListener != null) {
                                        bookingListener.hideShowProgressBar(false);
                                        ErrorHelper.showErrorMessage(getContext(), error);
                                    }

                                    TrackingUtils.trackSearchVehiclesEvent(startSearchBooking, 0, false);

                                    SessionData.getInstance().getSearchBooking().setLastSearchEmpty(true);
                                }

                                @Override
                                public void success(final List<AvailabilityTimelineResponse> flexibleSearchResponses) {
                                    if (bookingListener != null) {
                                        bookingListener.hideShowProgressBar(false);
                                    }

                                    if (flexibleSearchResponses == null || flexibleSearchResponses.isEmpty()) {
                                        // If no flexible result then go back to search result list
                                        if (searchStepsDelegate != null) {
                                            searchStepsDelegate.didFinishSearch(searchBookingResponse);
                                        }
                                    } else {
                                        // If flexible result then go to timeline
                                        if (searchStepsDelegate != null) {
                                            searchStepsDelegate.didFinishFlexibleSearch(flexibleSearchResponses);
                                        }
                                    }
                                }
                            });
                        }

                        // Runs right after dispatch, even while the flexible request is still
                        // pending. A non-null list that is empty counts as a success with 0
                        // results and still marks the last search as empty.
                        boolean isSearchSuccess = searchBookingResponse != null && searchBookingResponse.getResults() != null;
                        TrackingUtils.trackSearchVehiclesEvent(startSearchBooking, isSearchSuccess ? searchBookingResponse.getResults().size() : 0, isSearchSuccess);

                        SessionData.getInstance().getSearchBooking().setLastSearchEmpty(!isSearchSuccess || searchBookingResponse.getResults().isEmpty());
                    }
                });
            } else {
                // Builds the error message: the date error comes first, then either the
                // same-address or the default-fields error, joined by a newline. The same-address
                // case takes priority because it also makes fieldsOk false.
                Resources resources = getResources();
                String    message   = "";
                if (!correctDate) {
                    message = resources.getString(R.string.search_error_date);
                }
                if (sameAddress) {
                    if (message.length() > 0) {
                        message += "\n";
                    }
                    message += resources.getString(R.string.search_error_same_address_in_oneway);
                } else if (!fieldsOk) {
                    if (message.length() > 0) {
                        message += "\n";
                    }
                    message += resources.getString(R.string.search_error_default_fields);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Used to Add listener on editText
     */
    private TextWatcher generateTextWatcher(final boolean isSearchFrom) {
        // Non-empty text refreshes and shows the list; emptying the start clears the end's site
        // and address but keeps its time interval.
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Refresh the suggestions, or clear the end location when the start field is emptied
                if (s.length() > 0) {
                    listManager(isSearchFrom, true);
                } else if (isSearchFrom) {
                    SearchDateLocation end = SessionData.getInstance().getSearchBooking().getEnd();
                    if (end != null) {
                        SessionData.getInstance().getSearchBooking().getEnd().setSiteId(null);
                        SessionData.getInstance().getSearchBooking().getEnd().setAddress(null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    /**
     * ****************************************
     * Interaction with google place
     * *****************************************
     */

    private AdapterView.OnItemClickListener onItemClickListener(
            ClearableAutoCompleteTextView etAddress,
            ClearableAutoCompleteTextView etAddressTo) {
        // Passes the chosen site or address to the field's adapter. In return mode the partner
        // adapter receives the same choice; in one-way mode an end holding the same site id is
        // cleared, text and site id both.
        return (parent, v, position, id) -> {
            final ListAddressAdapter adapter   = (ListAddressAdapter) etAddress.getAdapter();
            final ListAddressAdapter adapterTo = etAddressTo != null ? (ListAddressAdapter) etAddressTo.getAdapter() : null;


            if (adapter.getItem(position) instanceof Site) {
                final Site siteSelected = (Site) adapter.getItem(position);
                adapter.initSingletonSite(siteSelected);
                if (!isOneWay) {
                    if (adapterTo != null) {
                        adapterTo.initSingletonSite(siteSelected);
                    }
                } else {
                    if (etAddressTo != null) {
                        SearchDateLocation end = SessionData.getInstance().getSearchBooking().getEnd();
                        if (end != null && siteSelected.getId().equals(end.getSiteId())) {
                            etAddressTo.setText("");
                            end.setSiteId(null);
                        }
                    }
                }
            } else {
                final Address addressSelected = (Address) adapter.getItem(position);
                adapter.initSingletonPlaces(addressSelected, addressSelected.getFormattedAddress());

                if (!isOneWay && adapterTo != null) {
                    // when user choose return, adress are same
                    adapterTo.initSingletonPlaces(addressSelected, addressSelected.getFormattedAddress());
                }
            }

            // In return mode the partner field shows the same text as the chosen start.
            if (!isOneWay && etAddressTo != null) {
                etAddressTo.setText(etAddress.getText());
            }
            etAddress.dismissDropDown();
            hideKeyboard(etAddress);

            // Only the start field has a partner, so only a start choice can move the start date.
            // If the start is earlier than the next slot allowed by the selected site's time
            // interval, it moves forward and the return date is checked again.
            if (etAddressTo != null) {
                // Case if startDate is before current date, then we replace by now
                final SearchBooking       searchBooking = SessionData.getInstance().getSearchBooking();
                final SearchDateLocation currentDate  = searchBooking.getStart();
                final DateTime      timeStart     = currentDate.getDate();
                final DateTime      now           = DateTime.now();
                final DateTime      nextStartDate = DateHelper.getDateSetToNextTimeInterval(now, SessionData.getInstance().calculateSelectedStartSiteTimeInterval());
                if (timeStart.isBefore(nextStartDate)) {
                    currentDate.setDate(nextStartDate);
                    dateViewStart.init(nextStartDate);
                    initReturnDate();
                }
            }
        };
    }

    @Override
    public Bundle getScreenTrackingData() {
        final Bundle result = new Bundle();
        result.putString("pageTopCategory", "Home");
        result.putString("pageCategory", "Home");
        result.putString("screenName", "Home");
        return result;
    }

    /**
     * ****************************************
     * TouchListener
     * *****************************************
     */

    // This method allows the widget to change layout when the user touch the auto complete TextView
    private View.OnTouchListener onTouchListener(final boolean from) {
        // Returns false so the view's normal touch handling still runs after the list is filled
        // and the widget's onTouch is called.
        return (v, event) -> {
            // First the auto complete list is filled
            listManager(from, true);

            // And we call the default touch listener of the AutoCompleteTextView
            ClearableAutoCompleteTextView editText = from ? etAddressStart : etAddressEnd;
            editText.onTouch(v, event);
            return false;
        };
    }

    // This handle the ime action when the user click on the validate button of SoftKeyboard Input Method
    @NonNull
    public static TextView.OnEditorActionListener onEditorActionListener(final ClearableAutoCompleteTextView etAddress) {
        // Done only closes the dropdown; returning false leaves the default action handling in
        // place.
        return (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                etAddress.dismissDropDown();
            }

            return false;
        };
    }

    /**
     * Three or more typed characters load address suggestions through loadAddressSuggestions;
     * fewer show company sites. For example "Pa" lists the sites and "Par" queries addresses.
     */
    public void listManager(boolean isSearchFrom, boolean isShow) {
        final ClearableAutoCompleteTextView etAddress = isSearchFrom ? etAddressStart : etAddressEnd;

        // If the user has typed 3 or more characters, the data will be fetched from google API
        if (etAddress.getText().toString().length() >= 3) {
            loadAddressSuggestions(etAddress, isSearchFrom, isOneWay);
        } else {
            // Otherwise show the company sites
            final List<Site> sites = new ArrayList<>(SessionDataHelper.getCompaniesSites());
            if (!isSearchFrom) {
                SearchDateLocation selectedSite = SessionData.getInstance().getSearchBooking().getStart();

                if (selectedSite != null && selectedSite.getSiteId() != null) {
                    // If site tag of the end element is the same as the start one, then remove it
                    for (Site site : sites) {
                        if (selectedSite.getSiteId().equals(site.getId())) {
                            sites.remove(site);
                            break;
                        }
                    }
                }
            }

            // move default site to top
            final Site defaultSite = SessionDataHelper.getDefaultSite();
            if (defaultSite != null) {
                // remove it from current position
                sites.remove(defaultSite);
                // add it to top
                sites.add(0, defaultSite);
            }

            // If the autocomplete list does not have an adapter
            if (etAddress.getAdapter() == null) {
                // The return-mode flag is fixed when the adapter is created; later trip-type
                // changes reuse this adapter and only update its list.
                final ListAddressAdapter list = new ListAddressAdapter(isSearchFrom, !isOneWay);

                list.updateList(sites, defaultSite);
                etAddress.setAdapter(list);
            } else { // Otherwise update the existing adapter's list
                final ListAddressAdapter oldList = (ListAddressAdapter) etAddress.getAdapter();
                oldList.updateList(sites, defaultSite);
            }

            if (isShow) {
                // And we show the drop down
                etAddress.showDropDown();
            }
        }
    }

    /**
     * ****************************************
     * Generic methods
     * *****************************************
     */

    @Override
    public void initReturnDate() {
        // In return mode, an end less than one whole hour after the start is set to start plus one
        // hour. hoursBetween truncates, so 10:00 to 10:59 gives 0 and the end becomes 11:00, while
        // 10:00 to 11:30 is kept; an end before the start is also reset. The start and its date
        // must be set.
        if (!isOneWay) {
            final SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();

            if (searchBooking.getEnd() != null
                    && searchBooking.getEnd().getDate() != null
                    && Hours.hoursBetween(searchBooking.getStart().getDate(), searchBooking.getEnd().getDate()).getHours() < 1) {

                DateTime date = searchBooking.getStart().getDate().plusHours(1);
                searchBooking.getEnd().setDate(date);
                dateViewEnd.init(date);
            }
        }
    }

    /**
     * ----------- Getters / Setters -----------
     */

    public void setSearchStepsDelegate(SearchStepsDelegate searchStepsDelegate) {
        this.searchStepsDelegate = searchStepsDelegate;
    }

    /**
     * ****************************************
     * Override methods
     * *****************************************
     */

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation comes first, and the GPS helper is created only once, even when the view is
        // recreated, before initViewProperties reads it.
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        if (gpsLocation == null) {
            gpsLocation = new GPSLocation(getActivity());
        }
        initViewProperties();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Host activities that do not implement BookingListener leave the listener null.
        if (getActivity() instanceof BookingListener) {
            bookingListener = (BookingListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        // Hides the progress bar before the listener is dropped, since later callbacks can no
        // longer reach it.
        if (bookingListener != null) {
            bookingListener.hideShowProgressBar(false);
        }
        bookingListener = null;

        super.onDetach();
    }
}
