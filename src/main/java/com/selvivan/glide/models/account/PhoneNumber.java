package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A phone number as its country calling code ("+33") and its national number.
 */
@JsonObject
public class PhoneNumber {

    @JsonField
    public String countryCode;

    @JsonField
    public String nationalNumber;

    public PhoneNumber() {
    }

    /**
     * The number to dial: country code followed by the national number, or the part that is set.
     */
    public String getFullNumber() {
        return (countryCode != null ? countryCode : "") + (nationalNumber != null ? nationalNumber : "");
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public void setNationalNumber(String nationalNumber) {
        this.nationalNumber = nationalNumber;
    }
}
