package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;

/**
 * One page of the member's bookings.
 */
@JsonObject
public class MemberBookingsResponse {

    @JsonField
    public ArrayList<Booking> results;

    public MemberBookingsResponse() {
    }

    public ArrayList<Booking> getResults() {
        return results;
    }
}
