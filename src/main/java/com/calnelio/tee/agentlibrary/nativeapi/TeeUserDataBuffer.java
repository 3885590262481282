/*
 * Passes a caller payload and an int length to one native routine and reads back an int result.
 * allocate puts the payload in a padded native block and stores its address in a pointer block,
 * whose address is masked. setLength masks the length slot's own address. invokeNativeReturningInt
 * adds a padded result slot behind a masked pointer block, calls the routine with the three masked
 * values, then reads the slot. The three masking helpers differ only in their starting seed.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import runtime.math.bits.util.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * User-data buffer wrapper. Same layout as TeeByteBuffer but for a
 * separate native entry point.
 */
public class TeeUserDataBuffer {
    public static String label = new String("OekM9OujrRS");

    /**
     * Every Memory is kept in a field so it stays reachable while native code may use it; JNA
     * releases a Memory's native block once the object is collected.
     */
    public Memory dataBuffer = null;
    public Memory pointerBuffer = null;            // the buffer is pointed to indirectly
    public Memory encodedPointerBuffer = null;
    public Memory lengthBuffer = null;
    public Memory encodedLengthPointer = null;
    public Memory resultBuffer = null;
    public Memory resultPointerBuffer = null;
    public Memory encodedResultPointer = null;
    public int bufferSize = 0;

    /**
     * Each slot sits inside its padded block: a 10-byte payload gets 123 bytes with data at
     * 96..105, the length int occupies 76..79 of 97 bytes, the result int 86..89 of 131.
     */
    public static int bufferHeaderSize = 113;
    public static int dataOffset = 96;
    public static int lengthHeaderSize = 93;
    public static int lengthOffset = 76;
    public static int resultPadding  = 127;
    public static int pointerOffset  = 86;

    private Memory encodeDataPointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];

        // Split the 64 bit address into single bytes.
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            // Byte i is bits 8i to 8i+7, least significant first; the cast to byte drops any sign
            // bits left by shifting the top byte down.
            bytes[i] = (byte) ((0xffL << (8 * i) & address) >> (8 * i));
        }

        int seed = 1893096086;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            // The complement of the unmasked byte is captured before masking and later multiplied
            // into the seed, so each mask depends on all earlier original bytes and must be
            // applied in index order.
            int inverse = ~(bytes[i] & 0xff);
            bytes[i] = (byte) (bytes[i] ^ (seed & 0xff));
            seed = (seed << BitMath.leftShiftAmount(int.class, 8, i)) | (seed >>> BitMath.rightShiftAmount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1)));
            seed *= inverse;
        }

        // Masked bytes go back into the same positions, so only their values change, not their
        // order.
        long recomposed = 0;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            recomposed |= (long) (bytes[i] & 0xff) << (8 * i);
        }

        encoded.setLong(0, recomposed);
        return encoded;
    }

    /**
     * Same masking as encodeDataPointer with another seed; setLength uses it for the length slot's
     * address.
     */
    private Memory encodeResultPointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];

        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            bytes[i] = (byte) ((0xffL << (8 * i) & address) >> (8 * i));
        }

        int seed = 1391815218;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            int inverse = ~(bytes[i] & 0xff);
            bytes[i] = (byte) (bytes[i] ^ (seed & 0xff));
            seed = (seed << BitMath.leftShiftAmount(int.class, 8, i)) | (seed >>> BitMath.rightShiftAmount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1)));
            seed *= inverse;
        }

        long recomposed = 0;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            recomposed |= (long) (bytes[i] & 0xff) << (8 * i);
        }

        encoded.setLong(0, recomposed);
        return encoded;
    }

    /**
     * Same masking with a third seed; invokeNativeReturningInt uses it for the result pointer
     * block.
     */
    private Memory encodeLengthPointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];

        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            bytes[i] = (byte) ((0xffL << (8 * i) & address) >> (8 * i));
        }

        int seed = 766700189;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            int inverse = ~(bytes[i] & 0xff);
            bytes[i] = (byte) (bytes[i] ^ (seed & 0xff));
            seed = (seed << BitMath.leftShiftAmount(int.class, 8, i)) | (seed >>> BitMath.rightShiftAmount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1)));
            seed *= inverse;
        }

        long recomposed = 0;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            recomposed |= (long) (bytes[i] & 0xff) << (8 * i);
        }

        encoded.setLong(0, recomposed);
        return encoded;
    }

    /**
     * Replaces any earlier payload and pointer block, so a pointer set through setPointer or
     * setPointerAddress is lost; the value masked is the pointer block's address, not the
     * payload's.
     */
    public void allocate(int size) {
        bufferSize = size;
        dataBuffer = new Memory(Native.getNativeSize(byte.class) * size + bufferHeaderSize);
        pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(dataBuffer) + dataOffset));
        encodedPointerBuffer = encodeDataPointer(Pointer.nativeValue(pointerBuffer));
    }

    public void setBytes(byte[] values) {
        allocate(values.length);
        dataBuffer.write(0 + dataOffset, values, 0, values.length);
    }

    /**
     * The index is relative to the payload start and should stay below bufferSize to remain within
     * the payload.
     */
    public void setByteAt(int index, byte value) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        dataBuffer.setByte(index + dataOffset, value);
    }

    public byte getByteAt(int index) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        return dataBuffer.getByte(index + dataOffset);
    }

    public byte[] getBytes() throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        // Reads exactly bufferSize bytes, which after writeString include the terminating zero.
        byte[] returnValues = new byte[bufferSize];
        dataBuffer.read(0 + dataOffset, returnValues, 0, returnValues.length);
        return returnValues;
    }

    public byte[] readBytes(int len) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        // Reads len bytes from the payload start, independent of bufferSize.
        byte[] returnValues = new byte[len];
        dataBuffer.read(0 + dataOffset, returnValues, 0, returnValues.length);
        return returnValues;
    }

    public void writeBytes(byte[] bytes) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        // Copies from native memory into the caller's array, filling bytes.length entries from the
        // payload start; invokeWithBuffer relies on this to hand results back.
        dataBuffer.read(0 + dataOffset, bytes, 0, bytes.length);
    }

    public void writeString(String message, Charset charset) {
        byte[] tmplbyte = message.getBytes(charset);
        // One extra byte holds a zero terminator; for "ab" in UTF-8, bufferSize becomes 3 and
        // offset 98 gets 0.
        allocate(tmplbyte.length + 1);
        dataBuffer.write(0 + dataOffset, tmplbyte, 0, tmplbyte.length);
        dataBuffer.setByte(tmplbyte.length + dataOffset, (byte) 0x00);
    }

    public void writeStringDefault(String message) {
        writeString(message, Charset.defaultCharset());
    }

    /**
     * allocate first points the pointer block at the payload, then this overwrites it with p, so
     * the masked address passed to native code leads to p instead.
     */
    public void setPointer(Pointer p) {
        allocate(Native.POINTER_SIZE);
        pointerBuffer.setPointer(0, p);
    }

    public void setObject(Object p) {
        allocate(Native.POINTER_SIZE);
        // p must be a byte[] of at least POINTER_SIZE bytes, copied raw into the pointer block;
        // any other type fails the cast with ClassCastException.
        pointerBuffer.write(0, (byte[]) p, 0, Native.POINTER_SIZE);
    }

    public void setPointerAddress(long address) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        // Keeps the current payload block allocated but redirects the pointer block to address.
        pointerBuffer.setPointer(0, new Pointer(address));
    }

    public Pointer getPointer() {
        // Allocates lazily on first use, in which case the result is the payload address,
        // dataBuffer plus 96.
        if (null == dataBuffer) {
            allocate(Native.POINTER_SIZE);
        }
        return pointerBuffer.getPointer(0);
    }

    public Object getObject() {
        if (null == dataBuffer) {
            allocate(Native.POINTER_SIZE);
        }
        return pointerBuffer.getPointer(0);
    }

    public String readStringDefault() throws IOException {
        return readStringWithCharset(Charset.defaultCharset().name());
    }

    public String readStringWithCharset(String charset) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call set_userdataByteBufferSize first");
        }
        // Decodes bytes from the payload start up to the first zero byte, as written by
        // writeString.
        return dataBuffer.getString(0 + dataOffset, charset);
    }

    public void setLength(int len) {
        // Unlike the payload, the length slot has no pointer block, so its own address is masked;
        // each call replaces any earlier length block.
        lengthBuffer = new Memory(Native.getNativeSize(int.class) * 1 + lengthHeaderSize);
        lengthBuffer.setInt(0 + lengthOffset, len);

        long rawAddress = Pointer.nativeValue(lengthBuffer) + lengthOffset;
        encodedLengthPointer = encodeResultPointer(rawAddress);
    }

    public int getLength() throws IOException {
        if (null == lengthBuffer) {
            throw new IOException("must call setUserDatalenIntValue first");
        }
        return lengthBuffer.getInt(0 + lengthOffset);
    }

    public int invokeNativeReturningInt() throws IOException {
        // These two fields are set only by allocate and setLength, so both must have run.
        if (null == encodedPointerBuffer || null == encodedLengthPointer) {
            throw new IOException("must call all parameters declaration methods first");
        }

        resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultPadding);

        resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        resultPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer) + pointerOffset));
        encodedResultPointer = encodeLengthPointer(Pointer.nativeValue(resultPointerBuffer));

        // Arguments go in the order result, payload, length; the routine's return value is ignored
        // and the outcome is read from the result slot.
        TeeNativeLibA.INSTANCE.OekM9OujrRS(encodedResultPointer, encodedPointerBuffer, encodedLengthPointer);

        return resultBuffer.getInt(pointerOffset);
    }

    /**
     * setBytes reallocates the payload from inOut, and len is passed separately, so it may differ
     * from inOut.length; after the call, inOut.length bytes are copied back into inOut.
     */
    public int invokeWithBuffer(byte[] inOut, int len) throws IOException {
        setBytes(inOut);
        setLength(len);
        int retVal = invokeNativeReturningInt();
        writeBytes(inOut);
        return retVal;
    }
}
