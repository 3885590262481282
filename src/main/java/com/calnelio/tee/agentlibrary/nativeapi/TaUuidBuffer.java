/*
 * Prepares native memory for a three-argument library call that takes a uuid byte buffer and an
 * int length, and returns the call's int result. The uuid bytes sit at offset 94 in a padded
 * block, with a pointer cell aimed at them. The length int sits at offset 76 in its own block.
 * Each block's address reaches the native side only as an 8-byte handle, XOR-masked for the uuid
 * and byte-scrambled for the length and result. invokeLengthCall needs both input handles set, and
 * invokeUuidCall sets them, calls, and copies the uuid bytes back.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.runtime.support.bits.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class TaUuidBuffer {
    public static String tagText = new String("SVDrjS67PPZ");
    /**
     * For example, a 16-byte uuid gives a 125-byte block with data at 94 to 109 and 15 spare bytes
     * after it.
     */
    public static int bufferPad = 109;
    public static int dataOffset = 94;
    /**
     * The length block is 4+123 = 127 bytes with the int at 76 to 79, and the result block is 115
     * bytes with the int at 74 to 77.
     */
    public static int sizeIntPad = 123;
    public static int sizeIntOffset = 76;
    public static int resultIntPad = 111;
    public static int resultIntOffset = 74;

    /**
     * Size from the last allocUuidBuffer, which readUuidBytesAll uses.
     */
    public int bufferSize = 0;
    public Memory uuidBuffer = null;
    public Memory uuidPtrBuffer = null;
    public Memory uuidHandle = null;
    public Memory lengthBuffer = null;
    public Memory lengthHandle = null;
    public Memory resultBuffer = null;
    public Memory resultPtrBuffer = null;
    public Memory resultHandle = null;

    private Memory maskUuidHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        // Only the low 32 bits of the address change. Applying the same XOR again restores it.
        buffer.setLong(0, value ^ 0x68731d7L);
        return buffer;
    }

    public int invokeLengthCall() throws IOException {
        // Only the two input handles are checked.
        if (uuidHandle == null || lengthHandle == null) {
            throw new IOException("must call all parameters declaration methods first");
        }
        resultBuffer = new Memory(Native.getNativeSize(int.class)*1+resultIntPad);
        resultPtrBuffer = new Memory(Native.getNativeSize(long.class)*1);
        resultPtrBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer)+resultIntOffset));
        // The result handle reuses shuffleUuidHandle's key.
        resultHandle = shuffleUuidHandle(Pointer.nativeValue(resultPtrBuffer));
        // The result handle goes first, then uuid, then length.
        TeeNativeLibC.INSTANCE.SVDrjS67PPZ(resultHandle, uuidHandle, lengthHandle);
        return resultBuffer.getInt(resultIntOffset);
    }

    public void writeUuidCharset(String value, Charset charset) {
        byte[] bytes = value.getBytes(charset);
        // Adds one byte for the zero terminator that readUuidString stops at.
        this.allocUuidBuffer(bytes.length+1);
        long bufferOffset = 0 + dataOffset;
        this.uuidBuffer.write(bufferOffset, bytes, 0, bytes.length);
        this.uuidBuffer.setByte(bytes.length+dataOffset, (byte) 0);
    }

    public byte readUuidByte(int index) throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        // The index is not checked against bufferSize, only against the whole padded block.
        return uuidBuffer.getByte(index+dataOffset);
    }

    public void writeUuidByte(int index, byte value) throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        uuidBuffer.setByte(index+dataOffset, value);
    }

    public void allocUuidBuffer(int size) {
        bufferSize = size;
        // Replaces any earlier buffer and pointer cell. The handle encodes the cell's address,
        // which is two hops from the data.
        uuidBuffer = new Memory(size*Native.getNativeSize(byte.class)+bufferPad);
        uuidPtrBuffer = new Memory(Native.getNativeSize(long.class)*1);
        uuidPtrBuffer.setPointer(0, new Pointer(Pointer.nativeValue(uuidBuffer)+dataOffset));
        uuidHandle = maskUuidHandle(Pointer.nativeValue(uuidPtrBuffer));
    }

    public byte[] readUuidBytesSized(int size) throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        byte[] buffer = new byte[size];
        long bufferOffset = 0 + dataOffset;
        uuidBuffer.read(bufferOffset, buffer, 0, buffer.length);
        return buffer;
    }

    public void writeUuidObject(Object value) {
        this.allocUuidBuffer(Native.POINTER_SIZE);
        // value must be a byte[] of at least POINTER_SIZE bytes, since it overwrites the pointer
        // cell.
        this.uuidPtrBuffer.write(0, (byte[]) value, 0, Native.POINTER_SIZE);
    }

    public void writeUuidArray(byte[] value) {
        // An empty array still yields a 109-byte block with a valid pointer cell.
        this.allocUuidBuffer(value.length);
        long bufferOffset = 0 + dataOffset;
        this.uuidBuffer.write(bufferOffset, value, 0, value.length);
    }

    public Object getUuidObject() {
        if (uuidBuffer == null) {
            // Lazily allocates a pointer-sized buffer. Without a repoint, the result is the data
            // address at base plus 94.
            this.allocUuidBuffer(Native.POINTER_SIZE);
        }
        return uuidPtrBuffer.getPointer(0);
    }

    public Pointer getUuidPointer() {
        if (uuidBuffer == null) {
            this.allocUuidBuffer(Native.POINTER_SIZE);
        }
        return uuidPtrBuffer.getPointer(0);
    }

    public String readUuidStringDefault() throws IOException {
        return this.readUuidString(Charset.defaultCharset().name());
    }

    public void setUuidAddress(long value) throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        // uuidHandle still names this cell, so the next call follows the new address.
        uuidPtrBuffer.setPointer(0, new Pointer(value));
    }

    public void writeUuidStringDefault(String value) {
        this.writeUuidCharset(value, Charset.defaultCharset());
    }

    public void writeUuidBytes(byte[] buffer) throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        long bufferOffset = 0 + dataOffset;
        // Copies from native memory into the caller's array, so invokeUuidCall can return results
        // in uuid.
        uuidBuffer.read(bufferOffset, buffer, 0, buffer.length);
    }

    public void setLengthInt(int value) {
        lengthBuffer = new Memory((Native.getNativeSize(int.class))*1+sizeIntPad);
        lengthBuffer.setInt(0+sizeIntOffset, value);
        // The handle scrambles the address of the int itself, which is one hop.
        lengthHandle = shuffleLengthHandle(Pointer.nativeValue(lengthBuffer)+sizeIntOffset);
    }

    // Scrambles the address bytes with a rolling key before it is handed to the native side.
    private Memory shuffleLengthHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        byte[] bytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int i = 0; i < bytes.length; i++) {
            int shiftSize = i*8;
            bytes[i] = (byte) (((0xFFL << shiftSize) & value) >> shiftSize);
        }
        // Follows the scramble steps of shuffleUuidHandle with a different starting key.
        int n = 34391209;
        for (int i = 0; i < bytes.length; i++) {
            int inverted = ~(bytes[i] & 0xff);
            bytes[i] ^= (byte) (n & 0xff);
            int shiftedLeft = n << BitMath.leftShiftAmount(int.class, 8, i);
            int width = BitMath.widthBits(int.class, 8, -1);
            n = ((n >>> BitMath.rightShiftAmount(int.class, 8, i, width)) | shiftedLeft) * inverted;
        }
        long resultValue = (long)0;
        for (int i = 0; i < bytes.length; i++) {
            resultValue = resultValue | (((long)(bytes[i] & 0xff)) << (8 * i));
        }
        buffer.setLong(0, resultValue);
        return buffer;
    }

    public byte[] readUuidBytesAll() throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        // Copies exactly bufferSize bytes.
        byte[] buffer = new byte[bufferSize];
        long bufferOffset = 0 + dataOffset;
        uuidBuffer.read(bufferOffset, buffer, 0, buffer.length);
        return buffer;
    }

    public String readUuidString(String charsetName) throws IOException {
        if (uuidBuffer == null) {
            throw new IOException("must call setPTaUuidByteBufferSize first");
        }
        return this.uuidBuffer.getString(0+dataOffset, charsetName);
    }

    // Scrambles the address bytes with a rolling key before it is handed to the native side.
    private Memory shuffleUuidHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        byte[] bytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int i = 0; i < bytes.length; i++) {
            int shiftSize = i*8;
            bytes[i] = (byte) (((0xFFL << shiftSize) & value) >> shiftSize);
        }
        int n = 177861547;
        for (int i = 0; i < bytes.length; i++) {
            int inverted = ~(bytes[i] & 0xff);
            bytes[i] ^= (byte) (n & 0xff);
            int shiftedLeft = n << BitMath.leftShiftAmount(int.class, 8, i);
            int width = BitMath.widthBits(int.class, 8, -1);
            n = ((n >>> BitMath.rightShiftAmount(int.class, 8, i, width)) | shiftedLeft) * inverted;
        }
        long resultValue = (long)0;
        for (int i = 0; i < bytes.length; i++) {
            resultValue = resultValue | (((long)(bytes[i] & 0xff)) << (8 * i));
        }
        buffer.setLong(0, resultValue);
        return buffer;
    }

    public void setUuidPointer(Pointer value) {
        this.allocUuidBuffer(Native.POINTER_SIZE);
        // Allocates a fresh block, then aims the cell at the caller's memory instead of
        // uuidBuffer's data.
        this.uuidPtrBuffer.setPointer(0, value);
    }

    public int readLengthInt() throws IOException {
        if (lengthBuffer == null) {
            throw new IOException("must call setLengthIntValue first");
        }
        return lengthBuffer.getInt(0+sizeIntOffset);
    }

    // Fills the native parameters, runs the call and copies the buffer back into the given array.
    public int invokeUuidCall(byte[] uuid, int length) throws IOException {
        // Buffer and length are set before the call. The length argument is stored as given, not
        // checked against uuid.length.
        writeUuidArray(uuid);
        setLengthInt(length);
        int result = this.invokeLengthCall();
        writeUuidBytes(uuid);
        return result;
    }

}
