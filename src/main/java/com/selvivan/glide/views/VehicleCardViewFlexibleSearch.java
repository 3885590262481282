/*
 * A card that shows one vehicle from an availability timeline result: its picture, name, plate,
 * fuel level with an icon, and parking name. Every constructor inflates the layout into this view
 * and binds the child views, so the public fields are ready right after construction.
 * setAvailabilityTimelineResponse fills them in. Parts whose vehicle or parking is missing are
 * left untouched, so a card reused for another response keeps its earlier values for those parts.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.models.booking.FuelLevel;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.Vehicle;

public class VehicleCardViewFlexibleSearch extends LinearLayout {
    public WebImageView carImage;
    public ImageView fuelIcon;
    public TextView carName;
    public TextView fuelLevelText;
    public TextView plateNumber;
    public TextView parkingName;
    /**
     * The last response passed in; it is stored here but not read anywhere in this class.
     */
    public AvailabilityTimelineResponse availabilityTimeline;

    public VehicleCardViewFlexibleSearch(Context context) {
        super(context);
        inflateLayout(context);
    }

    public VehicleCardViewFlexibleSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public VehicleCardViewFlexibleSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API level 21.
     */
    @TargetApi(21)
    public VehicleCardViewFlexibleSearch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    public void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this LinearLayout, which
        // the findViewById calls in bindViews depend on.
        inflater.inflate(R.layout.vehicle_card_flexible_search_view, this, true);
        bindViews();
    }

    public void bindViews() {
        // Each id must exist in the inflated layout; otherwise the field is null and
        // setAvailabilityTimelineResponse throws when it uses it.
        carImage = (WebImageView) findViewById(R.id.booking_search_item_iv_car);
        carName = (TextView) findViewById(R.id.booking_search_item_tv_car_name);
        fuelLevelText = (TextView) findViewById(R.id.booking_search_item_tv_fuel_level);
        fuelIcon = (ImageView) findViewById(R.id.booking_search_item_iv_fuel_level);
        plateNumber = (TextView) findViewById(R.id.booking_search_item_tv_plate_number);
        parkingName = (TextView) findViewById(R.id.booking_search_item_tv_parking);
    }

    /**
     * The argument must not be null, because getVehicle is called on it right away.
     */
    public void setAvailabilityTimelineResponse(AvailabilityTimelineResponse availabilityTimeline) {
        this.availabilityTimeline = availabilityTimeline;
        Vehicle vehicle = availabilityTimeline.getVehicle();
        if (vehicle != null) {
            // Removes any tint left from earlier use before the vehicle picture is loaded.
            carImage.clearImageTint();
            carImage.setImageUrl(vehicle.getPictureUrl());
            carName.setText(vehicle.getVehicleName());
            plateNumber.setText(vehicle.getRegistrationNumber());

            // Without a fuel level, both the text and the icon are hidden and do not take up
            // space.
            boolean hasFuelLevel = vehicle.getFuelLevel() != null;
            fuelLevelText.setVisibility(hasFuelLevel ? View.VISIBLE : View.GONE);
            fuelIcon.setVisibility(hasFuelLevel ? View.VISIBLE : View.GONE);

            if (hasFuelLevel) {
                FuelType fuelType = vehicle.getFuelType();
                FuelLevel currentFuelLevel = vehicle.getFuelLevel();
                // A percentage of 75, for example, shows as "75%".
                String fuelLevel = currentFuelLevel != null ? currentFuelLevel.getPercentage() + "%" : null;
                fuelLevelText.setText(fuelLevel);
                // Electric and hybrid vehicles share the electric icon; any other type, including
                // null, gets the gas icon.
                if (fuelType == FuelType.ELECTRIC || fuelType == FuelType.HYBRID) {
                    fuelIcon.setImageResource(R.drawable.ic_fuel_electric);
                } else {
                    fuelIcon.setImageResource(R.drawable.ic_fuel_gas);
                }
            }
        }

        // When there is no parking, the name view keeps whatever text it already had.
        if (availabilityTimeline.getParking() != null) {
            parkingName.setText(availabilityTimeline.getParking().getName());
        }
    }
}
