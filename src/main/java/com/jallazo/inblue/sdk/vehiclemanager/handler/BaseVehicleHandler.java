package com.jallazo.inblue.sdk.vehiclemanager.handler;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceResult;
import com.jallazo.inblue.sdk.vehiclemanager.access.Command;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingPayload;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKey;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * This abstract class define a generic vehicle handler
 */
public abstract class BaseVehicleHandler {
    /**
     * Delay in milliseconds that every timeout in these handlers uses; the callback runs on the
     * main thread.
     */
    public static final int TIMEOUT_MILLIS = 750;

    /** Name used for the log in order to identify the class */
    public final String logTag = "InBlue." + getClass().getSimpleName();
    /** The name VehicleSessionHandler logs under. */
    protected final String tag = logTag;

    /** Pending connection */
    public InBlueConnection connection;

    /** Handler used for timeout */
    public Handler handler = new Handler(Looper.getMainLooper());

    /** Error subject */
    public final PublishSubject<DeviceResult<InBlueLibError>> errorSubject = PublishSubject.create();

    /** Data subject */
    public final PublishSubject<DeviceResult<byte[]>> dataSubject = PublishSubject.create();

    /** Output data subject */
    public final PublishSubject<DeviceResult<byte[]>> outputDataSubject = PublishSubject.create();

    /** Insync data subject */
    public PublishSubject<DeviceResult<InsyncData>> insyncSubject = PublishSubject.create();

    /** Diagnostic data subject */
    public PublishSubject<DeviceResult<DiagnosticData>> diagnosticSubject = PublishSubject.create();

    /** Insync packets subject */
    public final PublishSubject<DeviceResult<ArrayList<byte[]>>> packetListSubject = PublishSubject.create();

    /** TrxInfo subject */
    public final PublishSubject<DeviceResult<TrxInfo>> trxInfoSubject = PublishSubject.create();

    /** State subject */
    public final PublishSubject<PairingPayload> stateSubject = PublishSubject.create();

    /**
     * This method handles the expired timeout
     */
    public abstract void onTimeout();

    /**
     * This method resets the current state of the handler
     */
    public abstract void resetState();

    /**
     * This method resets the handler
     */
    public void reset() {
        // The timeout is cancelled before the state is reset, so a pending callback cannot fire
        // afterwards and report a timeout for a handler that was already reset.
        stopTimeout();
        resetState();
    }

    /**
     * This method starts a timeout
     */
    public void startTimeout(int timeout) {
        // Calling this twice without stopTimeout leaves both callbacks pending, and onTimeout then
        // runs once for each; restartTimeout avoids that.
        LogManager.i(logTag, "Starting Timeout: " + Integer.toString(timeout));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        // The handler is bound to the main looper, so onTimeout runs on the main thread whichever
        // thread started the timeout.
        handler.postDelayed(runnable, timeout);
    }

    /**
     * This method restarts a timeout
     */
    public void restartTimeout(int timeout) {
        // Clears any pending timeout first, so at most one timeout from this call is pending.
        stopTimeout();
        startTimeout(timeout);
    }

    /**
     * This method stops a timeout
     */
    public void stopTimeout() {
        LogManager.i(logTag, "Stopping Timeout");
        // A null token removes every callback and message posted through this handler instance,
        // not just the last timeout; other handler instances are not affected.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * This method notifies the handler that device has been connected or disconnected
     *
     * @param vehicle
     */
    public abstract void onConnectionChanged(InBlueConnection vehicle);

    /**
     * This method set connection handled by the handler
     * @param connection
     */
    public void setConnection(InBlueConnection connection) {
        // Every publish method except publishState drops its value while this is null, and it tags
        // each result with this connection.
        this.connection = connection;
    }

    /**
     * This method process a incoming message
     * @param connection - Associated connection
     * @param applicationId - Application Id
     * @param insyncMessage - Got insync message
     * @param data - Got data
     * @return data to forward to vehicle
     */
    public abstract byte[] processMessage(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, Command insyncMessage, byte[] data);

    /**
     * This method process an incoming pairing message
     * @param connection - Associated connection
     * @param applicationId - Application Id
     * @param pairingEvent - Pairing Event
     * @param keyDetails  - Key details
     * @return data to forward to vehicle
     */
    public abstract byte [] processPairing(InBlueConnection connection, String applicationId, InBlueComLib.PairingEvent pairingEvent,
                                               VirtualKey keyDetails);

    /**
     * This method derives key from parameter
     *
     * @param virtualKey - Virtual Key details
     */
    public abstract byte[][] deriveKeys(VirtualKey virtualKey);

    /**
     * @return the error observable
     */
    public Observable<DeviceResult<InBlueLibError>> observeErrors() {
        // PublishSubject does not replay, so a subscriber only receives values emitted after it
        // subscribes; the same holds for every observe method below.
        return errorSubject;
    }

    /**
     * @return the data observable
     */
    public Observable<DeviceResult<byte[]>> observeResponses() {
        return dataSubject;
    }

    /**
     * @return the data observable that needs to be sent out
     */
    public Observable<DeviceResult<byte[]>> observeMessages() {
        return outputDataSubject;
    }

    /**
     * @return the insync data observable
     */
    public Observable<DeviceResult<InsyncData>> observeInsyncData() {
        return insyncSubject;
    }

    /**
     * @return the diagnostic data observable
     */
    public Observable<DeviceResult<DiagnosticData>> observeDiagnosticData() {
        return diagnosticSubject;
    }

    /**
     * @return the insync packets observable
     */
    public Observable<DeviceResult<ArrayList<byte[]>>> observePairedList() {
        return packetListSubject;
    }

    /**
     * @return the trxInfo observable
     */
    public Observable<DeviceResult<TrxInfo>> observeTrxInfo() {
        return trxInfoSubject;
    }

    /**
     * @return the state observable
     */
    public Observable<PairingPayload> observePairingPayloads() {
        return stateSubject;
    }

    /**
     * This method is pushing data to the associated external service
     *
     * @param data - data to send
     */
    public void publishData(byte[] data) {
        // While no connection is set, the data is dropped without any error.
        if (connection != null) {
            DeviceResult<byte[]> result = new DeviceResult<>(connection, data);
            dataSubject.onNext(result);
        }
    }

    /**
     * This method is pushing data to the associated external service
     *
     * @param data - data to send
     */
    public void publishOutput(byte[] data) {
        if (connection != null) {
            DeviceResult<byte[]> result = new DeviceResult<>(connection, data);
            outputDataSubject.onNext(result);
        }
    }

    /**
     * This method is pushing insync data to the associated external service
     *
     * @param data - data to send
     */
    public void publishInsyncData(InsyncData data) {
        if (connection != null) {
            DeviceResult<InsyncData> result = new DeviceResult<>(connection, data);
            insyncSubject.onNext(result);
        }
    }

    /**
     * This method is pushing diagnostic data to the associated external service
     *
     * @param data - data to send
     */
    public void publishDiagnosticData(DiagnosticData data) {
        if (connection != null) {
            DeviceResult<DiagnosticData> result = new DeviceResult<>(connection, data);
            diagnosticSubject.onNext(result);
        }
    }

    /**
     * This method is pushing insync messages to the associated external service
     *
     * @param packets - insync packets to send
     */
    public void publishPackets(ArrayList<byte[]> packets) {
        if (connection != null) {
            DeviceResult<ArrayList<byte[]>> result = new DeviceResult<>(connection, packets);
            packetListSubject.onNext(result);
        }
    }

    /**
     * This method is pushing information to the associated external service
     *
     * @param trxInfo - trxInfo to send
     */
    public void publishTrxInfo(TrxInfo trxInfo) {
        if (connection != null) {
            DeviceResult<TrxInfo> result = new DeviceResult<>(connection, trxInfo);
            trxInfoSubject.onNext(result);
        }
    }

    /**
     * This method is pushing information to the associated external service
     *
     * @param error - error to send
     */
    public void publishError(InBlueLibError error) {
        if (connection != null) {
            DeviceResult<InBlueLibError> result = new DeviceResult<>(connection, error);
            errorSubject.onNext(result);
        }
    }

    /**
     * This method is pushing information to the associated external service
     *
     * @param state - pairing payload
     */
    public void publishState(PairingPayload state) {
        // Unlike the other publish methods, this one does not need a connection and always emits.
        stateSubject.onNext(state);
    }
}
