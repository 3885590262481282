package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A parking of a site, where vehicles are picked up and returned.
 */
@JsonObject
public class Parking {

    @JsonField
    public String id;

    @JsonField
    public String name;

    @JsonField
    public String additionalInformation;

    @JsonField
    public Site site;

    @JsonField
    public Coordinates coordinates;

    /**
     * True when an electric vehicle must be plugged in before it is locked here.
     */
    @JsonField
    public boolean pluggedCheck;

    public Parking() {
    }

    /**
     * The parking spinner shows this.
     */
    @NonNull
    @Override
    public String toString() {
        return name != null ? name : "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public Site getSite() {
        return site;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public boolean getPluggedCheck() {
        return pluggedCheck;
    }
}
