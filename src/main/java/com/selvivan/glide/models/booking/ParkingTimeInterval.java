package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Opening hours of a day, "HH:mm" to "HH:mm".
 */
@JsonObject
public class ParkingTimeInterval {

    @JsonField
    public String start;

    @JsonField
    public String end;

    public ParkingTimeInterval() {
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
