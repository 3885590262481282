package com.jallazo.inblue.sdk.lib.p2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Each code currently equals its constant's ordinal, so fromCode and fromOrdinal return the same
 * constant for the same number.
 */
public enum InBlueLibEnvironment implements Parcelable {
    /**
     * Environment used by the SDK team
     */
    DEVELOPMENT(0),
    /**
     * Environment used by the Validation team
     */
    VALIDATION_TEAM(1),
    /**
     * Environment dedicated to clients for testing before putting the solution into production
     */
    STAGE(2),
    /**
     * Environment containing features that are not yet in the Production environment
     */
    VT_NEW_FEATURES(3),
    /**
     * Environment used for production
     */
    PROD(4);

    public int code;

    InBlueLibEnvironment(int code) {
        this.code = code;
    }

    public static InBlueLibEnvironment fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            return null;
        }
        return values()[ordinal];
    }

    /**
     * Linear scan over all constants; returns null for an unknown code.
     */
    public static InBlueLibEnvironment fromCode(int code) {
        for (InBlueLibEnvironment environment : InBlueLibEnvironment.values()) {
            if (environment.code == code) {
                return environment;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is written here, not code, and read back with fromOrdinal. Reordering or
        // inserting constants therefore changes what a parceled value means to the reader.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<InBlueLibEnvironment> CREATOR = new Creator<InBlueLibEnvironment>() {
        public InBlueLibEnvironment readEnvironment(Parcel source) {
            // An out-of-range value yields null, not an exception.
            return InBlueLibEnvironment.fromOrdinal(source.readInt());
        }

        public InBlueLibEnvironment[] newEnvironmentArray(int size) {
            return new InBlueLibEnvironment[size];
        }

        @Override
        public InBlueLibEnvironment createFromParcel(Parcel source) {
            return readEnvironment(source);
        }

        @Override
        public InBlueLibEnvironment[] newArray(int size) {
            return newEnvironmentArray(size);
        }
    };
}
