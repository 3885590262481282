/*
 * Declares the callbacks that the booking search steps use to pass results on: finished regular
 * and flexible searches, a picked result or vehicle, and a created booking. Two query methods let
 * a step read the last search state held by the implementer.
 */
package com.selvivan.glide.adapter;

import com.selvivan.glide.models.booking.AvailabilityTimelineResponse;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchBookingResult;

import java.util.List;

/**
 * Callback interface for the booking process
 */
public interface SearchStepsDelegate {
    boolean isLastSearchEmpty();
    void didFinishSearch(SearchBookingResponse searchBookingResponse);
    void didPickBookingFromSearchResult(SearchBookingResult pickedBooking);
    void didCreateBooking(Booking booking);
    void didFinishFlexibleSearch(List<AvailabilityTimelineResponse> result);
    void didPickVehicleFromFlexibleSearchResult(AvailabilityTimelineResponse pickedBooking);
    List<AvailabilityTimelineResponse> getFlexibleSearchResult();
}
