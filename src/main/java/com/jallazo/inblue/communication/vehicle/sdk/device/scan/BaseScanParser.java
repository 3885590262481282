package com.jallazo.inblue.communication.vehicle.sdk.device.scan;

import java.util.Arrays;

/**
 * Advertising data layout: byte 0 is the protocol version, byte 4 the mode, and the crypted id
 * follows the mode byte: the random, then the response.
 */
public class BaseScanParser {

    public static final int CRYPTED_ID_START = 5;

    public static byte getProtocolVersion(byte[] data) {
        return data[0];
    }

    /** cryptedIdLength bytes from CRYPTED_ID_START, of which the first randomLength are the random. */
    public static CryptedId getCryptedId(byte[] data, int cryptedIdLength, int randomLength) {
        if (data.length < CRYPTED_ID_START + cryptedIdLength) {
            throw new IllegalArgumentException("Advertising data too short for the crypted id");
        }
        return new CryptedId(Arrays.copyOfRange(data, CRYPTED_ID_START, CRYPTED_ID_START + randomLength),
                Arrays.copyOfRange(data, CRYPTED_ID_START + randomLength, CRYPTED_ID_START + cryptedIdLength));
    }
}
