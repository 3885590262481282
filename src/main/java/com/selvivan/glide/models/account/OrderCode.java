package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Body that registers a payment from the order code of a card authorisation.
 */
@JsonObject
public class OrderCode {

    @JsonField
    public String orderCode;

    public OrderCode() {
    }
}
