package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Bytes exchanged with the TA (challenges, responses, identifiers). Its string form is upper-case
 * hex, and two values with the same bytes are equal.
 */
public class ByteEncoder {
    private final byte[] bytes;

    public ByteEncoder(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public static ByteEncoder fromBytes(byte[] bytes) {
        return new ByteEncoder(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public byte[] toBytes() {
        return getBytes();
    }

    @Override
    public String toString() {
        return Utils.byteArrayToHexString(bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Arrays.equals(bytes, ((ByteEncoder) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
