package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * What a search found over all results, used by the result filters.
 */
@JsonObject
public class BookingMetaData {

    @JsonField
    public SearchBookingFacets facets;

    public BookingMetaData() {
    }

    public SearchBookingFacets getFacets() {
        return facets;
    }
}
