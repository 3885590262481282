package com.welrotec.keypadManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing for the user binding data.
 */
public final class Helper {

    private Helper() {
    }

    /** SHA-256 of data, or an empty array when it cannot be computed. */
    public static byte[] getHash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            return new byte[0];
        }
    }
}
