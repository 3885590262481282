package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Address of the page where the member registers a payment card.
 */
@JsonObject
public class PaymentUrl {

    @JsonField
    public String url;

    public PaymentUrl() {
    }

    public String getUrl() {
        return url;
    }
}
