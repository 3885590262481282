package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;

/**
 * A company's custom fields: those of the member's profile and those of a booking.
 */
@JsonObject
public class CompanyCustomFields {

    @JsonField
    public ArrayList<CompanyCustomField> subscriptionCustomFields;

    @JsonField
    public ArrayList<CompanyCustomField> bookingCustomFields;

    public CompanyCustomFields() {
    }

    public ArrayList<CompanyCustomField> getSubscriptionCustomFields() {
        return subscriptionCustomFields;
    }

    public ArrayList<CompanyCustomField> getBookingCustomFields() {
        return bookingCustomFields;
    }
}
