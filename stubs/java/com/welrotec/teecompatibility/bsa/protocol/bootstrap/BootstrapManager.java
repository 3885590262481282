/*
 * Stand-in: the SoftTEE side of the bootstrap request. The native TEE makes a fresh request
 * parameter and signs it with its device key; here the device key is SHA-256 of the TEE id and
 * the signature HMAC-SHA256 (the bootstrap server stand-in checks it the same way).
 */
package com.welrotec.teecompatibility.bsa.protocol.bootstrap;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BootstrapManager {

    private static final BootstrapManager INSTANCE = new BootstrapManager();

    public static BootstrapManager getInstance() {
        return INSTANCE;
    }

    /** HMAC-SHA256 of data under the device key of teeId. */
    public static byte[] sign(byte[] teeId, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(teeId), "HmacSHA256"));
        return mac.doFinal(data);
    }

    public BootstrapRequest requestBootstrap(byte[] teeId) throws GeneralSecurityException {
        if (teeId == null) {
            throw new GeneralSecurityException("no TEE id");
        }
        byte[] parameter = new byte[16];
        new SecureRandom().nextBytes(parameter);
        return new BootstrapRequest(parameter, sign(teeId, parameter));
    }
}
