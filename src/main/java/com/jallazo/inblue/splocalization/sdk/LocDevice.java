package com.jallazo.inblue.splocalization.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

/**
 * Information about the smartphone position around a vehicle.
 */
public class LocDevice {
    /**
     * Fields are public and unchecked, so any holder can change them; the getters only read them
     * back. SpLocalizationLib builds each instance from the fields of an IBLocDevice.
     */
    public String cidpu;
    public ScanInfo.AntennaId antennaId;
    public ScanInfo.ChannelId channelId;
    public SpPosition spPosition;
    public float rssi;
    public int accuracy;
    public float distance;
    public int bufferSize;
    public boolean channelSwitchSlow;


    public LocDevice(String cidpu, ScanInfo.AntennaId antennaId, ScanInfo.ChannelId channelId, SpPosition spPosition, float rssi, int accuracy, float distance, int bufferSize, boolean channelSwitchSlow) {
        this.cidpu = cidpu;
        this.antennaId = antennaId;
        this.channelId = channelId;
        this.spPosition = spPosition;
        this.rssi = rssi;
        this.accuracy = accuracy;
        this.distance = distance;
        this.bufferSize = bufferSize;
        this.channelSwitchSlow = channelSwitchSlow;
    }

    /**
     * Get the accuracy of the localization.
     */
    public int getAccuracy() {
        return accuracy;
    }

    /**
     * The ID number of the antenna that the smartphone used to connect to the vehicle.
     */
    public ScanInfo.AntennaId getAntennaId() {
        return antennaId;
    }

    /**
     * The number of sample used to estimate the smartphone position.
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * The ID number of the channel that the smartphone used to connect to the vehicle.
     */
    public ScanInfo.ChannelId getChannelId() {
        return channelId;
    }

    /**
     * Unique identifier of the connected vehicle.
     */
    public String getCidpu() {
        return cidpu;
    }

    /**
     * Calculated distance to the vehicle.
     */
    public float getDistance() {
        return distance;
    }

    /**
     * RSSI of the connection to the vehicle.
     */
    public float getRssi() {
        return rssi;
    }

    /**
     * Position of the smartphone around the vehicle.
     */
    public SpPosition getSpPosition() {
        return spPosition;
    }

    /**
     * Indicates whether the device is slow to switch between scan channels.
     */
    public boolean isDeviceChannelSwitchIsSlow() {
        return channelSwitchSlow;
    }

    /**
     * This is the only setter; every other field is fixed by the constructor unless written
     * directly.
     */
    public void setCidpu(String cidpu) {
        this.cidpu = cidpu;
    }

    /**
     * Position of the smartphone around the vehicle.
     */
    public enum SpPosition implements Parcelable {
        /**
         * Order matters. The ordinal is what gets parceled and what SpLocalizationLib uses to map
         * from IBLocDevice.SpPosition, so these constants must stay in the same order as that
         * enum, with new ones added only at the end.
         */
        INSIDE,
        AROUND_FRONT,
        AROUND_LEFT,
        AROUND_RIGHT,
        AROUND_BACK,
        OUT_OF_ZONE;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }

        public static final Creator<SpPosition> CREATOR = new Creator<SpPosition>() {
            @Override
            public SpPosition createFromParcel(Parcel in) {
                return SpPosition.fromOrdinal(in.readInt());
            }

            @Override
            public SpPosition[] newArray(int size) {
                return new SpPosition[size];
            }
        };

        /**
         * Returns null instead of throwing for an out-of-range value, e.g. -1 or 6 with the six
         * constants here, so callers can receive a null position.
         */
        public static SpPosition fromOrdinal(int val) {
            if (val >= 0 && val < SpPosition.values().length) {
                return SpPosition.values()[val];
            } else {
                return null;
            }
        }
    }
}
