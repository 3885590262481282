package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The member's score (0 to 10) of a booking, with a comment.
 */
@JsonObject
public class NPS {

    @JsonField
    public int value;

    @JsonField
    public String comment;

    public NPS() {
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
