package com.jallazo.inblue.sdk.vehiclemanager.pairing;

public enum PairingStatus {
    PAIRING_IN_PROGRESS,
    PAIRING_SUCCESS,
    UNPAIRED
}
