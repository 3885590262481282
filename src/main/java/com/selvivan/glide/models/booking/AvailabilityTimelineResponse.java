/*
 * Holds one availability timeline reply: the list of time slots together with the parking and
 * vehicle they refer to. The matching mapper reads and writes its JSON through the getters and
 * setters here. These store and return the very objects they are given, including the same list
 * instance.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;

@SuppressLint("ParcelCreator")
@JsonObject
public class AvailabilityTimelineResponse implements Parcelable {

    /**
     * Null when the JSON omits the field or holds anything but an array. The list may hold null
     * entries for elements that were not objects.
     */
    @JsonField
    public ArrayList<AvailabilityTimeSlot> availabilityTimeSlots;

    @JsonField
    public Parking parking;

    @JsonField
    public Vehicle vehicle;

    public ArrayList<AvailabilityTimeSlot> getAvailabilityTimeSlots() {
        return availabilityTimeSlots;
    }

    public Parking getParking() {
        return parking;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setAvailabilityTimeSlots(ArrayList<AvailabilityTimeSlot> availabilityTimeSlots) {
        this.availabilityTimeSlots = availabilityTimeSlots;
    }

    public void setParking(Parking parking) {
        this.parking = parking;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
