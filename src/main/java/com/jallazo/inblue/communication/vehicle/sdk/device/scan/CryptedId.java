package com.jallazo.inblue.communication.vehicle.sdk.device.scan;

/**
 * The crypted identity a dongle advertises: a random and the response its key gives to it.
 */
public final class CryptedId {
    private final byte[] random;
    private final byte[] response;

    public CryptedId(byte[] random, byte[] response) {
        this.random = random;
        this.response = response;
    }

    public byte[] getRandom() {
        return random.clone();
    }

    public byte[] getResponse() {
        return response.clone();
    }
}
