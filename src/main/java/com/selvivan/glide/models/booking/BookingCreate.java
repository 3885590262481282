package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Locale;

/**
 * Body that creates a booking, or updates one, from the selected search result.
 */
@JsonObject
public class BookingCreate extends AbstractBooking {


    public BookingCreate() {
    }

    @Override
    public String getPriceText() {
        return carSharingInfo != null && carSharingInfo.getCost() != null
                ? String.format(Locale.getDefault(), "%.2f %s", carSharingInfo.getCost().getEstimatedPriceForDuration(), getCurrencySymbol())
                : "";
    }
}
