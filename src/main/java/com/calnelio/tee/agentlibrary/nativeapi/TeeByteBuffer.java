package com.calnelio.tee.agentlibrary.nativeapi;

import runtime.math.bits.util.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Data buffer wrapper that assembles the parameter blocks handed
 * to the native entry point.
 *
 * Internally it owns three regions:
 *   - the raw payload (bytes, a string or a pointer, depending on usage)
 *   - an int length slot
 *   - an int output slot
 * Each region is reached through an indirection block whose address
 * is passed on in keyed form.
 *
 * The native function is then invoked with the keyed addresses and
 * the resulting int32 is read back.
 */
public class TeeByteBuffer {
    /**
     * Holds the same text as the name of the native method called in invokeNativeReturningInt.
     */
    public static String Modpipe = new String("vDvElOef0d2l");

    public int bufferSize = 0;
    public Memory dataBuffer = null;            // raw payload region
    public Memory pointerBuffer = null;         // indirection #1
    public Memory keyedPointerBuffer = null;    // indirection #1, keyed
    public Memory lengthBuffer = null;
    public Memory keyedLengthPointer = null;
    public Memory resultBuffer = null;
    public Memory resultPointerBuffer = null;
    public Memory keyedResultPointer = null;

    /**
     * These layout values are shared by all instances and are read again on every access. They
     * must not change while any buffer built with them is still in use. Each slot fits inside its
     * block: the payload starts at 98 and ends at 98 + size, which is at most size + 153.
     */
    public static int bufferHeaderSize = 153;
    public static int dataOffset = 98;
    public static int lengthHeaderSize = 123;
    public static int lengthOffset = 68;
    public static int resultPadding  = 111;
    public static int pointerOffset  = 82;

    private Memory encodeLengthPointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        // The key is a positive int literal, so after widening its upper 32 bits are zero and only
        // the low half of the address changes.
        encoded.setLong(0, address ^ 0x26e36060);
        return encoded;
    }

    private Memory encodeResultPointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        encoded.setLong(0, address ^ 0x229cc8df);
        return encoded;
    }

    private Memory encodeBufferPointer(long address) {
        Memory encoded = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];

        // Split the 64 bit address into single bytes.
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            // The arithmetic shift sign-extends when bit 63 is set, but the byte cast keeps only
            // the low eight bits, so each entry is exact. For example, 0x1234 gives bytes 0x34 and
            // 0x12, then zeros.
            bytes[i] = (byte) ((0xffL << (8 * i) & address) >> (8 * i));
        }

        // Rolling mix: each byte is XORed with the low byte of a running
        // counter, which is then mixed with the byte's original value.
        int counter = 540333331;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            // This is taken before the XOR, so the counter follows the original bytes. Reordering
            // these lines or the loop changes the encoded value.
            int bit = ~(bytes[i] & 0xff);
            bytes[i] = (byte) (bytes[i] ^ (counter & 0xff));
            counter = (counter << BitMath.leftShiftAmount(int.class, 8, i)) | (counter >>> BitMath.rightShiftAmount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1)));
            counter *= bit;
        }

        // Repackage the masked bytes into a single long again.
        long masked = 0;
        for (int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++) {
            // The mask stops a negative byte such as 0x80 from sign-extending into the upper bits.
            masked |= (long) (bytes[i] & 0xff) << (8 * i);
        }

        encoded.setLong(0, masked);
        return encoded;
    }

    /**
     * This replaces every data-side block and discards earlier contents. It then re-keys the
     * pointer, because the indirection block now has a new address.
     */
    public void allocate(int size) {
        bufferSize = size;
        dataBuffer = new Memory(Native.getNativeSize(byte.class) * size + bufferHeaderSize);

        pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        // The native side gets an address inside the payload region, not the start of the block.
        pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(dataBuffer) + dataOffset));
        keyedPointerBuffer = encodeResultPointer(Pointer.nativeValue(pointerBuffer));
    }

    public void setBytes(byte[] values) {
        allocate(values.length);
        dataBuffer.write(0 + dataOffset, values, 0, values.length);
    }

    public void setByteAt(int index, byte value) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call setArrayByteBufferSize first");
        }
        dataBuffer.setByte(index + dataOffset, value);
    }

    public byte getByteAt(int index) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call setArrayByteBufferSize first");
        }
        return dataBuffer.getByte(index + dataOffset);
    }

    public byte[] getBytes() throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call setArrayByteBufferSize first");
        }
        byte[] returnValues = new byte[bufferSize];
        dataBuffer.read(0 + dataOffset, returnValues, 0, returnValues.length);
        return returnValues;
    }

    public byte[] readBytes(int len) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call setArrayByteBufferSize first");
        }
        byte[] returnValues = new byte[len];
        dataBuffer.read(0 + dataOffset, returnValues, 0, returnValues.length);
        return returnValues;
    }

    public void writeBytes(byte[] bytes) throws IOException {
        if (null == dataBuffer) {
            throw new IOException("must call setArrayByteBufferSize first");
        }
        dataBuffer.read(0 + dataOffset, bytes, 0, bytes.length);
    }

    public void writeString(String message, Charset charset) {
        byte[] tmplbyte = message.getBytes(charset);
        // The extra byte holds the NUL written below, so readStringWithCharset stops there.
        allocate(tmplbyte.length + 1);  // make room for the terminator
        dataBuffer.write(0 + dataOffset, tmplbyte, 0, tmplbyte.length);
        dataBuffer.setByte(tmplbyte.length + dataOffset, (byte) 0x00);
    }

    public void writeStringDefault(String message) {
        writeString(message, Charset.defaultCharset());
    }

    public void setPointer(Pointer p) {
        allocate(Native.POINTER_SIZE);
        pointerBuffer.setPointer(0, p);
    }

    public void setObject(Object p) {
        allocate(Native.POINTER_SIZE);
        pointerBuffer.write(0, (byte[]) p, 0, Native.POINTER_SIZE);
    }

    public void setPointerAddress(long address) throws IOException {
        // Checking dataBuffer is enough because allocate always sets it together with
        // pointerBuffer.
        if (null == dataBuffer) {
            throw new IOException("must call setArrayByteBufferSize first");
        }
        // Only the indirection is redirected. The keyed address still names pointerBuffer, and
        // getBytes still reads dataBuffer.
        pointerBuffer.setPointer(0, new Pointer(address));
    }

    public Pointer getPointer() {
        // Allocates on first use, so pointerBuffer is never null below.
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
            throw new IOException("must call setArrayByteBufferSize first");
        }
        return dataBuffer.getString(0 + dataOffset, charset);
    }

    public void setLength(int len) {
        // The int sits at bytes 68 to 71 of a 127-byte block.
        lengthBuffer = new Memory(Native.getNativeSize(int.class) * 1 + lengthHeaderSize);
        lengthBuffer.setInt(0 + lengthOffset, len);

        long rawAddress = Pointer.nativeValue(lengthBuffer) + lengthOffset;
        keyedLengthPointer = encodeBufferPointer(rawAddress);
    }

    public int getLength() throws IOException {
        if (null == lengthBuffer) {
            throw new IOException("must call setArray_sizeIntValue first");
        }
        return lengthBuffer.getInt(0 + lengthOffset);
    }

    /**
     * Hands the three keyed pointers to the native entry point and
     * pulls the final 32 bit result back out of the output slot.
     */
    public int invokeNativeReturningInt() throws IOException {
        // allocate (through any setter) and setLength must both run first. The output slot is
        // rebuilt on every call.
        if (null == keyedPointerBuffer || null == keyedLengthPointer) {
            throw new IOException("must call all parameters declaration methods first");
        }

        // Output slot is a 32-bit integer.
        resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultPadding);

        // Indirection block for the output slot.
        resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        // The int sits at bytes 82 to 85 of a 115-byte block, and the read below uses the same
        // offset.
        resultPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer) + pointerOffset));
        keyedResultPointer = encodeLengthPointer(Pointer.nativeValue(resultPointerBuffer));

        // Every block is held in a field so that JNA does not free memory that the keyed addresses
        // still point into.
        TeeThreeArgFunctions.instance.vDvElOef0d2l(keyedResultPointer, keyedPointerBuffer, keyedLengthPointer);

        return resultBuffer.getInt(pointerOffset);
    }

    /**
     * Convenience helper that fills the buffer, writes the length,
     * invokes the native entry point and then copies the bytes back
     * into the caller supplied array.
     */
    public int invokeWithBuffer(byte[] inOut, int len) throws IOException {
        // The buffer is sized from inOut.length. len is passed separately and is not checked
        // against it.
        setBytes(inOut);
        setLength(len);
        int retVal = invokeNativeReturningInt();
        // Reached only after the native call returns without throwing.
        writeBytes(inOut);
        return retVal;
    }
}
