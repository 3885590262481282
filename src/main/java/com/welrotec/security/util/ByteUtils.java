/*
 * Static helpers for byte and char arrays: conversion, in-place wiping, concatenation, index-based
 * reordering and XOR. fillWithIndices and shuffle change the given array and return it, while
 * gather, scatter and xor allocate a new result. When indices is a permutation of 0..n-1, scatter
 * undoes gather, so one index table can reorder an array and restore it.
 */
package com.welrotec.security.util;

import java.security.SecureRandom;
import java.util.ArrayList;

public final class ByteUtils {

    /**
     * Bytes to chars conversion.
     *
     * @param array Array of bytes to convert.
     * @return Array of char.
     */
    public static char[] toChars(final byte[] array) {
        final char[] chars = new char[array.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) array[i];
        }
        return chars;
    }

    public static byte[] fillWithIndices(final byte[] array) {
        for (int i = 0; i < array.length; i++) {
            // Values wrap past 127, so index 128 is stored as -128; the array is filled in place
            // and then returned.
            array[i] = (byte) i;
        }
        return array;
    }

    public static boolean isEmpty(final byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isAllZero(final byte[] array) {
        // An empty array has no nonzero byte, so it counts as all zero.
        for (final byte b : array) {
            if (b != (byte) 0x00) {
                return false;
            }
        }
        return true;
    }

    public static void clearChars(final char[]... array) {
        for (final char[] chars : array) {
            if (chars != null) {
                for (int i = 0; i < chars.length; i++) {
                    // Chars are overwritten with 255 rather than zero, and null entries in the
                    // varargs are skipped.
                    chars[i] = (char) 255;
                }
            }
        }
    }

    public static void clearAll(final byte[]... array) {
        for (int i = 0; i < array.length; i++) {
            clear(array[i]);
        }
    }

    public static byte[] concat(final byte[]... array) {
        if (array == null || array.length == 0) {
            return new byte[0];
        }
        // A single argument is returned as is, not copied, so the caller shares it.
        if (array.length == 1) {
            return array[0];
        }
        int length = 0;
        for (final byte[] b : array) {
            if (b != null) {
                length += b.length;
            }
        }
        final byte[] result = new byte[length];
        length = 0;
        // The second pass copies each non-null part at the running offset, so [1,2], null, [3]
        // gives [1,2,3].
        for (final byte[] b : array) {
            if (b != null) {
                System.arraycopy(b, 0, result, length, b.length);
                length += b.length;
            }
        }
        return result;
    }

    public static void clear(final byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            // Wiped bytes become 0xFF, the same 255 fill that clearChars uses.
            array[i] = (byte) 0xFF;
        }
    }

    public static byte[] gather(final byte[] array, final byte[] indices) {
        final byte[] result = new byte[array.length];
        for (int i = 0; i < indices.length; i++) {
            // Reads in indices order, so array [a,b,c] with indices [2,0,1] gives [c,a,b].
            result[i] = array[indices[i]];
        }
        return result;
    }

    public static byte[] scatter(final byte[] array, final byte[] indices) {
        final byte[] result = new byte[array.length];
        for (int i = 0; i < indices.length; i++) {
            // Writes each value to the position named in indices, undoing gather: [c,a,b] with
            // indices [2,0,1] gives [a,b,c].
            result[indices[i]] = array[i];
        }
        return result;
    }

    public static byte[] shuffle(final byte[] array) {
        final SecureRandom rand = new SecureRandom();
        final ArrayList<String> indexes = new ArrayList<String>();
        // Backup arrays to restore them in case of contingency:
        final byte[] arrayClone = array.clone();
        int random;
        byte tmp;
        for (int i = 0; i < array.length; i++) {
            // Get a new random;
            random = rand.nextInt(array.length);
            // For each roll, check that we haven't selected this index before.
            // If we did, then it's finished, nothing to do:
            if (indexes.contains(random)) {
                // The clone holds the content as it was before any swap in this call.
                return arrayClone;
            } else {
                indexes.add(Integer.toString(random));
                // Swap!
                tmp = array[i];
                // Position i swaps with a position drawn from the whole array by SecureRandom, and
                // the input changes in place.
                array[i] = array[random];
                array[random] = tmp;
            }
        }
        return array;
    }

    /**
     * Precondition: arrays must not be empty and must share the same length.
     */
    public static byte[] xor(final byte[] field1, final byte[] field2) {
        // prerequisite

        if (isEmpty(field1) || isEmpty(field2)) {
            throw new IllegalArgumentException("Array can't be empty or null");
        }

        if (field1.length != field2.length) {
            throw new IllegalArgumentException("Trying to XOR two arrays of different length, operation is illegal.");
        }

        final byte[] result = new byte[field1.length];

        for (int i = 0; i < result.length; ++i) {
            // For example, [0x0F,0xF0] XOR [0xFF,0xFF] gives [0xF0,0x0F], and both inputs stay
            // unchanged.
            result[i] = (byte) (field1[i] ^ field2[i]);
        }

        return result;
    }
}
