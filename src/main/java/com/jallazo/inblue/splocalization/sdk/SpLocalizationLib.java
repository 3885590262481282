package com.jallazo.inblue.splocalization.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.IBLocDevice;
import com.jallazo.inblue.splocalization.sdk.inblue.IBSpLocalization;
import com.jallazo.inblue.splocalization.sdk.inblue.SpPositionListener;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * This library is the entry point of the SP Localization SDK. This is the main interface to use the library.
 */
public final class SpLocalizationLib {
    /**
     * Only the major and minor parts are compared with InBlueComLib.getVersion() in the
     * constructor; the patch part may differ.
     */
    public static final String INTEGRATION_VERSION = "1.3.4";
    /**
     * Reported by getVersion(). It is separate from INTEGRATION_VERSION, which ties this library
     * to the communication library.
     */
    private static final String SDK_VERSION = "2.1.7";
    public static final String logTag = "SpLocalization.Lib";
    // Listeners
    public SpLocalizationLibListener listener;
    /**
     * Converts each engine callback into the public types. Enums are mapped by ordinal, so each
     * public enum must list its constants in the same order as the IBSpLocalization or IBLocDevice
     * enum it mirrors; an ordinal past the end maps to null.
     */
    public SpPositionListener ibListener = new SpPositionListener() {
        @Override
        public void onPosition(IBLocDevice ibLocDevice) {
            // Every field is copied as is; only the position goes through the ordinal mapping.
            listener.onNewPosition(new LocDevice(ibLocDevice.getCidpu(), ibLocDevice.getAntennaId(), ibLocDevice.getChannelId(),
                    LocDevice.SpPosition.fromOrdinal(ibLocDevice.getSpPosition().ordinal()), ibLocDevice.getRssi(), ibLocDevice.getAccuracy(),
                    ibLocDevice.getDistance(), ibLocDevice.getBufferSize(), ibLocDevice.isChannelSwitchSlow()));
        }

        @Override
        public void onError(IBSpLocalization.Error error) {
            listener.onError(Error.fromOrdinal(error.ordinal()));
        }

        @Override
        public void onCalibrationEvent(String cidpu, IBSpLocalization.CalibrationEvent event) {
            listener.onCalibrationEvent(cidpu, SpLocalizationLib.CalibrationEvent.fromOrdinal(event.ordinal()));
        }
    };
    /**
     * Chosen once in the constructor. Only INBLUE creates ibLocalization; with any other type it
     * stays null, so every use below sits behind the INBLUE check and falls back to a fixed
     * result.
     */
    public AlgorithmType algorithmType;
    public IBSpLocalization ibLocalization;

    /**
     * Creates a SP Localization library instance.
     * <p>Notice that when you create a library instance, it will provide you a position and RSSI metrics of the requested
     * vehicle through its listener {@link SpLocalizationLibListener#onNewPosition(LocDevice)} until you call the
     * {@link #stop(String)} method.</p>
     *
     * @param context       Application context reference.
     * @param listener      Implementer of a new position callback interface.
     * @param inBlueComLib  Communication library instance.
     * @param algorithmType Localization algorithm to use.
     */
    public SpLocalizationLib(Context context, SpLocalizationLibListener listener, InBlueComLib inBlueComLib, SpLocalizationLib.AlgorithmType algorithmType) {
        // split takes a regular expression, hence the escaped dot. Example: "1.3.9" passes against
        // "1.3.4", while "1.4.0" throws before any field is set.
        String[] comVersion = InBlueComLib.getVersion().split("\\.");
        String[] sdkVersion = INTEGRATION_VERSION.split("\\.");
        if (!(comVersion[0].equals(sdkVersion[0]) && comVersion[1].equals(sdkVersion[1]))) {
            throw new RuntimeException("INTEGRATION ISSUE: InBlueComLib version not compatible: " + InBlueComLib.getVersion() + " != " + INTEGRATION_VERSION);
        }
        this.listener = listener;
        // algorithmType must not be null, because the equals call on the next line dereferences
        // it.
        this.algorithmType = algorithmType;
        // MULTI_BEACONS builds no engine, so the instance only returns defaults.
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            this.ibLocalization = new IBSpLocalization(context, ibListener, inBlueComLib);
        }
    }

    /**
     * Performs a calibration for the device with the provided identifier.
     *
     * @param cidpu Identifier of the device to calibrate.
     */
    public void calibrateWith(String cidpu) {
        LogManager.i(logTag, "Calibrate the smartphone with: " + cidpu);
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            ibLocalization.calibrate(cidpu);
        }
    }

    /**
     * Returns the calibration RSSI value stored for the device on the given channel.
     *
     * @param cidpu     Identifier of the calibrated device.
     * @param channelId Used connection channel ID.
     * @return Calibration RSSI value, or 0 if the algorithm is not INBLUE.
     */
    public float getCalibrationRssi(String cidpu, ScanInfo.ChannelId channelId) {
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            return ibLocalization.getCalibrationRssi(cidpu, channelId);
        } else {
            return 0;
        }
    }

    /**
     * Returns algorithm settings for the device with the provided identifier.
     *
     * @param cidpu Identifier of the device to configure.
     */
    public LocSettings getSettings(String cidpu) {
        // Reads the engine's per-device values into a fresh LocSettings. Changing the returned
        // object has no effect until it is passed to setSettings.
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            LocSettings settingsValues = ibLocalization.getSettings(cidpu);
            return new LocSettings(settingsValues.getApproachOffset(), settingsValues.getLeaveOffset(), settingsValues.getPonderatorMin(), settingsValues.getPonderatorMax());
        } else {
            return new LocSettings();
        }
    }

    /**
     * Returns the version of this library
     *
     * @return SP Localization library version.
     */
    public String getVersion() {
        LogManager.i(logTag, "getVersion: " + SDK_VERSION);
        return SDK_VERSION;
    }

    /**
     * Returns the status of the device calibration.
     *
     * @param cidpu Identifier of the calibrated device.
     * @return Value indicating whether the device have already been calibrated or not.
     */
    public boolean isCalibrated(String cidpu) {
        LogManager.i(logTag, "Check if " + cidpu + " is calibrated.");
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            return ibLocalization.isCalibrated(cidpu);
        } else {
            // Without the INBLUE engine, no device is ever reported as calibrated.
            return false;
        }
    }

    /**
     * Returns whether the smartphone is not moving anymore.
     *
     * @deprecated
     * @return Value indicating whether the device is immobile; true if the algorithm is not INBLUE.
     */
    @Deprecated
    public boolean isImmobile() {
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            return ibLocalization.isImmobile();
        } else {
            return true;
        }
    }

    /**
     * Removes the calibration (if exists) for the device with the provided identifier.
     *
     * @param cidpu Identifier of the calibrated device.
     */
    public void removeCalibration(String cidpu) {
        LogManager.i(logTag, "Stop the localization: " + cidpu);
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            ibLocalization.removeCalibration(cidpu);
        }
    }

    /**
     * Convenience method to explicitly provide an RSSI value for the device. This value will be used to describe the minimum smartphone proximity to the
     * vehicle. The value is considered as an average RSSI signal to the vehicle.
     *
     * @param cidpu     Identifier of the device to calibrate.
     * @param channelId Used connection channel ID.
     * @param rssi      Average RSSI signal to the vehicle.
     */
    public void setCalibrationRssi(String cidpu, ScanInfo.ChannelId channelId, float rssi) {
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            ibLocalization.setCalibrationRssi(cidpu, channelId, rssi);
        }
    }

    /**
     * Apply new settings values to tweak the performance of the algorithm for the device with the provided identifier.
     *
     * @param cidpu    Identifier of the device to configure.
     * @param settings Settings to apply.
     */
    public void setSettings(String cidpu, LocSettings settings) {
        // The engine resets after taking the new values; see IBSpLocalization.applySettings.
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            LocSettings settingsValues = new LocSettings(settings.getApproachOffset(), settings.getLeaveOffset(), settings.getPonderatorMin(), settings.getPonderatorMax());
            ibLocalization.applySettings(cidpu, settingsValues);
        }
    }

    /**
     * Initializes the localization process for the device with the provided identifier.
     * This method is equivalent to <i>start(cidpu, false)</i>. The implementation of this library
     * will provide position information until the {@link #stop(String)} method is called.
     *
     * @param cidpu Identifier of the device to localize.
     */
    public void start(String cidpu) {
        start(cidpu, false);
    }

    /**
     * Initializes the localization process for the device with the provided identifier. The implementation of this library
     * will provide position information until the {@link #stop(String)} method is called.
     *
     * @param cidpu    Identifier of the device to localize.
     * @param isForced Whether the "forced" localization is used.
     */
    public void start(String cidpu, boolean isForced) {
        LogManager.i(logTag, "Start the localization: " + cidpu);
        // Positions then arrive through listener.onNewPosition. For other algorithm types nothing
        // is started.
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            ibLocalization.start(cidpu, isForced);
        }
    }

    /**
     * Stops the localization process for the device with the provided identifier.
     *
     * @param cidpu Identifier of the device to unsubscribe.
     */
    public void stop(String cidpu) {
        LogManager.i(logTag, "Stop the localization: " + cidpu);
        if (this.algorithmType.equals(AlgorithmType.INBLUE)) {
            ibLocalization.stop(cidpu);
        }
    }

    /**
     * Mirrors IBSpLocalization.Error by ordinal. Both have one constant, so any other ordinal
     * reaching fromOrdinal gives null.
     */
    public enum Error implements Parcelable {
        NO_ERROR;

        public static final Creator<Error> CREATOR = new Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel in) {
                return Error.fromOrdinal(in.readInt());
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }

        public static Error fromOrdinal(int val) {
            if (val >= 0 && val < Error.values().length) {
                return Error.values()[val];
            } else {
                return null;
            }
        }
    }

    /**
     * Mirrors IBSpLocalization.CalibrationEvent by ordinal. Keep DONE, NOT_DONE and NOT_POSSIBLE
     * in the same order in both.
     */
    public enum CalibrationEvent implements Parcelable {
        DONE,
        NOT_DONE,
        NOT_POSSIBLE;

        public static final Creator<CalibrationEvent> CREATOR = new Creator<CalibrationEvent>() {
            @Override
            public CalibrationEvent createFromParcel(Parcel in) {
                return CalibrationEvent.fromOrdinal(in.readInt());
            }

            @Override
            public CalibrationEvent[] newArray(int size) {
                return new CalibrationEvent[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }

        public static CalibrationEvent fromOrdinal(int val) {
            if (val >= 0 && val < CalibrationEvent.values().length) {
                return CalibrationEvent.values()[val];
            } else {
                return null;
            }
        }
    }

    /**
     * Parceled by ordinal, so reordering INBLUE and MULTI_BEACONS changes what earlier parcels
     * read back as.
     */
    public enum AlgorithmType implements Parcelable {
        INBLUE,
        MULTI_BEACONS;

        public static final Creator<AlgorithmType> CREATOR = new Creator<AlgorithmType>() {
            @Override
            public AlgorithmType createFromParcel(Parcel in) {
                return AlgorithmType.fromOrdinal(in.readInt());
            }

            @Override
            public AlgorithmType[] newArray(int size) {
                return new AlgorithmType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }

        /**
         * Returns null for out-of-range values, and the library constructor cannot take a null
         * type.
         */
        public static AlgorithmType fromOrdinal(int val) {
            if (val >= 0 && val < AlgorithmType.values().length) {
                return AlgorithmType.values()[val];
            } else {
                return null;
            }
        }

    }
}
