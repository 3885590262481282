package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.converter.StringFromDateConverter;

import org.joda.time.LocalDate;

import java.util.ArrayList;

/**
 * An exception to a parking's weekly hours: closed, or open with other hours, over a date range.
 */
@JsonObject
public class ParkingOneTimeSlot {

    @JsonField(typeConverter = StringFromDateConverter.class)
    public LocalDate startDate;

    @JsonField(typeConverter = StringFromDateConverter.class)
    public LocalDate endDate;

    @JsonField
    public boolean open;

    @JsonField
    public ArrayList<ParkingTimeInterval> timeIntervals;

    public ParkingOneTimeSlot() {
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public boolean isOpen() {
        return open;
    }

    public ArrayList<ParkingTimeInterval> getTimeIntervals() {
        return timeIntervals;
    }
}
