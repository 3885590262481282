/*
 * Holds a snapshot of a vehicle's state as read over Bluetooth: engine and lock flags, mileage,
 * fuel, GPS position with its timestamp, and cruising range. An instance is either filled field by
 * field by the JSON mapper, through the no-argument constructor and the setters, or built in one
 * step from a VehicleInfo reading. In the second case the reading's open and unlocked flags are
 * turned into locked flags.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.dalvirex.ble.VehicleInfo;

@JsonObject
public class BluetoothInfo {
    @JsonField
    public boolean engineOn;
    @JsonField
    public boolean lockedDoors;
    @JsonField
    public boolean lockedImmobilizer;
    @JsonField
    public double mileage;
    @JsonField
    public int fuel;
    @JsonField
    public double latitude;
    @JsonField
    public double longitude;
    @JsonField
    public int gpsTimestamp;
    @JsonField
    public int cruisingRange;

    /**
     * The JSON mapper needs this constructor because it creates an empty instance before filling
     * it. Declaring the VehicleInfo constructor removes Java's implicit no-argument one.
     */
    public BluetoothInfo() {

    }

    public int getCruisingRange() {
        return cruisingRange;
    }

    public int getFuel() {
        return fuel;
    }

    public int getGpsTimestamp() {
        return gpsTimestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMileage() {
        return mileage;
    }

    public boolean isEngineOn() {
        return engineOn;
    }

    public boolean isLockedDoors() {
        return lockedDoors;
    }

    public boolean isLockedImmobilizer() {
        return lockedImmobilizer;
    }

    public void setCruisingRange(int cruisingRange) {
        this.cruisingRange = cruisingRange;
    }

    public void setEngineOn(boolean engineOn) {
        this.engineOn = engineOn;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    public void setGpsTimestamp(int gpsTimestamp) {
        this.gpsTimestamp = gpsTimestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLockedDoors(boolean lockedDoors) {
        this.lockedDoors = lockedDoors;
    }

    public void setLockedImmobilizer(boolean lockedImmobilizer) {
        this.lockedImmobilizer = lockedImmobilizer;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    /**
     * A null VehicleInfo yields the same all-default object as the no-argument constructor: false
     * flags and zero numbers.
     */
    public BluetoothInfo(VehicleInfo info) {

        if (info != null) {
            this.engineOn = info.isEngineOn();
            // The value is inverted: lockedDoors is true exactly when areDoorsOpen() returns
            // false, so closed doors count as locked here.
            this.lockedDoors = !info.areDoorsOpen();
            // Also inverted, turning an unlocked flag into a locked one.
            this.lockedImmobilizer = !info.isImmobilizerUnlocked();
            // Mileage and cruising range come from the kilometre getters, so both are stored in
            // kilometres.
            this.mileage = info.getMileageInKM();
            this.fuel = info.getFuelLevel();
            this.latitude = info.getLatitude();
            this.longitude = info.getLongitude();
            this.gpsTimestamp = info.getTimestamp();
            this.cruisingRange = info.getCruisingRangeInKM();
        }

    }
}
