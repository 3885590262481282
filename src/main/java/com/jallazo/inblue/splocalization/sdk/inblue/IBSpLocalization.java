/*
 * Connects the communication library's scan events to a position engine (LocationManager), a
 * calibration store (CalibrationManager) and a motion detector, and reports results to one
 * SpPositionListener. The constructor registers comLibListener, builds the detector, the engine
 * and the calibration manager in that order, then subscribes once to the engine's device stream.
 * Scans reach the engine only for cidpus that start has put into trackedDevices and stop has not
 * yet removed. Each RssiDevice the engine emits becomes an IBLocDevice marked INSIDE or
 * OUT_OF_ZONE. Calibration outcomes go out as onCalibrationEvent, and per-cidpu settings are
 * pushed into the engine, which is then reset.
 */
package com.jallazo.inblue.splocalization.sdk.inblue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.splocalization.sdk.inblue.sensors.MotionDetector;
import com.jallazo.inblue.splocalization.sdk.inblue.calibration.CalibrationManager;
import com.jallazo.inblue.splocalization.sdk.inblue.calibration.LocationManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * InBlue implementation of the smartphone localization.
 */
public final class IBSpLocalization {
    public static final String logTag = "SpLocalization";
    public Context context;
    // Listeners
    public SpPositionListener positionListener;
    // communication library stuff
    public InBlueComLib comLib;
    /**
     * Only onScanEvent does anything here; pairing, status, data, connection and error events from
     * the communication library are ignored by the localization.
     */
    public InBlueComLibListener comLibListener = new InBlueComLibListener() {

        @Override
        public void onScanEvent(InBlueDevice device) {
            LogManager.i(logTag, "Scan: " + device.getCidpu());
            // Scans from devices that were never started are only logged, so the engine never sees
            // them; contains is a linear search over the list.
            if (trackedDevices.contains(device.getCidpu()))
                positionEngine.processDevice(device);
        }

        @Override
        public void onPairingEvent(InBlueConnection inBlueConnection, String cidpu, InBlueComLib.PairingEvent pairingEvent) {
            // Nothing to do!
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice inBlueDevice) {
            // Nothing to do!
        }

        @Override
        public void onDataReceived(InBlueConnection inBlueConnection, InBlueComLib.ApplicationId applicationId, byte[] bytes) {
            // Nothing to do!
        }

        @Override
        public void onConnectionEvent(InBlueConnection inBlueConnection) {
            // Nothing to do!
        }

        @Override
        public void onError(InBlueComLib.Error error) {
            // Nothing to do!
        }
    };

    // managers
    public CalibrationManager calibrationManager;
    public LocationManager positionEngine;
    // sensors stuff
    public MotionDetector motionDetector;
    /**
     * A plain list, so calling start twice for one cidpu stores it twice, and one stop then
     * removes only one copy, leaving the device tracked.
     */
    public ArrayList<String> trackedDevices;

    /**
     * Creates a SP Localization library instance.
     * <p>Notice that when you create a library instance, it will provide you a position and RSSI metrics of the requested
     * vehicle through its listener {@link SpPositionListener#onPosition(IBLocDevice)} until you call the
     * {@link #stop(String)} method.</p>
     *
     * @param context      Application context reference.
     * @param positionListener     Implementer of a new position callback interface.
     * @param inBlueComLib Communication library instance.
     */
    public IBSpLocalization(Context context, SpPositionListener positionListener, InBlueComLib inBlueComLib) {
        this.positionListener = positionListener;
        this.comLib = inBlueComLib;
        this.context = context;
        // The list is created before the listener is registered, so a scan arriving right after
        // registration finds it empty and never reaches positionEngine while that field is still
        // null.
        this.trackedDevices = new ArrayList<>();
        this.comLib.addListener(comLibListener);
        // The engine needs the motion detector and the calibration manager needs the engine, so
        // these three lines must stay in this order.
        motionDetector = new MotionDetector(this.context);
        positionEngine = new LocationManager(this.context, motionDetector);
        calibrationManager = new CalibrationManager(this.context, positionEngine);
        // The Disposable is only logged in onSubscribe, so nothing in this class ever cancels this
        // subscription; it lasts as long as the engine's stream does.
        positionEngine.observeDevices().subscribe(new Observer<LocationManager.RssiDevice>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(logTag, "onStartPositionObservable onSubscribe()");
            }

            @Override
            public void onNext(LocationManager.RssiDevice rssiDevice) {
                LogManager.i(logTag, "onStartPositionObservable onNext()");
                // Only two positions come from this path: a combined-slow result maps to INSIDE,
                // anything else to OUT_OF_ZONE. Accuracy and distance are always 0 here, while the
                // RSSI comes from the scanned device and the buffer size and slow flag from the
                // buffer state.
                if (rssiDevice.isCombinedSlow()) {
                    IBSpLocalization.this.positionListener.onPosition(new IBLocDevice(rssiDevice.getDevice().getCidpu(), rssiDevice.getDevice().getScanInfo().getAntennaId(), rssiDevice.getDevice().getScanInfo().getChannelId(), IBLocDevice.SpPosition.INSIDE, rssiDevice.getDevice().getRssi(), 0, 0, rssiDevice.getBufferState().getSize(), rssiDevice.getBufferState().isSlow()));
                } else {
                    IBSpLocalization.this.positionListener.onPosition(new IBLocDevice(rssiDevice.getDevice().getCidpu(), rssiDevice.getDevice().getScanInfo().getAntennaId(), rssiDevice.getDevice().getScanInfo().getChannelId(), IBLocDevice.SpPosition.OUT_OF_ZONE, rssiDevice.getDevice().getRssi(), 0, 0, rssiDevice.getBufferState().getSize(), rssiDevice.getBufferState().isSlow()));
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "onStartPositionObservable() onError(): " + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogManager.i(logTag, "onStartPositionObservable onComplete()");
            }
        });
    }

    public float getCalibrationRssi(String cidpu, ScanInfo.ChannelId channelId) {
        // Calibration is stored per cidpu and per advertising channel, so the same cidpu can have
        // different values on channels 37, 38 and 39.
        return calibrationManager.getChannelRssi(cidpu, channelId);
    }

    public void stop(String cidpu) {
        LogManager.i(logTag, "Stop the localization: " + cidpu);
        // Only stops feeding new scans to the engine; the engine, its subscription and the comLib
        // listener stay in place, so start can resume tracking later.
        trackedDevices.remove(cidpu);
    }

    public void setCalibrationRssi(String cidpu, ScanInfo.ChannelId channelId, float rssi) {
        calibrationManager.saveChannelRssi(cidpu, rssi, channelId);
    }

    public void applySettings(String cidpu, LocSettings settings) {
        // The offsets from LocSettings are handed to the engine's threshold setters; getSettings
        // reads these same thresholds back into the offset fields, so values round-trip through
        // this pair.
        positionEngine.setApproachThreshold(cidpu, settings.getApproachOffset());
        positionEngine.setLeaveThreshold(cidpu, settings.getLeaveOffset());
        positionEngine.setMinPonderator(cidpu, settings.getPonderatorMin());
        positionEngine.setMaxPonderator(cidpu, settings.getPonderatorMax());
        // The reset runs after all four setters, so the engine restarts with the complete new set
        // of values rather than a partly updated one.
        positionEngine.reset();
    }

    public void start(String cidpu, boolean isForced) {
        LogManager.i(logTag, "Start the localization: " + cidpu);
        // The forced flag is set on the shared engine, not per cidpu, so the last start call
        // decides it for every tracked device: start("a", true) followed by start("b", false)
        // leaves forced off for "a" too.
        positionEngine.setForced(isForced);
        trackedDevices.add(cidpu);
    }

    /**
     * Returns whether the smartphone is not moving anymore.
     *
     * @deprecated
     * @return Value indicating whether the device is immobile.
     */
    @Deprecated
    public boolean isImmobile() {
        return motionDetector.isImmobile();
    }

    /**
     * Removes the calibration (if exists) for the device with the provided identifier.
     *
     * @param cidpu Identifier of the calibrated device.
     */
    public void removeCalibration(String cidpu) {
        // Removes the stored value for each of the three channels separately, since calibration is
        // kept per channel.
        calibrationManager.removeChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_37);
        calibrationManager.removeChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_38);
        calibrationManager.removeChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_39);
    }

    /**
     * Performs a calibration for the device with the provided identifier.

     * @param cidpu Identifier of the device to calibrate.
     */
    public void calibrate(final String cidpu) {
        LogManager.i(logTag, "Calibrate the smartphone with: " + cidpu);
        // The device handed to the calibration manager comes from the communication library, and
        // the cidpu is passed along with it.
        InBlueDevice device = comLib.getDevice(cidpu);
        calibrationManager.calibrate(device, cidpu).subscribe(new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(logTag, "calibrateWith onSubscribe()");
            }

            @Override
            public void onNext(Boolean result) {
                LogManager.i(logTag, "calibrateWith onNext()");
                // A true result sends DONE, then a fixed INSIDE position on antenna 1 and channel
                // 37 with zero RSSI, accuracy, distance and buffer size, and finally resets the
                // engine so later estimates start fresh after calibration.
                if (result) {
                    positionListener.onCalibrationEvent(cidpu, CalibrationEvent.DONE);
                    positionListener.onPosition(new IBLocDevice(cidpu, ScanInfo.AntennaId.ANTENNA_1, ScanInfo.ChannelId.CHANNEL_37, IBLocDevice.SpPosition.INSIDE, 0, 0, 0, 0, false));
                    positionEngine.reset();
                } else {
                    // A false result means calibration ran but could not be done and is reported
                    // as NOT_POSSIBLE, unlike a stream error, which reports NOT_DONE.
                    positionListener.onCalibrationEvent(cidpu, CalibrationEvent.NOT_POSSIBLE);
                    LogManager.i(logTag, "calibrateWith onNext(): calibration not possible");
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "calibrateWith() onError(): " + e.getMessage());
                positionListener.onCalibrationEvent(cidpu, CalibrationEvent.NOT_DONE);
            }

            @Override
            public void onComplete() {
                LogManager.i(logTag, "calibrateWith onComplete()");
            }
        });
    }

    public boolean isCalibrated(String cidpu) {
        // True only if the calibration manager holds a calibration for this cidpu; no scans are
        // needed to answer.
        return calibrationManager.hasCalibration(cidpu);
    }

    public LocSettings getSettings(String cidpu) {
        // Builds a new LocSettings each call from the engine's current per-cidpu thresholds and
        // ponderators, so changing the returned object does not change the engine.
        return new LocSettings(positionEngine.getApproachThreshold(cidpu), positionEngine.getLeaveThreshold(cidpu), positionEngine.getMinPonderator(cidpu), positionEngine.getMaxPonderator(cidpu));
    }

    /**
     * Errors reported by the localization.
     */
    public enum Error implements Parcelable {
        /**
         * SpLocalizationLib converts these values by ordinal, so constants here must stay in the
         * same order as its own Error enum.
         */
        NO_ERROR;

        public static final Creator<Error> CREATOR = new Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel in) {
                // The value is read back as the ordinal written by writeToParcel; an int outside
                // the enum's range yields null instead of throwing.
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

        /**
         * Valid range is 0 to values().length - 1; here only 0 maps to NO_ERROR, and any other
         * value, negative included, returns null.
         */
        public static Error fromOrdinal(int val) {
            if (val >= 0 && val < Error.values().length) {
                return Error.values()[val];
            } else {
                return null;
            }
        }

    }

    /**
     * Indicates whether the calibration has been successful or not.
     */
    public enum CalibrationEvent implements Parcelable {
        /**
         * Mapped to SpLocalizationLib's CalibrationEvent by ordinal, so DONE, NOT_DONE and
         * NOT_POSSIBLE must keep this order in both enums.
         */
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

        /**
         * With three constants, 0 gives DONE, 1 NOT_DONE, 2 NOT_POSSIBLE, and 3 or any negative
         * value gives null.
         */
        public static CalibrationEvent fromOrdinal(int val) {
            if (val >= 0 && val < CalibrationEvent.values().length) {
                return CalibrationEvent.values()[val];
            } else {
                return null;
            }
        }
    }

    /**
     * A single scan sample of a device.
     */
    public static class ScanSample {
        public String deviceId;
        public ScanInfo.AntennaId antennaId;
        public ScanInfo.ChannelId channelId;
        public float rssi;

        public ScanSample(String deviceId, ScanInfo.AntennaId antennaId, ScanInfo.ChannelId channelId, float rssi) {
            this.deviceId = deviceId;
            this.antennaId = antennaId;
            this.channelId = channelId;
            this.rssi = rssi;
        }
    }
}
