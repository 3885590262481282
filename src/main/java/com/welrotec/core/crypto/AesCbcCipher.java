package com.welrotec.core.crypto;

import com.welrotec.core.CryptoException;
import com.welrotec.security.util.ByteUtils;
import com.welrotec.security.util.DebuggerCheck;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.Arrays;

/**
 * Provide APIs for AES encryption/decryption. Keys are generated using
 * Java's {@link SecureRandom#getInstance(String)} method using a {@code SHA1PRNG}.
 */
public class AesCbcCipher {
    public static final String PRNG_ALGORITHM = "SHA1PRNG";

    public static final int BLOCK_SIZE = 16;

    /**
     * Generate a new random 16-byte (128-bit) AES Key.
     *
     * @return New key bits.
     * @throws CryptoException
     */
    public static byte[] generateKey() throws CryptoException {
    	// 16 random bytes give an AES-128 key, one of the three lengths processAesCbc accepts.
        return randomBytes(BLOCK_SIZE);
    }

    /**
     * Generate a new random initial vector.
     *
     * @return New initial vector.
     * @throws CryptoException
     */
    public static byte[] generateIv() throws CryptoException {
        // An IV must be exactly BLOCK_SIZE bytes, which generateBlock guarantees.
        return generateBlock();
    }

    public static byte[] generateRandom(int length) throws CryptoException {
    	return randomBytes(length);
    }

    /**
     * Function to return an All Zero block.
     *
     * @return 16 Byte Block of 0x00
     */
    public static byte[] zeroBlock() {
        // A new array each call, so callers may modify it freely.
        return new byte[BLOCK_SIZE];
    }

    /**
     * Function to return an All Zero block.
     *
     * @return 16 Byte Block of 0x00
     */
    public static byte[] emptyBlock() {
        return zeroBlock();
    }

    /**
     * Function to generate a random 16 Byte block.
     *
     * @return Random 16 Byte Block.
     */
    public static byte[] generateBlock() throws CryptoException {
        // Generate a random 16 bytes of data.
        SecureRandom sr;
        try {
            sr = SecureRandom.getInstance(PRNG_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw cryptoError("Cannot encrypt/decrypt data");
        }

        byte[] block = new byte[BLOCK_SIZE];
        sr.nextBytes(block);

        return block;
    }

    /**
     * Encrypt using AES in CBC mode.
     *
     * @param key  Symmetric encryption key.
     * @param data Input data to encrypt.
     * @param iv   Initial vector (IV).
     * @return Encrypted data.
     * @throws CryptoException
     */
    public static byte[] encrypt(byte[] key, byte[] data, byte[] iv)
            throws CryptoException {

        if (ByteUtils.isEmpty(key)) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        }

        return encrypt(key, 0, key.length, data, iv);
    }

    /**
     * Encryption implementation for AES/CBC
     *
     * @param key       secret key
     * @param keyOffset key's offset
     * @param keyLength key's length
     * @param data      plain data to be encrypted
     * @param iv           init vector
     * @return ciphertext
     * @throws CryptoException
     */
    public static byte[] encrypt(byte[] key, int keyOffset, int keyLength, byte[] data, byte[] iv)
            throws CryptoException {

        if (ByteUtils.isEmpty(key)) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        }

        return processAesCbc(key, keyOffset, keyLength, iv, data, true);
    }

    /**
     * Decrypt using AES in CBC mode.
     *
     * @param key  Symmetric encryption key.
     * @param data Input data to decrypt.
     * @param iv   Initial vector (IV).
     * @return Decrypted data.
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] key, byte[] data, byte[] iv)
            throws CryptoException {

        if (ByteUtils.isEmpty(key)) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        }

        return decrypt(key, 0, key.length, data, iv);

    }

    /**
     * Decryption implementation for AES/CBC
     *
     * @param key       secret key
     * @param keyOffset key's offset
     * @param keyLength key's length
     * @param data      encrypted data
     * @param iv        init vector
     * @return plain text
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] key, int keyOffset, int keyLength, byte[] data, byte[] iv)
            throws CryptoException {

        if (ByteUtils.isEmpty(key)) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        }
        return processAesCbc(key, keyOffset, keyLength, iv, data, false);

    }


    /*=====================================
     * Fetch Random byte array using SHA1PRNG algorithms.
     * Throws a CryptoException for an
     * unrecognized algorithm name
     *===================================== */
    public static byte[] randomBytes(int length) throws CryptoException {
        SecureRandom sr;
        try {
            sr = SecureRandom.getInstance(PRNG_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw cryptoError("Unsupported algorithm");
        }
        // A negative length throws NegativeArraySizeException from the array allocation.
        byte[] block = new byte[length];
        sr.nextBytes(block);
        return block;
    }

    /**
     * AES CBC algorithm implementation
     *
     * @param key       user's secret key
     * @param keyOffset Key's offset
     * @param keyLength Key's length
     * @param iv        Initialization vector
     * @param data      Data to encrypt/ decrypt
     * @param forEncryption Mode of algorithm called
     * @return Array with encoded/decoded data.
     * @throws CryptoException
     */
    public static byte[] processAesCbc(byte[] key, int keyOffset, int keyLength,
                                       byte[] iv, byte[] data, boolean forEncryption) throws CryptoException {

        // Checked before any validation, so an attached debugger fails every encrypt and decrypt.
        if (DebuggerCheck.checkDebugger()) {
            throw new CryptoException("Please remove the debugger");
        }
        byte[] returned;

        if (iv == null) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        } else if (ByteUtils.isEmpty(key) || ByteUtils.isEmpty(data) || keyLength == 0 || keyOffset + keyLength > key.length) {
            throw new CryptoException(
                    "Either one of your parameters is empty or null");
        } else if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
            throw new CryptoException("Invalid key exception");
        } else if (iv.length != BLOCK_SIZE) {
            throw new CryptoException("Invalid Length");
        }

        PaddedBufferedBlockCipher bufferedCipher;
        // ISO 7816-4 padding appends 0x80 and then zeros, so encryption always adds at least one
        // byte. A 5-byte input becomes 16 bytes, and a 16-byte input becomes 32.
        ISO7816d4Padding isoPadding = new ISO7816d4Padding();

        /*
         * Build cipher instance using SpongyCastle
         * ====================================================*/
        bufferedCipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()), isoPadding);
        ParametersWithIV ivAndKey = new ParametersWithIV(new KeyParameter(key, keyOffset, keyLength), iv);
        bufferedCipher.init(forEncryption, ivAndKey);
        // For decryption this is an upper bound that still includes the padding. The copy below
        // trims the result to the real length.
        returned = new byte[bufferedCipher.getOutputSize(data.length)];
        int processLength = bufferedCipher.processBytes(data, 0, data.length, returned, 0);

        // Finish with the padding process
        try {

            // doFinal returns the bytes written after processLength. Their sum is the true output
            // size, for example 16 + 16 = 32 when encrypting 16 bytes.
            return Arrays.copyOfRange(returned, 0, processLength + bufferedCipher.doFinal(returned, processLength));

        } catch (DataLengthException ex) {

            // A ciphertext length that is not a multiple of 16 ends up here or in the padding
            // branch below.
            throw cryptoError("Error in AESCBCISO7816D4Padding algorithm.");

        } catch (IllegalStateException ex) {

            throw cryptoError("Error in AESCBCISO7816D4Padding algorithm.");

        } catch (InvalidCipherTextException ex) {

            throw cryptoError("Error in AESCBCISO7816D4Padding algorithm.");

        }

    }

    public static CryptoException cryptoError(String msg) {
        return new CryptoException(msg);
    }

}
