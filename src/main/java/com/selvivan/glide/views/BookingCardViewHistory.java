/*
 * Renders one booking as a card for the booking history list and the booking details screen. The
 * constructors inflate the shared booking card layout and cache its child views; setBooking then
 * fills them from a Booking. listMode, stored by setBooking, decides the click behavior: in list
 * mode the card and its "more details" label open MyBookingDetailsActivity, otherwise the label
 * opens and closes the vehicle accessories panel in place. The expanded flag is shared by
 * setExpanded, showHideDetailsListener and setVehicleAccessories. The action area goes to
 * LockUnlockContainer.init with the listener passed to setBooking, except where it is hidden.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.MyBookingDetailsActivity;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingState;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.models.booking.FuelLevel;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.Vehicle;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;

public class BookingCardViewHistory extends LinearLayout {

    public View layoutTop;
    public WebImageView ivCar;
    public TextView tvCarName;
    public TextView tvPrice;
    public TextView tvPriceWithoutVoucher;
    public TextView tvFuelLevel;
    public ImageView ivFuelLevel;
    public TextView tvPlateNumber;
    public TextView tvParkingName;
    public ImageView ivLateWarning;
    public TextView tvMoreDetails;
    public VehicleAccessoriesView vehicleAccessoriesView;
    public LockUnlockContainer layoutActions;
    /**
     * Last booking passed to setBooking, read by both listeners and by setVehicleAccessories; it
     * stays null until the first call with a non-null booking.
     */
    public Booking booking;
    /**
     * True when the card sits in a list, where the card opens the details screen and accessories
     * stay hidden; false on the details layout, where the label toggles accessories instead.
     */
    public boolean listMode = true;
    /**
     * Whether the accessories panel is open outside list mode; flipped by showHideDetailsListener
     * and stored by setExpanded.
     */
    public boolean expanded = false;

    public BookingCardViewHistory(Context context) {
        super(context);
        initView(context);
    }

    public BookingCardViewHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BookingCardViewHistory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BookingCardViewHistory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public void initView(Context context) {
        // Attaches the inflated children directly to this LinearLayout so findViews can look them
        // up on this view; it is the same layout resource that BookingCardViewSearch inflates.
        LayoutInflater.from(context).inflate(R.layout.booking_card_view_search, this, true);
        findViews();
    }

    /**
     * Can be called to find all views. To be overridable
     */
    public void findViews() {
        layoutTop = findViewById(R.id.booking_search_item_top_layout);
        ivCar = (WebImageView) findViewById(R.id.booking_search_item_iv_car);
        tvCarName = (TextView) findViewById(R.id.booking_search_item_tv_car_name);
        tvPrice = (TextView) findViewById(R.id.booking_search_item_tv_price);
        tvPriceWithoutVoucher = (TextView) findViewById(R.id.booking_search_item_tv_price_without_voucher);
        tvFuelLevel = (TextView) findViewById(R.id.booking_search_item_tv_fuel_level);
        ivFuelLevel = (ImageView) findViewById(R.id.booking_search_item_iv_fuel_level);
        tvPlateNumber = (TextView) findViewById(R.id.booking_search_item_tv_plate_number);
        tvParkingName = (TextView) findViewById(R.id.booking_search_item_tv_parking);
        ivLateWarning = (ImageView) findViewById(R.id.iv_late_warning);
        tvMoreDetails = (TextView) findViewById(R.id.booking_search_item_tv_more_details);
        vehicleAccessoriesView = (VehicleAccessoriesView) findViewById(R.id.booking_search_item_vehicle_accessories);
        layoutActions = (LockUnlockContainer) findViewById(R.id.booking_item_layout_actions);
    }

    //region listeners

    public OnClickListener gotoDetailsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A card with no booking yet ignores clicks, since setBooking returns early on null.
            if (booking == null)
                return;

            // The Intent carries no extras, so the booking reaches the details screen only as the
            // current booking stored in the SessionData singleton before the activity starts.
            SessionData.getInstance().setCurrentBooking(booking);

            Intent intentDetails = new Intent(getContext(), MyBookingDetailsActivity.class);
            getContext().startActivity(intentDetails);
        }
    };

    public OnClickListener showHideDetailsListener = v -> {
        // Only installed outside list mode (see setBooking); each tap flips expanded and redraws
        // the panel and the label arrow at once.
        expanded = !expanded;
        setVehicleAccessories();
    };

    //endregion

    //region private methods

    private void setVehicleAccessories() {
        // A zero label means the label and arrow are left untouched, and only the pre-booked
        // branch keeps it zero because it hides the label. Branch order matters: list mode wins
        // over pre-booking, and a booking that is not car or ride sharing or has no vehicle falls
        // through to the collapsed state even when expanded.
        int labelId = 0;
        int drawableEndId = 0;
        if (listMode) {
            // In list mode the arrow points right, because the label leads to the details screen
            // instead of expanding.
            drawableEndId = R.drawable.ic_hardware_keyboard_arrow_right;
            labelId = R.string.book_tv_more_details;
            vehicleAccessoriesView.setVehicle(null);
            vehicleAccessoriesView.setVisibility(GONE);
            tvMoreDetails.setVisibility(VISIBLE);
        } else if (this.booking.isPreBooked()) {
            vehicleAccessoriesView.setVehicle(null);
            vehicleAccessoriesView.setVisibility(GONE);
            tvMoreDetails.setVisibility(GONE);
        } else if (expanded && booking != null && (booking.getType() == SharingType.CAR_SHARING ||
                booking.getType() == SharingType.RIDE_SHARING) && booking.getVehicle() != null) {
            vehicleAccessoriesView.setVehicle(booking.getVehicle());
            labelId = R.string.book_tv_less_details;
            drawableEndId = R.drawable.ic_keyboard_arrow_up_dark_grey_24dp;
            vehicleAccessoriesView.setVisibility(VISIBLE);
            tvMoreDetails.setVisibility(VISIBLE);
        } else {
            vehicleAccessoriesView.setVehicle(null);
            labelId = R.string.book_tv_more_details;
            drawableEndId = R.drawable.ic_keyboard_arrow_down_dark_grey_24dp;
            vehicleAccessoriesView.setVisibility(GONE);
            tvMoreDetails.setVisibility(VISIBLE);
        }

        if (labelId != 0) {
            tvMoreDetails.setText(labelId);
            tvMoreDetails.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ThemeUtils.getTintedDrawableFromRes(getContext(), drawableEndId), null);
        }
    }

    //endregion

    //region public methods

    public void setBooking(Booking booking, boolean listMode, LockUnlockContainer.OnLockUnlockContainerListener lockUnlockListener) {
        // A null booking leaves the card showing what it showed before, and this.booking is not
        // replaced.
        if (booking == null)
            return;

        String separator = getContext().getString(R.string.colon_separator);
        int primaryColor = ThemeUtils.getPrimaryColor(getContext());
        // Stored before any view is filled, because setVehicleAccessories at the end reads these
        // fields rather than the parameters.
        this.booking = booking;
        this.listMode = listMode;
        // Lock/unlock or start rights decide whether the extra parking info and the fuel card PIN
        // are added further down.
        boolean showActions = (booking.hasActions() && (booking.getAllowedActions().isLockUnlock() || booking.getAllowedActions().isStart()));
        boolean bookingIsPreBooked = booking.isPreBooked();
        Vehicle vehicle = booking.getVehicle();

        // Both texts are cleared first, so a booking that is neither a shuttle with info nor has a
        // vehicle shows empty fields instead of a previous booking's.
        tvCarName.setText(null);
        tvPlateNumber.setText(null);
        // For a shuttle the name is the type label, then the separator and the company name if
        // there is one. In list mode the second line holds the start date, a newline, then the
        // duration, e.g. "45 min".
        if (SharingType.SHUTTLE.equals(booking.getType()) && booking.getShuttleInfo() != null) {
            ivCar.setImageTint(ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color));
            ivCar.setImageResource(R.drawable.ic_shuttle);

            String carName = booking.getType().stringify(getContext());
            if (booking.getShuttleInfo().getShuttleCompany() != null)
                carName += separator + booking.getShuttleInfo().getShuttleCompany().getName();
            tvCarName.setText(carName);

            String shuttleInfos = "";
            if (this.listMode && booking.getStart() != null)
                shuttleInfos += DateHelper.prettyDateTime(getContext(), booking.getStart().getDate()) + "\n";
            shuttleInfos += booking.getShuttleInfo().getDuration() + " min";
            tvPlateNumber.setText(shuttleInfos);

        } else if (vehicle != null) {
            // Removes the tint that the shuttle branch applies, so a car picture shown after a
            // shuttle in an earlier call is not coloured.
            ivCar.clearImageTint();
            if (bookingIsPreBooked) {
                ivCar.setImageResource(R.drawable.ic_car_placeholder);
                tvCarName.setText(R.string.replacement_vehicle);
            } else {
                ivCar.setImageUrl(booking.getVehicle().getPictureUrl());
                //when the plate is shown, put name in bold
                String name = booking.getVehicleName();
                if (SharingType.RIDE_SHARING == booking.getType())
                    name = getContext().getString(R.string.unlock_tv_type_ride_sharing) + separator + name;
                // The plate follows the bold name only when a non-empty registration exists and
                // the card is in list mode or the booking is upcoming; e.g. name "Clio" and plate
                // "AB-123" give a bold "Clio" followed by "AB-123".
                if (!TextUtils.isEmpty(vehicle.getRegistrationNumber()) && (this.listMode || BookingState.UPCOMING.equals(booking.getState()))) {
                    tvCarName.setText(Html.fromHtml(("<b>" + name + "</b> ") + vehicle.getRegistrationNumber()));
                } else {
                    tvCarName.setText(name);
                }
            }

            // Chosen in order: an in-progress booking shows the arrival label and the lower-cased
            // end date, a scheduled one the departure label and start date. Otherwise list mode
            // shows the plain start date, then the registration number unless pre-booked, else
            // nothing. So a booking with any other status in detail mode shows its plate.
            String plate = (BookingStatus.IN_PROGRESS.equals(booking.getStatus()))
                    ? getContext().getString(R.string.arrival) + separator + DateHelper.prettyDateTime(getContext(), booking.getEnd().getDate()).toLowerCase()
                    : (BookingStatus.SCHEDULED.equals(booking.getStatus()))
                    ? getContext().getString(R.string.departure) + separator + DateHelper.prettyDateTime(getContext(), booking.getStart().getDate()).toLowerCase()
                    : (this.listMode && booking.getStart() != null)
                    ? DateHelper.prettyDateTime(getContext(), booking.getStart().getDate())
                    : (!bookingIsPreBooked) ? vehicle.getRegistrationNumber() : null;
            tvPlateNumber.setText(plate);
        }

        String parkingName = booking.getStartParkingName();
        String parkingAdditionalInfo = booking.getStartParkingAdditionalInfo();
        // With actions available, the extra parking info and then the fuel card PIN are each added
        // on a new line. If the parking name is empty, the first added piece replaces it rather
        // than leaving a leading newline; e.g. name "P1" and info "Level -2" give two lines.
        if (showActions && !TextUtils.isEmpty(parkingAdditionalInfo))
            parkingName = TextUtils.isEmpty(parkingName) ? parkingAdditionalInfo : parkingName + "\n" + parkingAdditionalInfo;
        if (showActions && vehicle != null && !TextUtils.isEmpty(vehicle.getFuelCardPinCode())) {
            String pinCode = getContext().getString(R.string.fuel_card_pin_code) + getContext().getString(R.string.colon_separator) + vehicle.getFuelCardPinCode();
            parkingName = TextUtils.isEmpty(parkingName) ? pinCode : parkingName + "\n" + pinCode;
        }
        tvParkingName.setText(parkingName);

        tvPrice.setText(booking.getPriceText());

        // The struck-through pre-voucher price is never shown on this card.
        tvPriceWithoutVoucher.setVisibility(View.GONE);

        // Fuel is shown only for an upcoming car-sharing booking that is not pre-booked and has a
        // known fuel level. Any fuel type other than electric or hybrid, including null, gets the
        // gas icon.
        boolean showFuelLevel = (!bookingIsPreBooked && SharingType.CAR_SHARING.equals(booking.getType()) && vehicle != null &&
                vehicle.getFuelLevel() != null) && BookingState.UPCOMING.equals(booking.getState());
        tvFuelLevel.setVisibility(showFuelLevel ? VISIBLE : GONE);
        ivFuelLevel.setVisibility(showFuelLevel ? VISIBLE : GONE);
        if (vehicle != null && showFuelLevel) {
            String fuelLevelStr = null;
            FuelType fuelType = vehicle.getFuelType();
            FuelLevel fuelLevel = vehicle.getFuelLevel();
            if (fuelLevel != null)
                fuelLevelStr = fuelLevel.getPercentage() + "%";
            tvFuelLevel.setText(fuelLevelStr);
            if (fuelType == FuelType.ELECTRIC || fuelType == FuelType.HYBRID)
                ivFuelLevel.setImageResource(R.drawable.ic_fuel_electric);
            else
                ivFuelLevel.setImageResource(R.drawable.ic_fuel_gas);
        }

        // Installed before setClickable because setting a click listener makes an Android view
        // clickable; the next call turns clicks off again outside list mode.
        setOnClickListener(gotoDetailsListener);

        setClickable(listMode);
        // Runs after booking, listMode and the click state are set and uses the current expanded
        // flag, so setExpanded must be called before setBooking to restore an open panel.
        setVehicleAccessories();
        tvMoreDetails.setOnClickListener(listMode ? gotoDetailsListener : showHideDetailsListener);

        //no background on the top layout, clip the first child
        layoutTop.setBackgroundColor(Color.TRANSPARENT);
        ((ViewGroup) getChildAt(0)).setClipChildren(true);
        ((ViewGroup) getChildAt(0)).setClipToPadding(true);

        //set colors
        int textColor = ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color);
        // Every text and icon first gets the theme's default text color; the price and the late
        // icon are then repainted with the primary color, so these calls must keep this order.
        tvCarName.setTextColor(textColor);
        ivFuelLevel.setColorFilter(textColor);
        tvFuelLevel.setTextColor(textColor);
        tvPrice.setTextColor(textColor);
        tvPlateNumber.setTextColor(textColor);
        tvParkingName.setTextColor(textColor);
        ivLateWarning.setColorFilter(textColor);

        //we override colors for items that are with primary color
        tvPrice.setTextColor(primaryColor);
        ivLateWarning.setColorFilter(primaryColor);

        //show late icon?
        boolean showLateWarning = BookingStatus.IN_PROGRESS.equals(booking.getStatus()) && booking.getEnd() != null &&
                booking.getEnd().getDate() != null && booking.getEnd().getDate().isBeforeNow();
        // The late icon appears only for an in-progress booking whose end time has already passed.
        ivLateWarning.setVisibility(showLateWarning ? VISIBLE : GONE);

        //actions
        if (bookingIsPreBooked || !listMode) {
            // Hidden for pre-booked bookings and outside list mode; otherwise the container gets
            // the booking, the mode and the caller's lock/unlock listener.
            layoutActions.setVisibility(GONE);
        } else {
            layoutActions.init(booking, listMode, lockUnlockListener);
        }
    }

    public void setExpanded(boolean expanded) {
        // Only stores the flag; nothing is redrawn until setBooking or a tap on the label calls
        // setVehicleAccessories.
        this.expanded = expanded;
    }

    //endregion
}
