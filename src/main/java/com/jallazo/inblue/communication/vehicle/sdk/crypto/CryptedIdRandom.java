/*
 * Holds the challenge bytes of a CryptedID. Only 8 or 9 bytes are accepted; any other length
 * throws IllegalArgumentException. The array is copied on construction and again in getRandom.
 */
package com.jallazo.inblue.communication.vehicle.sdk.crypto;

import java.util.Arrays;

public class CryptedIdRandom {
    public final static int SHORT_LENGTH = 8;
    public final static int LONG_LENGTH = 9;
    public final byte[] random;

    public CryptedIdRandom(byte[] random) {
        if ((random.length == CryptedIdRandom.LONG_LENGTH) || (random.length == CryptedIdRandom.SHORT_LENGTH)) {
            this.random = Arrays.copyOf(random, random.length);
        } else {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }
    }

    public byte[] getRandom() {
        return Arrays.copyOf(random, random.length);
    }
}
