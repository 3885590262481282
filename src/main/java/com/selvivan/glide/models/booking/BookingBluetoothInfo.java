/*
 * Pairs the Bluetooth data for the start and the end of a booking.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class BookingBluetoothInfo {

    @JsonField
    public BluetoothInfo startBluetoothInfo;

    @JsonField
    public BluetoothInfo endBluetoothInfo;

    public BookingBluetoothInfo() {
    }

    public BluetoothInfo getEndBluetoothInfo() {
        return endBluetoothInfo;
    }

    public BluetoothInfo getStartBluetoothInfo() {
        return startBluetoothInfo;
    }

    public void setEndBluetoothInfo(BluetoothInfo endBluetoothInfo) {
        this.endBluetoothInfo = endBluetoothInfo;
    }

    public void setStartBluetoothInfo(BluetoothInfo startBluetoothInfo) {
        this.startBluetoothInfo = startBluetoothInfo;
    }

    /**
     * Replaces null arguments with empty BluetoothInfo objects, so both getters return non-null
     * until a setter stores null, unlike after the no-argument constructor used for JSON parsing.
     */
    public BookingBluetoothInfo(BluetoothInfo start, BluetoothInfo end) {
        if (start == null) {
            start = new BluetoothInfo();
        }
        if (end == null) {
            end = new BluetoothInfo();
        }
        this.startBluetoothInfo = start;
        this.endBluetoothInfo = end;
    }
}
