package com.jallazo.inblue.sdk.vehiclemanager.pairing;

/**
 * What a vehicle answers to a pairing request: the new key's CIDPU part and PIN part, and the
 * whole key information message, to install in the TA.
 */
public class PairingPayload {
    private final byte[] cidpu;
    private final byte[] pinCode;
    private final byte[] payload;

    public PairingPayload(byte[] keyTwo, byte[] keyThree, byte[] payload) {
        this.cidpu = keyTwo;
        this.pinCode = keyThree;
        this.payload = payload;
    }

    public byte[] getCidpu() {
        return cidpu;
    }

    public byte[] getPinCode() {
        return pinCode;
    }

    public byte[] getPayload() {
        return payload;
    }
}
