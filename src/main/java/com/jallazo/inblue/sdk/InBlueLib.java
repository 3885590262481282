package com.jallazo.inblue.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.SdkState;
import com.jallazo.inblue.sdk.lib.p2.InBlueClient;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingStatus;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.List;

/**
 * The SDK's entry point: init(...) starts and binds InBlueService, which deploys the TA, keeps the
 * virtual keys and talks to the vehicles. Events reach the {@link InBlueLibListener} on the main
 * thread.
 */
public class InBlueLib extends InBlueClient {

    public enum KeyStatus {
        LOADING,
        START_LOADING,
        FINISH_LOADING,
        START_INSTALLATION_KEYS,
        FINISH_INSTALLATION_KEYS
    }

    /** The SDK state: NOT_INITIALIZED, then the service's states (same names as SdkState). */
    public enum State {
        NOT_INITIALIZED,
        TA_NOT_DEPLOYED,
        TA_READY_FOR_INSTALLATION,
        TA_INSTALLING,
        TA_UPDATING,
        TA_FINALIZING,
        TA_PERSONALIZING,
        PIN_CODE_NOT_SET,
        READY,
        TA_UNINSTALLING,
        INITIALIZING,
        PIN_CODE_BLOCKED,
        PUK_CODE_BLOCKED
    }

    /** The errors of InBlueLibError (same names), and BLE_CONNECTION_ERROR. */
    public enum Error {
        NO_ERROR,
        INVALID_CREDENTIALS,
        OS_CONNECTION_ERROR,
        RECEIVED_PACKET_WITH_WRONG_FORMAT,
        CONNECTION_INTERRUPTED_BLE,
        TIMEOUT_OCCURRED,
        NB_COMMAND_MAX_REACHED,
        REBOOT_NEEDED,
        SCANNING_FAILED,
        RIGHTS_REFUSED,
        KEY_IS_EXPIRED,
        KEY_NOT_YET_ACTIVE,
        PIN_CODE_EXCEEDED,
        SYNC_ALREADY_ONGOING,
        INSYNC_NOT_RECEIVED,
        DIAGNOSTIC_DATA_NOT_RECEIVED,
        CHECK_FOR_REMOTE_DIAGNOSTIC,
        PAIRING_FAILED,
        INCORRECT_DATA_FORMAT_FOR_PAIRING,
        TA_DEPLOYMENT,
        TA_PERSONALIZATION,
        TA_UPDATE_FAILED,
        TA_UNINSTALLATION_FAILED,
        OTHER_ERROR,
        BLE_CONNECTION_ERROR
    }

    private final InBlueLibListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile State currentState = State.NOT_INITIALIZED;

    public InBlueLib(InBlueLibListener listener) {
        this.listener = listener;
    }

    /** Which levels reach the log. */
    public void setLogConfiguration(boolean error, boolean warn, boolean debug, boolean info, boolean verbose) {
        LogManager.setLogConfiguration(error, warn, debug, info, verbose);
    }

    /** Unbinds the service. */
    public void finish(Context context) {
        unbindService();
        currentState = State.NOT_INITIALIZED;
    }

    public State getCurrentState() {
        return currentState;
    }

    public String getVersion() {
        return call(() -> mService.getSdkVersion());
    }

    public String getTaVersion() {
        return call(() -> mService.getTaVersion());
    }

    public List<? extends Vehicle> getVehicles() {
        List<VehicleView> vehicles = call(() -> mService.getVehicleViews());
        return vehicles == null ? Collections.<VehicleView>emptyList() : vehicles;
    }

    public boolean isScanning() {
        return Boolean.TRUE.equals(call(() -> mService.isScanning()));
    }

    public void startScan() {
        call(() -> {
            mService.startScanning();
            return null;
        });
    }

    public void stopScan() {
        call(() -> {
            mService.suspendScanning();
            return null;
        });
    }

    /** Locks the vehicle (one of getVehicles()); the result reaches onError (NO_ERROR or the error). */
    public void lock(final Vehicle vehicle) {
        call(() -> {
            mService.lockVehicle((VehicleView) vehicle);
            return null;
        });
    }

    /** Unlocks the vehicle (one of getVehicles()); the result reaches onError (NO_ERROR or the error). */
    public void unlock(final Vehicle vehicle) {
        call(() -> {
            mService.unlockVehicle((VehicleView) vehicle);
            return null;
        });
    }

    /** Fetches the TA operations the platform holds (new or changed keys) and reloads the keys. */
    public void refreshVirtualKeys() {
        forceVehicleSynchronization();
    }

    /** Runs a service request, as InBlueClient does: not initialized throws, a failure is logged. */
    private <T> T call(Callable<T> request) {
        if (mService == null) {
            throw getNotInitializeException();
        }
        try {
            return request.call();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    // ServiceCallback: the service's events, handed to the listener on the main thread

    @Override
    public void onError(final InBlueLibError error) {
        mainHandler.post(() -> listener.onError(Error.valueOf(error.name())));
    }

    @Override
    public void onStateChanged(SdkState state) {
        final State newState = State.valueOf(state.name());
        currentState = newState;
        mainHandler.post(() -> listener.onStateHasChanged(newState));
    }

    @Override
    public void onKeyStatus(final KeyStatus keyStatus) {
        mainHandler.post(() -> listener.onKeyLoading(keyStatus));
    }

    @Override
    public void onVehicles(final List<VehicleView> vehicles) {
        mainHandler.post(() -> listener.onUpdate(vehicles));
    }

    @Override
    public void onIdle() {
        mainHandler.post(listener::onInitSuccess);
    }

    @Override
    public void onPinCodeRequested(final VehicleView vehicle) {
        mainHandler.post(() -> listener.onPinCodeRequested(vehicle));
    }

    @Override
    public void onPairingStatus(PairingStatus pairingStatus) {
        LogManager.i(TAG, "pairing status: " + pairingStatus);
    }
}
