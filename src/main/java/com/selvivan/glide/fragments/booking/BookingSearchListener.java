package com.selvivan.glide.fragments.booking;

/**
 * Callback for setting up the return date of a booking search.
 */
public interface BookingSearchListener {

    /**
     * Initialize the return date
     */
    void initReturnDate();
}
