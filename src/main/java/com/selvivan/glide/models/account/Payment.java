package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The member's payment card as the server shows it (masked number).
 */
@JsonObject
public class Payment {

    @JsonField
    public String brand;

    @JsonField
    public String number;

    @JsonField
    public String expiryMonth;

    @JsonField
    public String expiryYear;

    public Payment() {
    }

    public String getBrand() {
        return brand;
    }

    public String getNumber() {
        return number;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }
}
