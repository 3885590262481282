package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * What a company's members may do. A new Contract allows nothing.
 */
@JsonObject
public class Contract {

    @JsonField
    public boolean returnTripDisplay;

    @JsonField
    public boolean oneWayDisplay;

    @JsonField
    public boolean businessCarSharing;

    @JsonField
    public boolean privateCarSharing;

    @JsonField
    public boolean privateFreeFloating;

    @JsonField
    public boolean flexibleSearch;

    @JsonField
    public boolean rideSharing;

    @JsonField
    public boolean shuttle;

    @JsonField
    public boolean replacementVehicleDisplay;

    public Contract() {
    }

    public boolean isReturnTripDisplay() {
        return returnTripDisplay;
    }

    public boolean isOneWayDisplay() {
        return oneWayDisplay;
    }

    public boolean isBusinessCarSharing() {
        return businessCarSharing;
    }

    public boolean isPrivateCarSharing() {
        return privateCarSharing;
    }

    public boolean isPrivateFreeFloating() {
        return privateFreeFloating;
    }

    public boolean isFlexibleSearch() {
        return flexibleSearch;
    }

    public boolean isRideSharing() {
        return rideSharing;
    }

    public boolean isShuttle() {
        return shuttle;
    }

    public boolean isReplacementVehicleDisplay() {
        return replacementVehicleDisplay;
    }
}
