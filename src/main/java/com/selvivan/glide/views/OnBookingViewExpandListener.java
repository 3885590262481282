/*
 * Listener notified when a booking's view expands or collapses, given the booking and its new
 * state.
 */
package com.selvivan.glide.views;

import com.selvivan.glide.models.booking.AbstractBooking;

public interface OnBookingViewExpandListener {
    void onBookingExpanded(AbstractBooking abstractBooking, boolean isExpanded);
}
