package com.welrotec.core.crypto;

import com.welrotec.core.CryptoException;
import com.welrotec.security.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Internal Class for hashing algorithms
 *
 */
public final class Hashing {

    /**
     * Algorithm names are passed to the JCA provider lookup, so they must match its registered
     * names exactly.
     */
    public static final String SHA256_ALGORITHM = "SHA-256";
    public static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * Empty Constructor
     */
    public Hashing() {
    }

    /**
     * Hashing values using SHA-256
     *
     * @param data
     * @return
     * @throws CryptoException
     */
    public static byte[] sha256(byte[] data) throws CryptoException {

        final byte[] digest;
        try {
            // Only NoSuchAlgorithmException is mapped here. The CryptoException for empty input
            // from digest propagates unchanged.
            digest = digest(data, SHA256_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw newCryptoException(e, "Unable to generate SHA256 data.");
        }
        return digest;
    }

    /**
     * Derive key implementation based on PKCS5 version 2
     *
     * @param password   password to derive key from
     * @param salt       salt to use
     * @param iterations number of iterations
     * @param derivedKeySize key size
     * @return byte array with generated key
     * @throws CryptoException
     */
    public static byte[] deriveKey(byte[] password, byte[] salt,
                                   int iterations, int derivedKeySize) throws CryptoException {
        return pbkdf2(password, salt, iterations, derivedKeySize);
    }

    /**
     * Implementation of PBKDF2 (RFC2898)
     *
     * @param password   password to derive key from
     * @param salt       salt to use
     * @param iterations number of iterations
     * @param derivedKeySize key size
     * @return byte array with generated key
     * @throws CryptoException
     */
    public static byte[] pbkdf2(byte[] password, byte[] salt,
                                int iterations, int derivedKeySize) throws CryptoException {

        // A null or empty password or salt is rejected. The iteration count is passed through
        // unchecked.
        if (ByteUtils.isEmpty(password) || ByteUtils.isEmpty(salt)) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        }
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(
                new SHA256Digest());
        generator.init(password, salt, iterations);

        // derivedKeySize is in bits, not bytes: 256 yields a 32-byte key and 128 yields 16 bytes.
        KeyParameter keyParam = (KeyParameter) generator
                .generateDerivedMacParameters(derivedKeySize);
        return keyParam.getKey();
    }

    /**
     * HMAC SHA256 implementation
     *
     * @param key  HMAC key
     * @param data data to sign
     * @return array with HMAC signature
     * @throws CryptoException
     */
    public static byte[] hmacSha256(byte[] key, byte[] data)
            throws CryptoException {
        return key == null ? new byte[0]
                : hmacSha256Range(key, 0, key.length, data);
    }

    /**
     * HMAC SHA256 implementation
     *
     * @param key  HMAC key
     * @param keyOffset  key's offset
     * @param keyLength  key's length
     * @param data data to sign
     * @return array with HMAC signature
     * @throws CryptoException
     */
    public static byte[] hmacSha256Range(byte[] key, int keyOffset, int keyLength, byte[] data)
            throws CryptoException {

        final byte[] digest;
        try {
            // Key range errors and provider failures all surface as one CryptoException with a
            // generic message.
            SecretKeySpec keySpec = new SecretKeySpec(key, keyOffset, keyLength,
                    HMAC_SHA256);

            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(keySpec);
            digest = mac.doFinal(data);

        } catch (Exception e) {
            throw newCryptoException(e, "Unable to generate SHA256 data.");
        }

        return digest;
    }

    public static byte[] digest(byte[] data, String digest)
            throws CryptoException, NoSuchAlgorithmException {

        // Empty input is rejected, so hashing a zero-length array throws instead of returning the
        // digest of nothing.
        if (data == null || data.length <= 0 || digest == null || digest.length() <= 0) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        }

        MessageDigest shaDigest = MessageDigest.getInstance(digest);
        shaDigest.update(data);
        return shaDigest.digest();
    }

    /**
     * The cause is not attached to the new exception, so the original stack trace is lost.
     */
    public static CryptoException newCryptoException(Exception e,
                                                     String message) {

        // here we can build specific exception types based on our needs
        return new CryptoException(message);
    }

}
