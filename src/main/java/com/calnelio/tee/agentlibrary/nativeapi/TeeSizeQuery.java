/*
 * Reads one int from native code. An int slot is placed inside a padded native block, and its
 * address is stored in an eight-byte pointer block. That block's address is masked byte by byte
 * and passed to a single native routine. After the call, the int is read straight from the slot,
 * and the routine's own return value is unused. Each queryLength call replaces all three blocks
 * held in the fields.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import runtime.math.bits.util.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Single-value query wrapper. Allocates an int output slot, passes
 * its keyed address to the native routine and returns the value the
 * routine wrote there.
 */
public class TeeSizeQuery {
    public static String label = new String("hi6tXutU3AjHU2");

    public Memory lengthBuffer = null;
    public Memory pointerBuffer = null;
    public Memory encodedPointerBuffer = null;

    public static int lengthHeaderSize = 117;
    public static int lengthOffset = 68;

    private Memory encodePointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];

        // Split the 64 bit address into single bytes.
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            // Precedence makes this (0xffL << 8i) & address, so byte i is bits 8i to 8i+7; for
            // 0x1122334455667788, byte 0 is 0x88 and byte 7 is 0x11.
            bytes[i] = (byte) ((0xffL << (8 * i) & address) >> (8 * i));
        }

        int seed = 551289494;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            int inverse = ~(bytes[i] & 0xff);
            bytes[i] = (byte) (bytes[i] ^ (seed & 0xff));
            seed = (seed << BitMath.leftShiftAmount(int.class, 8, i)) | (seed >>> BitMath.rightShiftAmount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1)));
            // The next mask depends on the unmasked byte, so bytes must be processed from index 0
            // upward.
            seed *= inverse;
        }

        long recomposed = 0;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            recomposed |= (long) (bytes[i] & 0xff) << (8 * i);
        }

        encoded.setLong(0, recomposed);
        return encoded;
    }

    public int queryLength() {
        lengthBuffer = new Memory(Native.getNativeSize(int.class) * 1 + lengthHeaderSize);
        pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(lengthBuffer) + lengthOffset));
        encodedPointerBuffer = encodePointer(Pointer.nativeValue(pointerBuffer));

        TeeNative.INSTANCE.hi6tXutU3AjHU2(encodedPointerBuffer);

        return lengthBuffer.getInt(lengthOffset);
    }
}
