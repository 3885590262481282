package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * Which of the member's bookings to list: a page, an order and the booking states (BookingState names).
 */
@JsonObject
public class MemberBookingQuery {

    @JsonField
    public PageQuery page;

    @JsonField
    public SortQuery sort;

    @JsonField
    public List<String> states;

    public MemberBookingQuery() {
    }

    /**
     * The first 100 upcoming bookings, soonest first.
     */
    public static MemberBookingQuery AllUpcomingBookingsQuery = new MemberBookingQuery(new PageQuery(1, 100),
            SortQuery.UpcomingSortQuery, Collections.singletonList(BookingState.UPCOMING.name()));

    public MemberBookingQuery(PageQuery page, SortQuery sort, List<String> states) {
        this.page = page;
        this.sort = sort;
        this.states = states;
    }
}
