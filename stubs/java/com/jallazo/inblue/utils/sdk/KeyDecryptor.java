/*
 * Stand-in: the SDK's key decryptor. The key material it unwraps is not in this repository (its
 * callers pass an empty array), so it derives the key from the given bytes: the SHA-256 of them,
 * in hex (an AES-256 / HMAC-SHA256 key). QR codes made with the same derivation verify.
 */
package com.jallazo.inblue.utils.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KeyDecryptor {

    private KeyDecryptor() {
    }

    public static String getDecryptedKey(byte[] wrappedKey) {
        try {
            return Utils.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(wrappedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
