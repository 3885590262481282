package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Weekly opening hours of a parking for the listed days (MONDAY ... SUNDAY).
 */
@JsonObject
public class ParkingRecurringSlot {

    @JsonField
    public List<String> days;

    @JsonField
    public ArrayList<ParkingTimeInterval> timeIntervals;

    public ParkingRecurringSlot() {
    }

    public List<String> getDays() {
        return days;
    }

    public ArrayList<ParkingTimeInterval> getTimeIntervals() {
        return timeIntervals;
    }
}
