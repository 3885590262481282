package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

/**
 * The virtual keys and PIN held by the TA, and the TA operations on them.
 */
public interface CredentialsManager {

    Observable<Integer> generateSidpr();

    Completable acknowledgeChallenge(byte[] challengeAck);

    Observable<PinCodeResult> setPinCode(PinCode currentPin, PinCode newPin);

    Observable<Integer> removeKey(VehicleCid cidpu);

    Observable<DerivationResult> getDerivationParameters(VehicleCid cidpu, byte mode);

    Observable<ChallengeResult> calculateChallengeResponse(VehicleCid cidpu, byte authMode, ByteEncoder challenge,
                                                           byte command, byte protocol, byte algorithm);

    Observable<SyncResponse> getSSync(VehicleCid cidpu, SyncRequest syncRequest);

    Observable<PinCodeResult> getPinCodeStatus();

    Observable<PinCodeResult> getPukCodeStatus();

    Observable<Integer> getMaxNumberOfKeys();

    Observable<PinCodeResult> presentPinCode(VehicleCid cidpu, PinCode pinCode);

    Observable<PinCodeResult> unlockPin(UnlockPinRequest unlockRequest);

    Observable<PinRequest> providePinRequest(VehicleCid cidpu, PinRequest pinRequest, byte brandId);

    Observable<Integer> installNewVehicleKey(VehicleKey vehicleKey);

    Observable<List<KeyMetaData>> getCidpus();

    Observable<List<KeyMetaData>> getCidpusAsync();

    Observable<Sidpu> getSidpu();

    byte[] getAccessId();

    String signStringForPlatformRequest(String key, String data);

    Observable<Integer> provideTaOperation(TaOperation taOperation);

    Observable<byte[]> wrapBytes(byte[] bytes);

    /** Emits when the keys in the TA may have changed. */
    Observable<Boolean> observeStateChanges();

    String getDeviceId();

    String getTeeId();

    String getTaId();

    String getServiceId();

    BootstrapStatus getBootstrapStatus();

    boolean isTaInstalled();

    void deleteTeeFiles();

    Observable<String> getTaVersion();
}
