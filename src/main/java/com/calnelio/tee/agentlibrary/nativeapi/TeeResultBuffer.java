package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class TeeResultBuffer {
    /**
     * Holds the same text as the native entry point called in invokeAndReadResult.
     */
    public static String encodedKey = new String("MV2spriKn8h");

    public static int resultSizePadding = 109;
    public static int resultOffset = 70;

    public Memory resultBuffer;
    public Memory resultPointerBuffer;
    public Memory resultEncodedPointer;

    // Masks a pointer address with a fixed key
    private Memory xorPointerD(long address) {
        Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
        buffer.setLong(0L, address ^ 0x56f4dc71L);
        return buffer;
    }

    public TeeResultBuffer() {
        this.resultBuffer = null;
        this.resultPointerBuffer = null;
        this.resultEncodedPointer = null;
    }

    public int invokeAndReadResult() {
        // do an encoded call and returns the result of a target function as a signed integer
        this.resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultSizePadding);
        // A new block is made on every call. The data sits at offset 70 of 4 + 109 bytes, leaving
        // room for the int.
        this.resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.resultPointerBuffer.setPointer(0L, new Pointer(
                Pointer.nativeValue(this.resultBuffer) + resultOffset));
        this.resultEncodedPointer = xorPointerD(Pointer.nativeValue(this.resultPointerBuffer));

        TeeOneArgCallAlt.library.MV2spriKn8h(this.resultEncodedPointer);
        // Reads the int at the offset the pointer buffer was set to.
        return this.resultBuffer.getInt(resultOffset);
    }
}
