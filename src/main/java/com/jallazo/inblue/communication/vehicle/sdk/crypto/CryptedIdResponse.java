/*
 * Computes and holds the short response to a CryptedID challenge. computeResponse builds one
 * 16-byte block from a CryptedIdRandom and encrypts it with AES in ECB mode under the first 16 key
 * bytes. It then keeps a slice of the ciphertext starting at ID_OFFSET. fromRandom wraps that
 * slice in an instance, and equals compares the held bytes, so a computed response can be matched
 * against a received one. Only 4-byte and 7-byte responses exist, produced from 8-byte and 9-byte
 * randoms respectively.
 */
package com.jallazo.inblue.communication.vehicle.sdk.crypto;

import androidx.annotation.Size;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptedIdResponse {
    // Log tag
    public static final String LOG_TAG = "InBlue.CryptedId";

    // CryptedID
    public static final int SHORT_LENGTH = 4;
    public static final int LONG_LENGTH = 7;

    // CryptedID parameters
    public final static byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Both the input block and the key slice are cut to this size, since AES with NoPadding
     * accepts only whole 16-byte blocks.
     */
    public static final int BLOCK_SIZE = 16;
    /**
     * The response is read from the ciphertext starting at this index, so ciphertext bytes 0 and 1
     * are dropped.
     */
    public static final int ID_OFFSET = 2;

    public final byte[] response;

    public CryptedIdResponse(@Size(max = 7) byte[] response) {
        if (response == null) {
            throw new IllegalStateException("Null response byte array");
        }
        // A 4-byte response pairs with an 8-byte random and a 7-byte one with a 9-byte random. Any
        // other length, including 0, throws.
        switch (response.length) {
            case SHORT_LENGTH:
                this.response = Arrays.copyOf(response, SHORT_LENGTH);
                break;
            case LONG_LENGTH:
                this.response = Arrays.copyOf(response, LONG_LENGTH);
                break;
            default:
                throw new IllegalStateException("Bad length for response array:" + response.length + ", should be: " + LONG_LENGTH);
        }
    }

    public static CryptedIdResponse fromRandom(byte[] aesKeyBytes, CryptedIdRandom cryptedIdRandom) {
        return new CryptedIdResponse(computeResponse(aesKeyBytes, cryptedIdRandom));
    }

    public static byte[] aesEncrypt(byte[] aesKeyBytes, byte[] data) {
        try {
            final Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
            final SecretKeySpec aesKeySpec = new SecretKeySpec(aesKeyBytes, "AES");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);
            // With NoPadding, data whose length is not a multiple of 16 fails here, and a key that
            // is not 16, 24 or 32 bytes fails at init. Both surface as the RuntimeException below.
            return aesCipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    /**
     * Compute the CryptedID algorithm with Vehicle AES16 key and random
     *
     * @param keyBytes          Array of Vehicle AES16 key : 16 bytes or more (only 16 first bytes are used)
     * @param cryptedIdRandom   Array of Random used in CryptedId advertising data: 8 or 9 bytes
     * @return Response byte array: 7 bytes for a 9-byte random, 4 bytes for an 8-byte random.
     */
    public static byte[] computeResponse(byte[] keyBytes, CryptedIdRandom cryptedIdRandom)  {

        byte[] responseArray;

        if (cryptedIdRandom.getRandom().length == CryptedIdRandom.LONG_LENGTH) {
            byte[] inputRnd = new byte[BLOCK_SIZE];
            System.arraycopy(cryptedIdRandom.getRandom(), 0, inputRnd, 0, cryptedIdRandom.getRandom().length);
            for (int i = 0; i < LONG_LENGTH; i++) {
                // Bytes 9 to 15 become the bitwise complement of random bytes 0 to 6, for example
                // 0x3C becomes 0xC3. This fills the 16-byte block exactly, with no padding.
                inputRnd[CryptedIdRandom.LONG_LENGTH + i] = (byte) ~inputRnd[i];
            }
            responseArray = aesEncrypt(Arrays.copyOfRange(keyBytes, 0, BLOCK_SIZE), inputRnd);
            // Keeps ciphertext bytes 2 to 8, giving the 7-byte response.
            return Arrays.copyOfRange(responseArray, ID_OFFSET, CryptedIdResponse.LONG_LENGTH + ID_OFFSET);
        } else if (cryptedIdRandom.getRandom().length == CryptedIdRandom.SHORT_LENGTH) {
            // The eight random bytes followed by the eight SALT bytes make exactly one block.
            byte[] inputRnd = Utils.concat(cryptedIdRandom.getRandom(), SALT);
            responseArray = aesEncrypt(Arrays.copyOfRange(keyBytes, 0, BLOCK_SIZE), inputRnd);
            // Keeps ciphertext bytes 2 to 5, giving the 4-byte response.
            return Arrays.copyOfRange(responseArray, ID_OFFSET, CryptedIdResponse.SHORT_LENGTH + ID_OFFSET);
        } else {
            throw new IllegalArgumentException("Invalid Random length");
        }
    }

    public byte[] getResponse() {
        return Arrays.copyOf(response, response.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Requires an exact class match, so a subclass instance never equals an instance of this
        // class.
        if (obj == null || obj.getClass() != CryptedIdResponse.class)
            return false;
        CryptedIdResponse cryptedIdResponse = (CryptedIdResponse) obj;
        return Arrays.equals(response, cryptedIdResponse.response);
    }
}
