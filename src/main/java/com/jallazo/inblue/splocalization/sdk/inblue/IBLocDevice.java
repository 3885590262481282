package com.jallazo.inblue.splocalization.sdk.inblue;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

/**
 * Information about the smartphone position around a vehicle.
 */
public class IBLocDevice {
    /**
     * Engine-side twin of LocDevice, with the same fields in the same constructor order.
     * SpLocalizationLib converts each instance field by field. Fields are public and mutable.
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


    public IBLocDevice(String cidpu, ScanInfo.AntennaId antennaId, ScanInfo.ChannelId channelId, SpPosition spPosition, float rssi, int accuracy,
                       float distance, int bufferSize, boolean channelSwitchSlow) {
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
     * Unique identifier of the connected vehicle.
     */
    public String getCidpu() {
        return cidpu;
    }

    /**
     * Setters exist only for rssi and cidpu; the other fields are set through the constructor or
     * by direct field access.
     */
    public void setRssi(float rssi) {
        this.rssi = rssi;
    }

    public void setCidpu(String cidpu) {
        this.cidpu = cidpu;
    }

    /**
     * Position of the smartphone around the vehicle.
     */
    public SpPosition getSpPosition() {
        return spPosition;
    }

    /**
     * RSSI of the connection to the vehicle.
     */
    public float getRssi() {
        return rssi;
    }

    /**
     * Get the accuracy of the localization.
     */
    public int getAccuracy() {
        return accuracy;
    }

    /**
     * Calculated distance to the vehicle.
     */
    public float getDistance() {
        return distance;
    }

    /**
     * The ID number of the channel that the smartphone used to connect to the vehicle.
     */
    public ScanInfo.ChannelId getChannelId() {
        return channelId;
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
     * Indicates whether the device is slow to switch between scan channels.
     */
    public boolean isChannelSwitchSlow() {
        return channelSwitchSlow;
    }

    /**
     * Position of the smartphone around the vehicle.
     */
    public enum SpPosition implements Parcelable {
        /**
         * Same constants in the same order as LocDevice.SpPosition. The public library maps
         * between the two by ordinal, so a change here needs the same change there. The code in
         * IBSpLocalization produces only INSIDE and OUT_OF_ZONE.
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
         * Returns null for values outside 0 to 5 instead of throwing.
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
