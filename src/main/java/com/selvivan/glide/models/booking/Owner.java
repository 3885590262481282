package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.account.PhoneNumber;

/**
 * The driver who offers a ride to share.
 */
@JsonObject
public class Owner {

    @JsonField
    public String firstname;

    @JsonField
    public String lastname;

    @JsonField
    public String email;

    @JsonField
    public PhoneNumber phoneNumber;

    public Owner() {
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
