/*
 * Renders one bookable search result as a card. setBooking fills the car or shuttle picture, the
 * name, the plate or duration, the price with an optional struck-through pre-voucher price, the
 * start parking and the fuel level from an AbstractBooking. A "more details" label opens and
 * closes a vehicle accessories panel: updateAccessories redraws from the shared expanded flag, and
 * each toggle notifies the optional OnBookingViewExpandListener. setBooking must run before any
 * toggle because it installs the label's click handler, and it needs a non-null booking.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.AbstractBooking;
import com.selvivan.glide.models.booking.FuelLevel;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.Vehicle;
import com.selvivan.glide.utils.ThemeUtils;

public class BookingCardViewSearch extends LinearLayout {

    public WebImageView ivCar;
    public TextView tvCarName, tvCarPlateNumber;
    public TextView tvPrice;
    public TextView tvPriceWithoutVoucher;
    public TextView tvParkingName;
    public TextView tvFuelLevel;
    public VehicleAccessoriesView vehicleAccessoriesView;
    public TextView tvMoreDetails;
    public ImageView ivFuelLevel;
    public AbstractBooking booking;
    /**
     * expanded tracks whether the accessories panel is open; expandable lets the host hide the
     * toggle label altogether.
     */
    public boolean expanded = false, expandable = true;
    /**
     * Optional; while it is null, a toggle only updates this card.
     */
    public OnBookingViewExpandListener expandListener;

    //region constructors

    public BookingCardViewSearch(Context context) {
        super(context);
        initView(context);
    }

    public BookingCardViewSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BookingCardViewSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BookingCardViewSearch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.booking_card_view_search, this, true);
        findViews();
    }

    /**
     * Can be called to find all views. To be overridable
     */
    public void findViews() {
        ivCar = (WebImageView) findViewById(R.id.booking_search_item_iv_car);
        tvCarName = (TextView) findViewById(R.id.booking_search_item_tv_car_name);
        tvPrice = (TextView) findViewById(R.id.booking_search_item_tv_price);
        tvPriceWithoutVoucher = (TextView) findViewById(R.id.booking_search_item_tv_price_without_voucher);
        tvFuelLevel = (TextView) findViewById(R.id.booking_search_item_tv_fuel_level);
        ivFuelLevel = (ImageView) findViewById(R.id.booking_search_item_iv_fuel_level);
        tvCarPlateNumber = (TextView) findViewById(R.id.booking_search_item_tv_plate_number);
        tvParkingName = (TextView) findViewById(R.id.booking_search_item_tv_parking);
        tvMoreDetails = (TextView) findViewById(R.id.booking_search_item_tv_more_details);
        vehicleAccessoriesView = (VehicleAccessoriesView) findViewById(R.id.booking_search_item_vehicle_accessories);
    }

    // endregion

    //region public methods

    public void updateAccessories() {
        int labelId, drawableEndId;
        // The panel opens only when expanded and the booking is car or ride sharing with a
        // vehicle; every other case, including a null booking, shows the collapsed label with a
        // down arrow.
        if (expanded && booking != null && (booking.getType() == SharingType.CAR_SHARING ||
                booking.getType() == SharingType.RIDE_SHARING) && booking.getVehicle() != null) {
            vehicleAccessoriesView.setVehicle(booking.getVehicle());
            labelId = R.string.book_tv_less_details;
            drawableEndId = R.drawable.ic_keyboard_arrow_up_dark_grey_24dp;
            vehicleAccessoriesView.setVisibility(VISIBLE);
        } else {
            vehicleAccessoriesView.setVehicle(null);
            labelId = R.string.book_tv_more_details;
            drawableEndId = R.drawable.ic_keyboard_arrow_down_dark_grey_24dp;
            vehicleAccessoriesView.setVisibility(GONE);
        }

        tvMoreDetails.setText(labelId);
        tvMoreDetails.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ThemeUtils.getTintedDrawableFromRes(getContext(), drawableEndId), null);
    }

    public void setBooking(final AbstractBooking booking, boolean expanded) {
        this.booking = booking;
        this.expanded = expanded;

        // The booking is dereferenced here, so it must not be null.
        Vehicle vehicle = booking.getVehicle();

        if (SharingType.SHUTTLE.equals(booking.getType()) && booking.getShuttleInfo() != null) {
            ivCar.setImageTint(ThemeUtils.getColorFromAttribute(getContext(), R.attr.glide_default_text_color));
            ivCar.setImageResource(R.drawable.ic_shuttle);
            // The shuttle name here is just the company name, and the second line holds only the
            // duration, e.g. "30 min".
            tvCarName.setText(booking.getShuttleInfo().getShuttleCompany().getName());
            String shuttleInfos = "";
            shuttleInfos += booking.getShuttleInfo().getDuration() + " min";
            tvCarPlateNumber.setText(shuttleInfos);
        } else if (vehicle != null) {
            // Clears any tint left by a shuttle shown in an earlier call before the car photo is
            // loaded by URL.
            ivCar.clearImageTint();
            ivCar.setImageUrl(this.booking.getVehicle().getPictureUrl());
            tvCarName.setText(this.booking.getVehicleName());
            tvCarPlateNumber.setText(this.booking.getVehicle().getRegistrationNumber());
        }

        tvPrice.setText(booking.getPriceText());
        String priceWithoutVoucherText = booking.getPriceWithoutVoucherText();
        tvPriceWithoutVoucher.setText(priceWithoutVoucherText);
        tvPriceWithoutVoucher.setVisibility(TextUtils.isEmpty(priceWithoutVoucherText) ? View.GONE : View.VISIBLE);
        // OR-ing adds strike-through while keeping the view's other paint flags; the flag is set
        // even when the view is hidden.
        tvPriceWithoutVoucher.setPaintFlags(tvPriceWithoutVoucher.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tvParkingName.setText(booking.getStartParkingName());

        boolean showFuelLevel = (SharingType.CAR_SHARING.equals(booking.getType()) && vehicle != null && vehicle.getFuelLevel() != null);
        tvFuelLevel.setVisibility(showFuelLevel ? View.VISIBLE : View.GONE);
        ivFuelLevel.setVisibility(showFuelLevel ? View.VISIBLE : View.GONE);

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

        // INVISIBLE rather than GONE keeps the label's space. By Java precedence this reads
        // !expandable || (not car sharing && not ride sharing) || no vehicle; e.g. an expandable
        // ride-sharing booking with a vehicle shows the label, and a shuttle booking hides it.
        tvMoreDetails.setVisibility(!expandable || booking.getType() != SharingType.CAR_SHARING && booking.getType() != SharingType.RIDE_SHARING ||
                booking.getVehicle() == null ? INVISIBLE : VISIBLE);

        //init expand mode
        updateAccessories();
        // A new listener is installed on each setBooking call; it flips expanded, redraws, then
        // reports the booking held at click time together with the new state.
        tvMoreDetails.setOnClickListener(v -> {
            //change expand mode
            this.expanded = !this.expanded;
            //update UI
            updateAccessories();
            //trigger callback
            if (expandListener != null)
                expandListener.onBookingExpanded(BookingCardViewSearch.this.booking, this.expanded);
        });

    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        // Same visibility rule as in setBooking, plus a null check so it works before any booking
        // is set; it does not redraw the accessories panel.
        tvMoreDetails.setVisibility(!expandable || booking == null || booking.getType() != SharingType.CAR_SHARING && booking.getType() != SharingType.RIDE_SHARING ||
                booking.getVehicle() == null ? INVISIBLE : VISIBLE);
    }

    public void setOnBookingViewExpandListener(OnBookingViewExpandListener listener) {
        this.expandListener = listener;
    }

    //endregion
}
