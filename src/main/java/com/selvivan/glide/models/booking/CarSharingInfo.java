package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Car-sharing part of a booking: usage (business or private), price, payment, and the ride the
 * driver offers to share.
 */
@JsonObject
public class CarSharingInfo {

    @JsonField(typeConverter = UsageType.EnumConverter.class)
    public UsageType usageType;

    @JsonField
    public Cost cost;

    @JsonField
    public String statusPayment;

    @JsonField
    public boolean preBooked;

    @JsonField
    public boolean openToRideSharing;

    @JsonField
    public int availableSeats;

    @JsonField
    public PickUp pickUp;

    public CarSharingInfo() {
    }

    public UsageType getUsageType() {
        return usageType;
    }

    public void setUsageType(UsageType usageType) {
        this.usageType = usageType;
    }

    public Cost getCost() {
        return cost;
    }

    public void setCost(Cost cost) {
        this.cost = cost;
    }

    public String getStatusPayment() {
        return statusPayment;
    }

    public boolean isPreBooked() {
        return preBooked;
    }

    public void setOpenToRideSharing(boolean openToRideSharing) {
        this.openToRideSharing = openToRideSharing;
    }

    public void setAvailableSeats(int availableSeats) {
        this.availableSeats = availableSeats;
    }

    public void setPickUp(PickUp pickUp) {
        this.pickUp = pickUp;
    }
}
