package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.SdkState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingStatus;

import java.util.List;

/**
 * What {@link InBlueService} tells the clients bound to it.
 */
public interface ServiceCallback {
    void onError(InBlueLibError error);

    void onStateChanged(SdkState state);

    void onKeyStatus(InBlueLib.KeyStatus keyStatus);

    void onVehicles(List<VehicleView> vehicles);

    /** The service has started and is ready for requests. */
    void onIdle();

    void onPinCodeRequested(VehicleView vehicle);

    void onPairingStatus(PairingStatus pairingStatus);
}
