package com.jallazo.inblue.sdk.session;

import com.jallazo.inblue.keyring.gto.sdk.KeyRing;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.SdkState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManager;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.handler.RequestMessage;
import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;
import com.jallazo.inblue.sdk.virtualkeymanager.PinCode;
import com.jallazo.inblue.sdk.virtualkeymanager.PinCodeResult;
import com.jallazo.inblue.sdk.virtualkeymanager.UnlockPinRequest;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleCid;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.nio.charset.StandardCharsets;

/**
 * The user's PIN in the TA: it decides between PIN_CODE_NOT_SET, READY and the blocked states,
 * sets the PIN, presents it for a vehicle, unblocks it with the PUK, and confirms the vehicles'
 * PIN requests with the TA.
 */
public class SessionManager {
    public static final String TAG = "InBlue.SessionManager";

    private final CredentialsManager credentials;
    private final PublishSubject<InBlueLibError> errors = PublishSubject.create();
    private final PublishSubject<SdkState> states = PublishSubject.create();

    public SessionManager(VehicleManager vehicleManager, CredentialsManager credentials, RequestMessage pinRequests) {
        this.credentials = credentials;
        pinRequests.getPinRequests().subscribe(request -> credentials.providePinRequest(
                VehicleCid.of(request.getDevice().getCidpu()), request, request.getDevice().getScanInfo().getVersion())
                .subscribe(confirmed -> LogManager.i(TAG, "PIN request confirmed"),
                        e -> LogManager.e(TAG, "PIN request: " + e.getMessage())));
    }

    public Observable<InBlueLibError> getErrors() {
        return errors;
    }

    public Observable<SdkState> getSdkState() {
        return states;
    }

    /** Asks the TA about the PIN and publishes the state that follows. */
    public void requestPinCode() {
        credentials.getPinCodeStatus().subscribe(this::onPinStatus, this::onFailure);
    }

    /** Sets the PIN (the current one when a PIN is already set, then the new one). */
    public void setTeeValue(String currentPin, String newPin) {
        credentials.setPinCode(pin(currentPin), pin(newPin)).subscribe(this::onPinStatus, this::onFailure);
    }

    /** Presents the PIN for a vehicle's key. */
    public void setPinCode(VehicleView vehicle, String pin) {
        credentials.presentPinCode(VehicleCid.of(vehicle.getCidpu()), pin(pin)).subscribe(this::onPinStatus, this::onFailure);
    }

    /** Unblocks the PIN with the PUK. */
    public void setSpCode(String puk) {
        credentials.unlockPin(new UnlockPinRequest(puk.getBytes(StandardCharsets.UTF_8))).subscribe(result -> {
            if (result.getError() == KeyRing.PinCodeError.NO_ERRROR.ordinal()) {
                requestPinCode();
            } else {
                errors.onNext(InBlueLibError.INVALID_CREDENTIALS);
                if (result.getError() == KeyRing.PinCodeError.PIN_BLOCKED.ordinal()) {
                    states.onNext(SdkState.PUK_CODE_BLOCKED);
                }
            }
        }, this::onFailure);
    }

    /** Attempts left for the PUK. */
    public int getSessionCount() {
        return credentials.getPukCodeStatus().blockingFirst().getRemainingAttempts();
    }

    /** Attempts left for the PIN. */
    public int getSessionFlags() {
        return credentials.getPinCodeStatus().blockingFirst().getRemainingAttempts();
    }

    private void onPinStatus(PinCodeResult result) {
        switch (KeyRing.PinCodeError.values()[result.getError()]) {
            case NO_ERRROR:
                states.onNext(SdkState.READY);
                break;
            case PIN_NOT_SET:
                states.onNext(SdkState.PIN_CODE_NOT_SET);
                break;
            case PIN_BLOCKED:
                errors.onNext(InBlueLibError.PIN_CODE_EXCEEDED);
                states.onNext(SdkState.PIN_CODE_BLOCKED);
                break;
            default:
                errors.onNext(InBlueLibError.INVALID_CREDENTIALS);
                break;
        }
    }

    private void onFailure(Throwable e) {
        LogManager.e(TAG, "PIN operation failed: " + e.getMessage());
        errors.onNext(InBlueLibError.OTHER_ERROR);
    }

    private static PinCode pin(String code) {
        return new PinCode(code);
    }
}
