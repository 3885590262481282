/*
 * Holds six lists of filter values: accessories, categories, fuel, transmission and usage types as
 * strings, and start parkings as Parking objects. Its JSON mapper fills and reads them through the
 * setters and getters, and equals, hashCode and toString cover all six lists.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The accessors hand out and store the list reference itself, so changes a caller makes to a
 * returned list show up in this object.
 */
@JsonObject
public class SearchBookingFacets {

    @JsonField
    public ArrayList<String> accessories;
    @JsonField
    public ArrayList<String> categories;
    @JsonField
    public ArrayList<String> fuelTypes;
    @JsonField
    public ArrayList<Parking> startParkings;
    @JsonField
    public ArrayList<String> transmissionTypes;
    @JsonField
    public ArrayList<String> usageTypes;

    public ArrayList<String> getAccessories() {
        return this.accessories;
    }

    public ArrayList<String> getCategories() {
        return this.categories;
    }

    public ArrayList<String> getFuelTypes() {
        return this.fuelTypes;
    }

    public ArrayList<Parking> getStartParkings() {
        return this.startParkings;
    }

    public ArrayList<String> getTransmissionTypes() {
        return this.transmissionTypes;
    }

    public ArrayList<String> getUsageTypes() {
        return this.usageTypes;
    }

    public void setAccessories(ArrayList<String> accessories) {
        this.accessories = accessories;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public void setFuelTypes(ArrayList<String> fuelTypes) {
        this.fuelTypes = fuelTypes;
    }

    public void setStartParkings(ArrayList<Parking> startParkings) {
        this.startParkings = startParkings;
    }

    public void setTransmissionTypes(ArrayList<String> transmissionTypes) {
        this.transmissionTypes = transmissionTypes;
    }

    public void setUsageTypes(ArrayList<String> usageTypes) {
        this.usageTypes = usageTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means subclass instances never compare equal. Lists must match
        // element by element and in the same order, and a null list differs from an empty one.
        if (o == null || SearchBookingFacets.class != o.getClass()) return false;
        SearchBookingFacets that = (SearchBookingFacets) o;
        return Objects.equals(accessories, that.accessories) &&
                Objects.equals(categories, that.categories) &&
                Objects.equals(fuelTypes, that.fuelTypes) &&
                Objects.equals(startParkings, that.startParkings) &&
                Objects.equals(transmissionTypes, that.transmissionTypes) &&
                Objects.equals(usageTypes, that.usageTypes);
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals; any new field has to be added to both.
        return Objects.hash(accessories, categories, fuelTypes, startParkings, transmissionTypes, usageTypes);
    }

    @Override
    @NonNull
    public String toString() {
        // Prints each list through ArrayList's own toString, showing null for a missing list;
        // Parking entries appear as whatever Parking's toString yields.
        return "SearchBookingFacets{" +
                "accessories=" + accessories +
                ", categories=" + categories +
                ", fuelTypes=" + fuelTypes +
                ", startParkings=" + startParkings +
                ", transmissionTypes=" + transmissionTypes +
                ", usageTypes=" + usageTypes +
                '}';
    }
}
