/*
 * Holds one calendar timeline entry: a time and how it can be booked.
 */
package com.selvivan.glide.adapter.flexible.search;

import org.joda.time.DateTime;

public class FlexibleSearchDate {
    /**
     * EMPTY marks placeholder entries that take a dataSource slot for a section header rather than
     * for a time.
     */
    public enum AvailabilityType  {AVAILABLE, NOT_AVAILABLE, PARKING_CLOSED, EMPTY}
    public DateTime date;
    public AvailabilityType availability;

    public FlexibleSearchDate(DateTime date, AvailabilityType availability) {
        this.date = date;
        this.availability = availability;
    }

    public AvailabilityType getAvailability() {
        return availability;
    }

    public DateTime getDate() {
        return date;
    }

    public void setAvailability(AvailabilityType availability) {
        this.availability = availability;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }
}
