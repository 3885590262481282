package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The vehicle's fuel or battery level.
 */
@JsonObject
public class FuelLevel {

    @JsonField
    public int percentage;

    public FuelLevel() {
    }

    public int getPercentage() {
        return percentage;
    }
}
