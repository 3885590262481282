/*
 * Fills a one-entry string table at class load by calling decrypt, which shifts each input
 * character by a fixed amount, then optionally rotates and reverses the result. initKey must run
 * before that call, since decrypt subtracts key from every character.
 */
package com.calnelio.tee.agentlibrary.http;

public final class StringDecryptor {
    public static int key;
    public static int seed;
    public static final String[] strings;
    public static int position;
    
    static {
        StringDecryptor.initKey();
        StringDecryptor.position = 0;
        StringDecryptor.seed = 1;
        String[] array = new String[1];
        array[0] = decrypt(145, 32, "", 16, false).intern();
        strings = array;
    }
    
    public static void initKey() {
        key = 88;
    }
    
    /**
     * Decodes a string: every character is shifted by {@code shift} minus the key, then the result is
     * optionally rotated left by {@code rotation} characters and optionally reversed.
     */
    public static String decrypt(int shift, int length, String value, int rotation, boolean reverse) {
        char[] source;
        if (value != null) {
            source = value.toCharArray();
        } else {
            source = null;
        }
        // length alone sets the output size, so value must hold at least length characters.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Counter updates that do not affect the result
            position = (seed + 27) % 128;
            // With shift 145 and key 88 each character rises by 57, e.g. 'A' (65) becomes 'z'
            // (122).
            result[i] = (char) (source[i] + shift);
            result[i] -= key;
            position = (seed + 11) % 128;
        }
        if (rotation > 0) {
            position = (seed + 21) % 128;
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            // With length 5 and rotation 2, tail is 3 and "abcde" becomes "cdeab"; rotation must
            // not exceed length.
            int tail = length - rotation;
            System.arraycopy(copy, 0, result, tail, rotation);
            System.arraycopy(copy, rotation, result, 0, tail);
        }
        if (reverse) {
            position = (seed + 31) % 128;
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = result[length - i - 1];
                position = (seed + 93) % 128;
            }
            result = reversed;
        }
        return new String(result);
    }
    
}
