/*
 * Shows the sharing option selected in the session as a booking summary and turns it into a
 * booking request. onCreate picks the contract, and onCreateView fills the pricing, trip, vehicle,
 * ride sharing, custom field and terms views according to the sharing type and usage type, then
 * wires the confirm button. On confirm, verifyMandatoryField gates the flow: a missing member is
 * sent to login and the click is replayed on return, a private car sharing request passes through
 * a pricing confirmation screen, and other requests are created or updated directly through
 * ApiService. Both paths end in the success handler built by generateCallback, which opens the
 * success screen and reports to searchStepsDelegate.
 */
package com.selvivan.glide.fragments.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.AuthentActivity;
import com.selvivan.glide.activities.BookingListener;
import com.selvivan.glide.activities.BookingPricingConfirmationActivity;
import com.selvivan.glide.activities.BookingSuccessActivity;
import com.selvivan.glide.adapter.SearchStepsDelegate;
import com.selvivan.glide.fragments.BaseGooglePlacesFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Contract;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.AbstractBooking;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingCreate;
import com.selvivan.glide.models.booking.CarSharingInfo;
import com.selvivan.glide.models.booking.Cost;
import com.selvivan.glide.models.booking.DateLocation;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.ParkingSchedule;
import com.selvivan.glide.models.booking.PickUp;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ValidatorHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.BookingCardViewSearch;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;
import com.selvivan.glide.views.ParkingHoursView;
import com.selvivan.glide.views.PricingView;
import com.selvivan.glide.views.SummaryConditionView;
import com.selvivan.glide.views.SummaryCustomFieldsView;
import com.selvivan.glide.views.SummaryRideSharingView;
import com.selvivan.glide.views.TripDetailsView;

import java.util.ArrayList;
import java.util.Objects;

public class BookingSummaryFragment extends BaseGooglePlacesFragment {

    /**
     * Request code for the pricing confirmation screen; onActivityResult matches it to treat the
     * returned booking as a successful creation.
     */
    public static final int REQUEST_CODE_PRICING_CONFIRMATION = 845;
    public static final String BOOKING_SUMMARY_FRAGMENT_TAG   = "bookingSummaryFragment";

    /**
     * Set in onCreateView and hidden when the selected sharing is not private car sharing.
     */
    public PricingView pricingView;

    public SummaryRideSharingView rideSharingView;
    public SummaryCustomFieldsView customFieldsView;
    /**
     * Stays null when the terms block is hidden for private usage; verifyMandatoryField then skips
     * the checkbox check.
     */
    public SummaryConditionView    summaryConditionView;
    public ParkingHoursView        parkingHoursView;
    public ScrollView              scrollView;

    /**
     * Optional; every use is null-checked, so the fragment still works without it, just without
     * search notifications and with empty-search flags of false.
     */
    public SearchStepsDelegate searchStepsDelegate;

    /**
     * Assigned in onAttach only when the host activity implements BookingListener, and cleared in
     * onDetach, so it can be null at any callback.
     */
    public BookingListener bookingListener;

    /**
     * Never null after onCreate, which lets later code call contract.isRideSharing() without a
     * guard.
     */
    public Contract contract;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to a default Contract when the session has no company or the company has no
        // contract.
        if (SessionData.getInstance().getCompany() != null && SessionData.getInstance()
                                                                         .getCompany()
                                                                         .getContract() != null) {
            contract = SessionData.getInstance().getCompany().getContract();
        } else {
            contract = new Contract();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_summary, container, false);
        // When no sharing is selected, only the parking hours view is looked up and the confirm
        // button gets no listener, so pressing it does nothing.
        SearchBookingResult booking = SessionData.getInstance().getSelectedSharing();
        boolean showRideSharing = false;
        if (booking != null) {
            final boolean isCarSharing = SharingType.CAR_SHARING.equals(booking.getType());
            // Vehicle has more seats than reserved: display ride sharing input
            if (isCarSharing && contract.isRideSharing() && booking.getVehicle() != null
                && booking.getVehicle().getSeats() > booking.getReservedSeats()) {
                showRideSharing = true;
            }

            scrollView = v.findViewById(R.id.booking_creation_scroll_view);

            pricingView = v.findViewById(R.id.booking_creation_view_pricing);

            if (isCarSharing && booking.getCarSharingInfo() != null
                && UsageType.PRIVATE == booking.getCarSharingInfo().getUsageType()) {
                // init pricing only in private case.
                pricingView.setBooking(booking);

                // For flexible search results the cost is fetched separately, stored in the car
                // sharing info and the pricing view is filled again; an error leaves the first
                // rendering in place.
                if (booking.isFromFlexibleSearch()) {
                    ApiService.getInstance(getContext())
                              .flexibleSearchBookingCost(booking.getVehicle().getId(),
                                                         booking.getStart().getDate(),
                                                         booking.getEnd().getDate(),
                                                         new ApiService.ApiResult<Cost>() {
                                                             @Override
                                                             public void success(Cost cost) {
                                                                 booking.getCarSharingInfo()
                                                                        .setCost(cost);
                                                                 pricingView.setBooking(booking);
                                                             }

                                                             @Override
                                                             public void error(Error error) {
                                                             }
                                                         });
                }
            } else {
                pricingView.setVisibility(View.GONE);
            }

            TripDetailsView tripDetails = v.findViewById(R.id.booking_creation_view_trip_details);
            tripDetails.setBooking(booking);

            final BookingCardViewSearch rule = v.findViewById(R.id.booking_creation_view_vehicle_details);
            rule.setBooking(booking, true);
            rule.setExpandable(true);

            rideSharingView = v.findViewById(R.id.booking_creation_view_ride_sharing);
            // The section title is hidden together with the view so no empty heading remains.
            if (showRideSharing) {
                rideSharingView.init(booking);
                initSummaryRideSharingView(rideSharingView);
            } else {
                rideSharingView.setVisibility(View.GONE);
                v.findViewById(R.id.booking_creation_tv_ride_sharing_title)
                 .setVisibility(View.GONE);
            }


            // A field is kept only for car sharing when it is visible, applies to the booking's
            // usage type and has a non-empty localized label; for example a visible private-usage
            // field with an empty label is dropped.
            ArrayList<CompanyCustomField> customFieldsToDisplay = new ArrayList<>();
            ArrayList<CompanyCustomField> customFields = SessionData.getInstance()
                                                                    .getBookingCustomFields();
            if (SharingType.CAR_SHARING.equals(booking.getType()) && customFields != null
                && customFields.size() > 0) {
                for (CompanyCustomField field : customFields) {
                    if (field.isVisible() && field.doesApplyToUsageType(booking.getCarSharingInfo()
                                                                               .getUsageType())
                        && !TextUtils.isEmpty(field.getLocalizedLabel())) {
                        customFieldsToDisplay.add(field);
                    }
                }
            }

            customFieldsView = v.findViewById(R.id.booking_creation_view_custom_fields);
            // With nothing to show, the view and its title are hidden, but customFieldsView stays
            // assigned, so buildBookingCreate and verifyMandatoryField still call it.
            if (customFieldsToDisplay.size() > 0) {
                customFieldsView.init(customFieldsToDisplay);
            } else {
                customFieldsView.setVisibility(View.GONE);
                v.findViewById(R.id.booking_creation_tv_custom_fields_title)
                 .setVisibility(View.GONE);
            }

            // Objects.equals is used here, unlike the == checks above, and tolerates a null usage
            // type.
            if (booking.getCarSharingInfo() != null && Objects.equals(UsageType.PRIVATE,
                                                                      booking.getCarSharingInfo()
                                                                             .getUsageType())) {
                // Hides the term of use checkbox.
                v.findViewById(R.id.layout_terms_of_use).setVisibility(View.GONE);
            } else {
                summaryConditionView = v.findViewById(R.id.booking_creation_view_condition);
            }

            v.findViewById(R.id.summary_button_confirm).setOnClickListener(onClickConfirmListener);
        }
        parkingHoursView = v.findViewById(R.id.booking_creation_view_parking_hours);

        // Called even with no selected sharing; getParkingHours repeats its own null checks before
        // making any request.
        getParkingHours();

        return v;
    }

    public void setSearchStepsDelegate(SearchStepsDelegate searchStepsDelegate) {
        this.searchStepsDelegate = searchStepsDelegate;
    }

    /**
     * Kept as a field so onActivityResult can replay a confirm click after login by calling
     * onClick(null); the view argument is never read.
     */
    public final View.OnClickListener onClickConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (verifyMandatoryField()) {

                // logIn control
                Member loggedUser = SessionData.getInstance().getMember();
                // Without a logged member the progress bar is hidden, the session is logged out
                // and AuthentActivity is opened with the loginAndFallback flag; a RESULT_OK under
                // request code 9703 replays this click.
                if (loggedUser == null) {
                    if (bookingListener != null) {
                        bookingListener.hideShowProgressBar(false);
                    }
                    PreferenceHelper.getInstance().logoutUser(null);
                    Intent loginAndFallback = new Intent(getContext(), AuthentActivity.class);
                    loginAndFallback.putExtra("loginAndFallback", true);
                    startActivityForResult(loginAndFallback, 9703);
                } else {
                    BookingCreate bookingCreate = buildBookingCreate();

                    CarSharingInfo carSharingInfo = bookingCreate.getCarSharingInfo();
                    if (carSharingInfo != null
                        && Objects.equals(UsageType.PRIVATE, carSharingInfo.getUsageType())) {
                        // if private usageType, show the verbose and price confirmation before create booking
                        boolean emptySearch = false;
                        if (searchStepsDelegate != null) {
                            emptySearch = searchStepsDelegate.isLastSearchEmpty();
                        }
                        // A serialization failure is only printed, so the confirmation screen does
                        // not open and the click has no visible effect.
                        try {
                            Intent intent = new Intent(getActivity(),
                                                       BookingPricingConfirmationActivity.class);
                            intent.putExtra("booking",
                                            LoganSquare.serialize(bookingCreate));
                            intent.putExtra("lastSearchEmpty",
                                            emptySearch);

                            startActivityForResult(intent, REQUEST_CODE_PRICING_CONFIRMATION);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The progress bar shown here is hidden again by both the success and the
                        // error handler of generateCallback.
                        if (bookingListener != null) {
                            bookingListener.hideShowProgressBar(true);
                        }
                        ApiService service = ApiService.getInstance(getActivity());


                        SessionData sessionData = SessionData.getInstance();
                        // A non-empty original booking id means the search modifies an existing
                        // booking, so updateBooking is used with that id; otherwise a new booking
                        // is created. The call type string only appears in the error log.
                        if (sessionData.getSearchBooking() != null
                            && !TextUtils.isEmpty(sessionData.getSearchBooking()
                                                             .getOriginalBookingId())) {
                            String originalBookingId = sessionData.getSearchBooking()
                                                                  .getOriginalBookingId();
                            service.updateBooking(bookingCreate, originalBookingId,
                                                  generateCallback("updateBooking", bookingCreate));
                        } else {
                            service.createBooking(bookingCreate,
                                                  generateCallback("createBooking", bookingCreate));
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login success replays the confirm click; pricing confirmation success returns the
        // created booking as JSON in the "booking" extra.
        if (requestCode == 9703 && resultCode == Activity.RESULT_OK) {
            onClickConfirmListener.onClick(null);
        } else if (requestCode == REQUEST_CODE_PRICING_CONFIRMATION
                   && resultCode == Activity.RESULT_OK) {

            try {
                Booking booking = LoganSquare.parse(data.getStringExtra("booking"), Booking.class);
                if (booking != null) {
                    // A fresh callback with an empty call type and an empty request is enough
                    // because only its success branch runs, giving the same success screen and
                    // tracking as a direct creation.
                    ApiService.ApiResult<Booking> callback = generateCallback("", new BookingCreate());
                    callback.success(booking);
                }
            } catch (Exception e) {
                // A parse failure is only printed and no success screen is shown.
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (getActivity() instanceof BookingListener) {
            bookingListener = (BookingListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        // Hides any progress bar still shown by a pending request before the listener reference is
        // dropped.
        if (bookingListener != null) {
            bookingListener.hideShowProgressBar(false);
        }
        bookingListener = null;
        super.onDetach();
    }

    /**
     * Builds the request from the session's search booking and selected sharing; both must be
     * non-null. Start date, parking and coordinates are always copied; car sharing adds ride
     * sharing and voucher data, ride sharing and shuttle copy their own info.
     */
    private BookingCreate buildBookingCreate() {
        SessionData sessionData = SessionData.getInstance();
        SearchBooking searchBooking = sessionData.getSearchBooking();
        AbstractBooking booking = sessionData.getSelectedSharing();

        BookingCreate bookingCreate = new BookingCreate();
        bookingCreate.setVehicle(booking.getVehicle());

        DateLocation start = new DateLocation();
        start.setDate(booking.getStart().getDate());
        start.setParking(booking.getStart().getParking());
        start.setCoordinates(booking.getStart().getCoordinates());
        // The end block depends on the search having an end, but its values come from the selected
        // sharing; end coordinates are copied only when the searched end has an address.
        if (searchBooking.getEnd() != null) {
            DateLocation end = new DateLocation();
            end.setDate(booking.getEnd().getDate());
            end.setParking(booking.getEnd().getParking());
            if (searchBooking.getEnd().getAddress() != null) {
                end.setCoordinates(booking.getEnd().getCoordinates());
            }
            bookingCreate.setEnd(end);
        }

        // Stays null unless the booking is private car sharing, so setVoucherCode below sends no
        // voucher in every other case.
        String voucherCode = null;
        if (SharingType.CAR_SHARING.equals(booking.getType())) {
            CarSharingInfo carSharingInfo = booking.getCarSharingInfo();

            // ride sharing is offered only when the contract allows it and the user opted in
            boolean isOpenToRideSharing =
                    contract.isRideSharing() && rideSharingView != null
                    && rideSharingView.isOpenToRideSharing();
            PickUp pickUp = null;
            if (isOpenToRideSharing) {
                pickUp = new PickUp();
                pickUp.setAddress(rideSharingView.getAddress());
                pickUp.setCoordinates(rideSharingView.getCoordinates());
                pickUp.setDate(rideSharingView.getInputViewDate().getmSelectedDateTime());
                carSharingInfo.setPickUp(pickUp);

                carSharingInfo.setAvailableSeats(rideSharingView.getAvailableSeats());
            }

            // pickUp is still null here when the user did not opt in, so the request carries no
            // pick-up point in that case.
            carSharingInfo.setOpenToRideSharing(isOpenToRideSharing);
            carSharingInfo.setPickUp(pickUp);

            bookingCreate.setCarSharingInfo(carSharingInfo);
            if (UsageType.PRIVATE == carSharingInfo.getUsageType()) {
                voucherCode = SessionData.getInstance().getSearchBooking().getVoucherCode();
            }
            bookingCreate.setComment(rideSharingView.getComments());
        } else if (SharingType.RIDE_SHARING.equals(booking.getType())) {
            bookingCreate.setRideSharingInfo(booking.getRideSharingInfo());
        } else if (SharingType.SHUTTLE.equals(booking.getType())) {
            bookingCreate.setShuttleInfo(booking.getShuttleInfo());
        }

        bookingCreate.setVoucherCode(voucherCode);
        bookingCreate.setStart(start);
        // Reserved seats come from the passenger count of the search, not from the selected
        // sharing.
        bookingCreate.setReservedSeats(searchBooking.getPassengers());
        bookingCreate.setType(booking.getType());
        // Custom field values are sent whenever the view exists, even when it was hidden because
        // no field applied.
        if (customFieldsView != null) {
            bookingCreate.setBookingCustomValues(customFieldsView.getCustomFieldValues());
        }

        return bookingCreate;
    }

    /**
     * Builds the shared response handler for create, update and confirmed bookings. Success clears
     * the booking being modified, hides progress, opens BookingSuccessActivity and tracks a
     * successful creation; error hides progress, tracks a failure with the original request and
     * shows the server error.
     */
    private ApiService.ApiResult<Booking> generateCallback(final String callType,
                                                           final BookingCreate bookingCreateRequest) {
        return new ApiService.ApiResult<Booking>() {

            @Override
            public void success(Booking booking) {
                Log.d(getClass().getSimpleName(),
                      "Success callback : " + booking.toString());

                // Cleared on every success, so a completed update no longer counts as a pending
                // modification.
                SessionData.getInstance().setBookingToModify(null);

                if (bookingListener != null) {
                    bookingListener.hideShowProgressBar(false);
                }
                boolean isSearchEmpty = false;
                // If serialization fails, the success screen and the delegate notification are
                // skipped, but tracking below still runs with isSearchEmpty false.
                try {
                    Intent intent = new Intent(getActivity(), BookingSuccessActivity.class);
                    intent.putExtra("booking",
                                    LoganSquare.serialize(booking));
                    intent.putExtra("isFinishSuccess", false);
                    startActivity(intent);
                    if (searchStepsDelegate != null) {
                        searchStepsDelegate.didCreateBooking(booking);
                        isSearchEmpty = searchStepsDelegate.isLastSearchEmpty();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Track create booking event
                TrackingUtils.trackCreateBookingEvent(booking, isSearchEmpty, true);
            }

            @Override
            public void error(Error error) {
                Log.d(getClass().getSimpleName(),
                      "Error " + callType + " code : " + error.getStatus());

                if (bookingListener != null) {
                    bookingListener.hideShowProgressBar(false);
                }

                // The empty-search flag is computed before tracking so a missing delegate simply
                // reports false.
                boolean isSearchEmpty = searchStepsDelegate != null
                                        && searchStepsDelegate.isLastSearchEmpty();

                TrackingUtils.trackCreateBookingEvent(bookingCreateRequest, isSearchEmpty, false);
                ErrorHelper.showErrorMessage(getContext(), error);
            }
        };
    }

    private TextWatcher generateTextWatcher(final ClearableAutoCompleteTextView autoCompletedView) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Suggestions load once the field holds at least 3 characters; typing "Pa" loads
                // nothing and a third letter triggers a load.
                if (s.length() > 0 && autoCompletedView.getText().toString().length() >= 3) {
                    loadAddressSuggestions(autoCompletedView);
                }
            }
        };
    }

    /**
     * Runs only for car sharing with a start parking id, asking for that parking's schedule
     * between start and end dates; a null schedule or an error leaves the parking hours view
     * unfilled.
     */
    private void getParkingHours() {
        AbstractBooking selectedSharing = SessionData.getInstance()
                                                     .getSelectedSharing();

        if (selectedSharing != null
            && selectedSharing.getType() == SharingType.CAR_SHARING
            && selectedSharing.getStart() != null
            && selectedSharing.getStart().getParking() != null
            && !TextUtils.isEmpty(selectedSharing.getStart().getParking().getId())) {

            ApiService.getInstance(getContext())
                      .getParkingHours(selectedSharing.getStart().getParking().getId(),
                              selectedSharing.getStart().getDate(),
                              selectedSharing.getEnd().getDate(), new ApiService
                              .ApiResult<ParkingSchedule>() {
                          @Override
                          public void success(ParkingSchedule value) {
                              if (value != null) {
                                  parkingHoursView.fillParkingHoursInfo(value);
                              }
                          }

                          @Override
                          public void error(Error error) {
                          }
                      });
        }
    }

    /**
     * Does nothing when the ride sharing view has no address input. The threshold of 3 matches the
     * 3-character rule of the text watcher, and touching the field also loads suggestions.
     */
    private void initSummaryRideSharingView(SummaryRideSharingView summaryRideSharingView) {
        if (summaryRideSharingView.getInputViewAddress() != null) {
            final ClearableAutoCompleteTextView autoCompletePlacesInput =
                    summaryRideSharingView.getInputViewAddress();
            autoCompletePlacesInput.addTextChangedListener(
                    generateTextWatcher(autoCompletePlacesInput));

            autoCompletePlacesInput.setThreshold(3);
            autoCompletePlacesInput.setOnTouchListener(onTouchListener(autoCompletePlacesInput));
        }
    }

    private View.OnTouchListener onTouchListener(final ClearableAutoCompleteTextView autoCompletePlacesInput) {
        // Returns false so the touch is not consumed and normal text input still works after the
        // view's own onTouch handling.
        return (v, event) -> {
            loadAddressSuggestions(autoCompletePlacesInput);
            autoCompletePlacesInput.onTouch(v, event);
            return false;
        };
    }

    /**
     * Checks ride sharing inputs (only when the contract allows it and the user opted in), then
     * custom fields, then the terms checkbox. The first failing view in that order is scrolled to.
     * For example valid fields but an unchecked box gives the condition toast and scrolls to the
     * condition view.
     */
    private boolean verifyMandatoryField() {
        boolean status = true;
        String toast = null;
        // First, keep the first invalid view to auto-scroll to it.
        View firstFocusOnView = null;

        // Ride sharing input view control
        if (contract.isRideSharing() && (rideSharingView != null && rideSharingView.isOpenToRideSharing())) {
            final boolean autoCompleteCustomMandatoryStatus = ValidatorHelper.verifyAutoCompleteCustomMandatory(
                    rideSharingView.getInputViewAddress(),
                    getContext());

            final boolean inputViewMandatory = ValidatorHelper.verifyFormInputDateViewGenericMandatory(
                    rideSharingView.getInputViewDate(),
                    getContext());

            if (!autoCompleteCustomMandatoryStatus || !inputViewMandatory) {
                status = false;
                firstFocusOnView = rideSharingView;
            }
        }

        if (customFieldsView != null) {
            if (!customFieldsView.verifyInput()) {
                status = false;
                if (firstFocusOnView == null) {
                    firstFocusOnView = customFieldsView;
                }
            }
        }

        // Set before the terms check, so the generic field error wins over the condition message
        // when both fail.
        if (!status) {
            toast = getString(R.string.search_error_default_fields);
        }

        if (summaryConditionView != null) {
            if (!summaryConditionView.isChecked()) {
                status = false;
                if (firstFocusOnView == null) {
                    firstFocusOnView = summaryConditionView;
                }
                if (toast == null) {
                    toast = getString(R.string.summary_toast_condition);
                }
            }
        }

        if (firstFocusOnView != null) {
            // getTop is relative to the view's parent, so the scroll target is that offset within
            // the scroll content.
            scrollView.smoothScrollTo(0, firstFocusOnView.getTop());
        }

        if (toast != null) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
        }

        return status;
    }

    @Override
    public Bundle getScreenTrackingData() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Search");
        bundle.putString("pageCategory", "SearchResultDetails");
        bundle.putString("screenName", "SearchResultDetails");
        return bundle;
    }
}
