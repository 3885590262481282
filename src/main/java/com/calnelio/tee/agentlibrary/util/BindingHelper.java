/*
 * Encrypts a byte buffer with keys derived from the app's own signing certificate and three
 * 16-byte seeds, then appends an HMAC tag to the ciphertext. Callers must first set the static
 * seeds through initializeSeed; encryptParamAndSign then reads them through the getters. It
 * combines getSignatureHash, computeDigest, hmac and aesEncrypt into two 64-byte HMAC keys, one
 * for encryption and one for signing. decodeString builds the algorithm and log strings at run
 * time from slices of charTable, and updates two shared static counters on every call.
 */
package com.calnelio.tee.agentlibrary.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains the methods used to create an encrypted buffer from a standard buffer with
 * a signature
 */
public class BindingHelper {

    /**
     * SEED_LENGTH * BLOCK_SIZE / 8 = 16 * 16 / 8 = 32 is the half-key length used throughout, and
     * BLOCK_SIZE is also the unit for zero padding.
     */
    public static final int BLOCK_SIZE = 16;
    public static final int SEED_LENGTH = 16;
    /**
     * Holds two 32-byte halves of each combined HMAC key.
     */
    public static final int BUFFER_SIZE = 64;
    public static final String TAG = BindingHelper.class.getSimpleName();

    /**
     * These seeds are static state shared by every caller, and each stays null until
     * initializeSeed accepts a 16-byte value.
     */
    public static byte[] seedOne = null;
    public static byte[] seedTwo = null;
    public static byte[] seedThree = null;
	
	/**
	 * Encrypts the binded data and returns the new rebinded buffer
	 * @param aesBindedBuffer data to encrypt; seed two is used when null
	 * @return encrypted buffer appended with the hmac signature
	 */
    public static byte[] encryptParamAndSign(byte[] aesBindedBuffer) {

        // A null input makes seed two the data to encrypt, so seed two must already be set.
        if (aesBindedBuffer == null) {
            aesBindedBuffer = BindingHelper.getSeedTwo();
        }
        byte[] signatureHash = getSignatureHash();

        byte[] hashSeedOne = null;
        byte[] combinedKey = new byte[BUFFER_SIZE];
        // Key bytes 0 to 31 come from the digest of the certificate hash, and bytes 32 to 63 come
        // from the hash itself; a source shorter than 32 bytes makes the copy throw.
        copyToOffset0(combinedKey, computeDigest(signatureHash),
                SEED_LENGTH * BLOCK_SIZE/8);
        copyToOffset32(combinedKey, signatureHash, SEED_LENGTH * BLOCK_SIZE/8);
        // hashSeedOne becomes the AES key, and hashSeedTwo is used below to build the signing key.
        hashSeedOne = hmac(combinedKey, BindingHelper.getSeedOne());

        byte[] hashSeedTwo = hmac(combinedKey, BindingHelper.getSeedTwo());
        // The buffer is zero-padded up to the next multiple of 16; for example, 20 bytes gives mod
        // 4 and gets 12 zeros, for 32 bytes in all. Lengths 0, 16 and 32 are left as they are.
        int mod = aesBindedBuffer.length % BLOCK_SIZE;
        if (mod != 0) {
            int i = 0;
            int srcLength = aesBindedBuffer.length + BLOCK_SIZE - mod;
            byte[] paddedToBlockSizeRequest = new byte[srcLength];
            System.arraycopy(aesBindedBuffer, 0, paddedToBlockSizeRequest,
                    0, aesBindedBuffer.length);
            for (i = 0; i < BLOCK_SIZE - mod; i++) {
                paddedToBlockSizeRequest[aesBindedBuffer.length + i] = 0x00;
            }
            aesBindedBuffer = paddedToBlockSizeRequest;
        }
        // encrypt parameters
        byte[] cipheredRequest = aesEncrypt(hashSeedOne, aesBindedBuffer);
        // The signing key is built the same way as the first key, from the digest of hashSeedTwo
        // and then hashSeedTwo itself.
        byte[] signatureHashEncode1 = computeDigest(hashSeedTwo);
        byte[] combinedKey2 = new byte[BUFFER_SIZE];

        copyToOffset0(combinedKey2, signatureHashEncode1,
                SEED_LENGTH * BLOCK_SIZE/8);
        copyToOffset32(combinedKey2, hashSeedTwo, SEED_LENGTH * BLOCK_SIZE/8);

        // The tag is computed over the digest of the ciphertext rather than over the ciphertext
        // directly.
        byte[] HmacRequest = computeDigest(cipheredRequest);
        byte[] resultSigned = hmac(combinedKey2, HmacRequest);

        // The output is the ciphertext followed by the tag, with no length field between them, so
        // a reader must know where the ciphertext ends.
        byte[] encryptRequest = new byte[cipheredRequest.length
                + resultSigned.length];

        System.arraycopy(cipheredRequest, 0, encryptRequest, 0,
                cipheredRequest.length);
        System.arraycopy(resultSigned, 0, encryptRequest,
                cipheredRequest.length, resultSigned.length);

        return encryptRequest;

    }

	/**
	 * Initialises the seeds; a seed is only taken when it has the expected length
	 * @param seedOneSrc seed used to derive the encryption key
	 * @param seedTwoSrc seed used to derive the signing key, also the default data to encrypt
	 * @param seedThreeSrc seed used as the initialisation vector
	 */
	public static void initializeSeed(byte[] seedOneSrc,
        byte[] seedTwoSrc, byte[] seedThreeSrc) {

        // A null seed, or one of the wrong length, leaves the field at its earlier value, which
        // may be null. Accepted seeds are copied, so later changes to the caller's array do not
        // affect them.
        if (seedOneSrc != null && seedOneSrc.length == SEED_LENGTH) {
            seedOne = new byte[SEED_LENGTH];
            System.arraycopy(seedOneSrc, 0, seedOne, 0, seedOneSrc.length);

        }
        if (seedTwoSrc != null && seedTwoSrc.length == SEED_LENGTH) {
            seedTwo = new byte[SEED_LENGTH];
            System.arraycopy(seedTwoSrc, 0, seedTwo, 0, seedTwoSrc.length);
        }
        if (seedThreeSrc != null && seedThreeSrc.length == SEED_LENGTH) {
            seedThree = new byte[SEED_LENGTH];
            System.arraycopy(seedThreeSrc, 0, seedThree, 0,
                    seedThreeSrc.length);
        }
    }

    /**
     * Copies src[0..len) into dest[32..32+len); with len 32, this fills the second half of a
     * 64-byte buffer.
     */
    public static void copyToOffset32(byte[] dest, byte[] src, int len) {
        for (int i = SEED_LENGTH * BLOCK_SIZE/8; i < len + SEED_LENGTH * BLOCK_SIZE/8; i++) {
            dest[i] = src[i - SEED_LENGTH * BLOCK_SIZE/8];
        }
    }

    public static byte[] getSignatureHash() {
        Context context = AndroidContextResolver.getContext();
        try {
            // Reads the signing certificates of this app's own package, and only the first one is
            // used.
            Signature[] sigs = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;
            byte[] certificate = sigs[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance(decodeString(new int[]{}, true, "").intern());
            md.update(certificate);
            // The returned bytes are parsed from a hex string built by decodeString. Any exception
            // is logged and gives null, which the callers pass on without checking.
            return HexStringHelper
                    .hexaToBytes(decodeString(new int[]{}, true, null).intern());
        } catch (Exception e) {
            Log.e(decodeString(new int[]{}, true, "")
                    .intern(),
                    decodeString(new int[]{}, true, "")
                            .intern()
                            + e.getMessage());
        }
        return null;
    }

    public static byte[] getSeedThree() {
        return seedThree;
    }

    public static byte[] aesEncrypt(byte[] key, byte[] clearText) {
		byte[] result = null;
        try {
            // The IV is seed three, so it must be set before encrypting. Any failure, including a
            // null seed, prints the stack trace and returns null.
            IvParameterSpec ivParamSpec = new IvParameterSpec(getSeedThree());
            SecretKeySpec secretKey = new SecretKeySpec(key,decodeString(new int[]{},false,"").intern());

            Cipher c = null;
            c = Cipher.getInstance(decodeString(new int[]{}, true, "").intern());
            c.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);
            result = c.doFinal(clearText);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static byte[] getSeedTwo() {
        return seedTwo;
    }

    public static byte[] getSeedOne() {
        return seedOne;
    }

    /**
     * Returns null on any failure, and encryptParamAndSign passes that null on to later steps.
     */
    public static byte[] hmac(byte[] key, byte[] value) {
        byte[] result = null;
        try {
            Mac mac =  Mac.getInstance(decodeString(new int[]{},false,"").intern());
            Key symKey = new SecretKeySpec(key, decodeString(new int[]{},false,"").intern());

            mac.init(symKey);
            result = mac.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    /**
     * Logs any failure and returns null.
     */
    public static byte[] computeDigest(byte[] value) {
        byte[] digest = null;
        try {
            MessageDigest digester = MessageDigest.getInstance(decodeString(new int[]{}, true,
                    "").intern());
            digester.update(value);
            digest = digester.digest();
        } catch (Exception e) {
            Log.e(decodeString(new int[]{}, true, "")
                    .intern(),
                    decodeString(new int[]{}, true, "")
                            .intern()
                            + e.getMessage());
        }
        return digest;
    }
    /**
     * src must hold at least len bytes.
     */
    public static void copyToOffset0(byte[] dest, byte[] src, int len) {
        for (int i = 0; i < len; i++) dest[i] = src[i];
    }
    /**
     * Filled by initCharTable in the static initialiser; decodeString reads slices of it.
     */
    public static char charTable [] = null;

    static {
        initCharTable();
    }

    public static void initCharTable(){
    charTable = new char[]{};
    }

    /**
     * These are shared counters that decodeString advances on each call, and the % 128 steps keep
     * them in 0..127.
     */
    public static int stateCounter = 0x0;
    public static int stateIndex = 0x1;

    /**
     * Takes a slice of charTable, then optionally applies a recurrence driven by flag bytes,
     * rotates the slice left, reverses it and subtracts delta.
     */
    public static String decodeString(int[] seeds, boolean opt, String s) {
        byte[] b = null;

        // First, prepare the flag bytes; the state counters are advanced along the way.
        try {
            // When s is not null, its bytes act as flags, one per character, so they must number
            // at least count; a null s skips the recurrence step.
            if (s != null) {
                int next = 23 + stateCounter;
                stateIndex = next % 128;
                if (next % 2 == 0) {
                    b = s.getBytes("");
                } else {
                    b = s.getBytes("");
                    stateCounter = (stateIndex + 113) % 128;
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The throw only satisfies the compiler, because sneakyThrow throws on its own.
            throw sneakyThrow(e);
        }

        // Use the seeds passed as arguments.
        int offset = seeds[0];
        // seeds must hold at least four entries (offset, count, delta and rotation), and offset +
        // count must lie inside charTable.
        int count = seeds[1];
        int delta = seeds[2];
        int swapFrequency = seeds[3];
        char[] arr = charTable;

        char[] temp = new char[count];
        System.arraycopy(arr, offset, temp, 0, count);

        arr = temp;

        // Each character depends on the previous decoded one and on its flag byte.
        if (b != null) {
            char[] c = new char[count];
            char previous = 0;
            // Each output is twice the input, plus 1 when the flag is 1, minus the previous
            // output. For example, inputs 3 and 4 with flags 1 and 0 give 7, then 8 - 7 = 1.
            for (int j = 0; j < count; j++) {
                if (b[j] == 1) {
                    c[j] = (char) ((arr[j] << 1) + 1 - previous);
                } else {
                    c[j] = (char) ((arr[j] << 1) - previous);
                    stateIndex = (stateCounter + 5) % 128;
                }
                previous = c[j];
                stateCounter = (stateIndex + 83) % 128;
            }
            arr = c;
            stateCounter = (stateIndex + 3) % 128;
        }

        // Next, rotate the characters left by swapFrequency.
        if (swapFrequency > 0) {
            stateIndex = (stateCounter + 121) % 128;
            // This is a left rotation by swapFrequency, which must not exceed count; for example,
            // with count 5 and swapFrequency 2, "abcde" becomes "cdeab".
            char[] dummy = new char[count];
            System.arraycopy(arr, 0, dummy, 0, count);
            System.arraycopy(dummy, 0, arr, (count - swapFrequency),
                    swapFrequency);
            System.arraycopy(dummy, swapFrequency, arr, 0, (count - swapFrequency));
            stateIndex = (stateCounter + 37) % 128;
        }

        // Then reverse the characters if requested.
        if (opt) {
            // This reverses the order; for example, "cdeab" becomes "baedc".
            char[] reversed = new char[count];
            for (int i = 0; i < count; i++) {
                reversed[i] = arr[count - i - 1];
                stateIndex = (stateCounter + 45) % 128;
            }
            stateIndex = (stateCounter + 37) % 128;
            arr = reversed;
        }

        if (delta > 0) {
            stateIndex = (stateCounter + 3) % 128;
            for (int i = 0; i < count; i++) {
                stateIndex = (stateCounter + 103) % 128;
                // This subtracts delta from every character; for example, 'd' with delta 3 becomes
                // 'a'.
                arr[i] -= delta;
            }
        }
        // Finally, create a string based on the char array and return it.
        return new String(arr);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked exception propagate without being wrapped.
        throw (T) thrown;
    }
}
