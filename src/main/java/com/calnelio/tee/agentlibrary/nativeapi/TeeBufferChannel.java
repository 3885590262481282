package com.calnelio.tee.agentlibrary.nativeapi;

import common.util.math.bits.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class TeeBufferChannel {
    /**
     * Holds the same text as the name of the native entry point called in invoke.
     */
    public static String encodedKey = new String("sQTvpRWKLqfSv");

    /**
     * Each buffer gets extra padding, and its data starts at a fixed offset inside it. The padding
     * must stay larger than the offset or the data runs past the block. For cmd, 89 - 74 leaves 15
     * spare bytes after the data.
     */
    public static int cmdBufferPadding = 89;
    public static int cmdOffset = 74;

    public static int cmdSizePadding = 133;
    public static int cmdSizeOffset = 98;

    public static int respBufferPadding = 97;
    public static int respOffset = 84;

    public static int rspIntPadding = 113;
    public static int rspIntOffset = 70;

    public static int resultSizePadding = 125;
    public static int resultOffset = 82;

    public int cmdSize;
    public Memory cmdBuffer;
    public Memory cmdPointerBuffer;
    public Memory cmdEncodedPointer;

    public Memory cmdSizeBuffer;
    public Memory cmdSizeEncodedPointer;

    public int respSize;
    public Memory respBuffer;
    public Memory respPointerBuffer;
    public Memory respEncodedPointer;

    public int rspIntCount;
    public Memory rspIntBuffer;
    public Memory rspIntPointerBuffer;
    public Memory rspIntEncodedPointer;

    public Memory resultBuffer;
    public Memory resultPointerBuffer;
    public Memory resultEncodedPointer;

// cmd
    public TeeBufferChannel() {
        this.cmdSize = 0;
        this.cmdBuffer = null;
        this.cmdPointerBuffer = null;
        this.cmdEncodedPointer = null;

        this.cmdSizeBuffer = null;
        this.cmdSizeEncodedPointer = null;

        this.respSize = 0;
        this.respBuffer = null;
        this.respPointerBuffer = null;
        this.respEncodedPointer = null;

        this.rspIntCount = 0;
        this.rspIntBuffer = null;
        this.rspIntPointerBuffer = null;
        this.rspIntEncodedPointer = null;

        this.resultBuffer = null;
        this.resultPointerBuffer = null;
        this.resultEncodedPointer = null;
    }

    /**
     * Example: size 16 gives a 105-byte block with data at bytes 74 to 89. Any earlier block and
     * its pointer buffer are replaced, so pointers handed out before no longer refer to the
     * current buffer.
     */
    public void allocCmdBuffer(int size) {
        this.cmdSize = size;
        this.cmdBuffer = new Memory(Native.getNativeSize(byte.class) * size + cmdBufferPadding);
        this.cmdPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        // The pointer buffer holds the data address, and native code reaches the data through it.
        // Redirecting it later therefore needs no new encoding.
        this.cmdPointerBuffer.setPointer(0L, new Pointer(
                Pointer.nativeValue(this.cmdBuffer) + cmdOffset));
        // Only the masked address of the pointer buffer is passed on. Because that is a plain
        // number, only these Memory fields keep the blocks reachable while native code uses them.
        this.cmdEncodedPointer = xorPointerA(Pointer.nativeValue(this.cmdPointerBuffer));
    }

    public Pointer getCmdPointer() {
        if (this.cmdBuffer == null) {
            // Allocates on first use so the returned pointer always refers to a block.
            allocCmdBuffer(Native.POINTER_SIZE);
        }
        return this.cmdPointerBuffer.getPointer(0L);
    }

    public Object getCmdPointerObject() {
        if (this.cmdBuffer == null) {
            allocCmdBuffer(Native.POINTER_SIZE);
        }
        return this.cmdPointerBuffer.getPointer(0L);
    }

    /**
     * Allocation has to come first because it rewrites the pointer buffer. p then replaces the
     * data address, and cmdBuffer stays allocated but is no longer what the pointer refers to.
     */
    public void setCmdPointer(Pointer p) {
        allocCmdBuffer(Native.POINTER_SIZE);
        this.cmdPointerBuffer.setPointer(0L, p);
    }

    /**
     * Needs an earlier allocation because it writes into the existing pointer buffer.
     */
    public void setCmdPointerAddr(long cmdBufferPtr) throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        this.cmdPointerBuffer.setPointer(0L, new Pointer(cmdBufferPtr));
    }

    public byte[] getCmdBytes() throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        byte[] buf = new byte[this.cmdSize];
        this.cmdBuffer.read(0 + cmdOffset, buf, 0, this.cmdSize);
        return buf;
    }

    public void fillCmdBytes(byte[] buf) throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        this.cmdBuffer.read(0 + cmdOffset, buf, 0, buf.length);
    }

    public byte getCmdByte(int index) throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        return this.cmdBuffer.getByte(index + cmdOffset);
    }

    public void setCmdByte(int index, byte value) throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        this.cmdBuffer.setByte(index + cmdOffset, value);
    }

    /**
     * The argument is a byte count read from the start of the data, not a position.
     */
    public byte[] readCmdBytes(int offset) throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        byte[] buf = new byte[offset];
        this.cmdBuffer.read(0 + cmdOffset, buf, 0, offset);
        return buf;
    }

    /**
     * One extra byte holds the terminating zero that readCmdString stops at. An empty string gives
     * a one-byte buffer holding only that zero.
     */
    public void writeCmdString(String s, Charset charset) {
        byte[] buf = s.getBytes(charset);
        allocCmdBuffer(buf.length + 1);
        this.cmdBuffer.write(0 + cmdOffset, buf, 0, buf.length);
        this.cmdBuffer.setByte(buf.length + cmdOffset, (byte) 0);
    }

    public void setCmdString(String s) {
        writeCmdString(s, Charset.defaultCharset());
    }

    public String readCmdString(String encoding) throws IOException {
        if (this.cmdBuffer == null) {
            throw new IOException("must call setPCmdByteBufferSize first");
        }
        return this.cmdBuffer.getString(0 + cmdOffset, encoding);
    }

    public String getCmdString() throws IOException {
        return readCmdString(Charset.defaultCharset().name());
    }

    /**
     * Unlike writeCmdString, this writes no terminating zero.
     */
    public void setCmdBytes(byte[] buf) {
        allocCmdBuffer(buf.length);
        this.cmdBuffer.write(0 + cmdOffset, buf, 0, buf.length);
    }

    public void setCmdArray(Object array) {
        allocCmdBuffer(Native.POINTER_SIZE);
        this.cmdPointerBuffer.write(0L, (byte[]) array, 0, Native.POINTER_SIZE);
    }

    // Scrambles a pointer address byte by byte with a rolling key
    private Memory hashPointer(long address) {
        Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];
        int index = 0;
        for (int k = 0; k < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); k++) {
            int shift = k * 8;
            bytes[k] = (byte) (int) ((255L << shift & address) >> shift);
        }

        // Each byte is XORed with the low byte of a rolling key. The key is then shifted and
        // multiplied by the complement of the unmasked byte, so every later byte depends on the
        // earlier ones. Int overflow in the multiply is part of the result.
        int key = 1645703752;
        for (int k = 0; k < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); k++) {
            int inverted = ~(bytes[k] & 0xff);
            bytes[k] ^= (byte) (key & 0xff);
            int shiftedLeft = key << BitMath.leftShiftCount(int.class, 8, k);
            int shiftBase = BitMath.shiftBase(int.class, 8, -1);
            key = (key >>> BitMath.rightShiftCount(int.class, 8, k, shiftBase) | shiftedLeft) * inverted;
        }

        long value = 0L;
        for (; index < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); index++) {
            // Bytes are put back in the order they were split, lowest byte first.
            value |= (long) (bytes[index] & 0xff) << index * 8;
        }

        buffer.setLong(0L, value);
        return buffer;
    }

    // Masks a pointer address with a fixed key
    private Memory xorPointerA(long address) {
        Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
        // The key fits in 32 bits, so only the low half of the address changes.
        buffer.setLong(0L, address ^ 0x5bd09255L);
        return buffer;
    }

// resp buffer
    public void allocRespBuffer(int size) {
        this.respSize = size;
        this.respBuffer = new Memory(Native.getNativeSize(byte.class) * size + respBufferPadding);
        this.respPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.respPointerBuffer.setPointer(0L, new Pointer(
                Pointer.nativeValue(this.respBuffer) + respOffset));
        // Each pointer has its own masking. The cmd, cmd size and int buffers use fixed keys,
        // while resp and result use the rolling scramble.
        this.respEncodedPointer = hashPointer(Pointer.nativeValue(this.respPointerBuffer));
    }

    public Pointer getRespPointer() {
        if (this.respBuffer == null) {
            allocRespBuffer(Native.POINTER_SIZE);
        }
        return this.respPointerBuffer.getPointer(0L);
    }

    public Object getRespPointerObject() {
        if (this.respBuffer == null) {
            allocRespBuffer(Native.POINTER_SIZE);
        }
        return this.respPointerBuffer.getPointer(0L);
    }

    public void setRespPointer(Pointer p) {
        allocRespBuffer(Native.POINTER_SIZE);
        this.respPointerBuffer.setPointer(0L, p);
    }

    public void setRespPointerAddr(long respBufferPtr) throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        this.respPointerBuffer.setPointer(0L, new Pointer(respBufferPtr));
    }

    public byte[] getRespBytes() throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        byte[] buf = new byte[this.respSize];
        this.respBuffer.read(0 + respOffset, buf, 0, this.respSize);
        return buf;
    }

    public void fillRespBytes(byte[] buf) throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        this.respBuffer.read(0 + respOffset, buf, 0, buf.length);
    }

    public byte getRespByte(int index) throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        return this.respBuffer.getByte(index + respOffset);
    }

    public void setRespByte(int index, byte value) throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        this.respBuffer.setByte(index + respOffset, value);
    }

    public byte[] readRespBytes(int offset) throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        byte[] buf = new byte[offset];
        this.respBuffer.read(0 + respOffset, buf, 0, offset);
        return buf;
    }

    public void writeRespString(String s, Charset charset) {
        byte[] buf = s.getBytes(charset);
        allocRespBuffer(buf.length + 1);
        this.respBuffer.write(0 + respOffset, buf, 0, buf.length);
        this.respBuffer.setByte(buf.length + respOffset, (byte) 0);
    }

    public void setRespString(String s) {
        writeRespString(s, Charset.defaultCharset());
    }

    public String readRespString(String encoding) throws IOException {
        if (this.respBuffer == null) {
            throw new IOException("must call setPRespByteBufferSize first");
        }
        return this.respBuffer.getString(0 + respOffset, encoding);
    }

    public String getRespString() throws IOException {
        return readRespString(Charset.defaultCharset().name());
    }

    public void setRespBytes(byte[] buf) {
        allocRespBuffer(buf.length);
        this.respBuffer.write(0 + respOffset, buf, 0, buf.length);
    }

    public void setRespArray(Object array) {
        allocRespBuffer(Native.POINTER_SIZE);
        this.respPointerBuffer.write(0L, (byte[]) array, 0, Native.POINTER_SIZE);
    }

    // Scrambles a pointer address byte by byte with a rolling key
    private Memory mixPointer(long address) {
        Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
        byte[] bytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];
        int index = 0;
        for (int k = 0; k < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); k++) {
            int shift = k * 8;
            bytes[k] = (byte) (int) ((255L << shift & address) >> shift);
        }

        int key = 1612130774;
        for (int k = 0; k < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); k++) {
            int inverted = ~(bytes[k] & 0xff);
            bytes[k] ^= (byte) (key & 0xff);
            int shiftedLeft = key << BitMath.leftShiftCount(int.class, 8, k);
            int shiftBase = BitMath.shiftBase(int.class, 8, -1);
            key = (key >>> BitMath.rightShiftCount(int.class, 8, k, shiftBase) | shiftedLeft) * inverted;
        }

        long value = 0L;
        for (; index < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); index++) {
            value |= (long) (bytes[index] & 0xff) << index * 8;
        }

        buffer.setLong(0L, value);
        return buffer;
    }
// int buffer
    public void allocRspInts(int count) {
        this.rspIntCount = count;
        // The block size counts ints, but the data offset is in bytes and is not scaled. With
        // 4-byte ints, 4 ints give 16 + 113 = 129 bytes, and the data starts at byte 70.
        this.rspIntBuffer = new Memory(Native.getNativeSize(int.class) * count + rspIntPadding);
        this.rspIntPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.rspIntPointerBuffer.setPointer(0L, new Pointer(
                Pointer.nativeValue(this.rspIntBuffer) + rspIntOffset));
        this.rspIntEncodedPointer = xorPointerB(Pointer.nativeValue(this.rspIntPointerBuffer));
    }

    public void setRspInts(int[] ints) {
        allocRspInts(ints.length);
        this.rspIntBuffer.write(0 + rspIntOffset, ints, 0, ints.length);
    }

    public void setRspIntPointerAddr(long rspSizeIntBufferPtr) throws IOException {
        if (this.rspIntBuffer == null) {
            throw new IOException("must call setPRspSizeIntBufferSize first");
        }
        this.rspIntPointerBuffer.setPointer(0L, new Pointer(rspSizeIntBufferPtr));
    }

    public int[] getRspInts() throws IOException {
        if (this.rspIntBuffer == null) {
            throw new IOException("must call setPRspSizeIntBufferSize first");
        }
        int[] ints = new int[this.rspIntCount];
        this.rspIntBuffer.read(0 + rspIntOffset, ints, 0, this.rspIntCount);
        return ints;
    }

    public void fillRspInts(int[] ints) throws IOException {
        if (this.rspIntBuffer == null) {
            throw new IOException("must call setPRspSizeIntBufferSize first");
        }
        this.rspIntBuffer.read(0 + rspIntOffset, ints, 0, ints.length);
    }

    public int getRspInt(int index) throws IOException {
        if (this.rspIntBuffer == null) {
            throw new IOException("must call setPRspSizeIntBufferSize first");
        }
        return this.rspIntBuffer.getInt(index + rspIntOffset);
    }

    public void setRspInt(int index, int value) throws IOException {
        if (this.rspIntBuffer == null) {
            throw new IOException("must call setPRspSizeIntBufferSize first");
        }
        this.rspIntBuffer.setInt(index + rspIntOffset, value);
    }

    public int[] readRspInts(int offset) throws IOException {
        if (this.rspIntBuffer == null) {
            throw new IOException("must call setPRspSizeIntBufferSize first");
        }
        int[] buf = new int[offset];
        this.rspIntBuffer.read(0 + rspIntOffset, buf, 0, offset);
        return buf;
    }

    // Masks a pointer address with a fixed key
    private Memory xorPointerB(long address) {
        Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
        buffer.setLong(0L, address ^ 0x77ea0cc1L);
        return buffer;
    }

// result buffer
    public int invoke() throws IOException {
        // All four inputs must be set first. The result buffer is built below, so it is not
        // checked here.
        if (this.cmdEncodedPointer == null || this.cmdSizeEncodedPointer == null
                || this.respEncodedPointer == null || this.rspIntEncodedPointer == null) {
            throw new IOException("must call all parameters declaration methods first");
        }
        // Recreated on every call, and the previous result block is dropped.
        this.resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultSizePadding);
        this.resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.resultPointerBuffer.setPointer(0L, new Pointer(
                Pointer.nativeValue(this.resultBuffer) + resultOffset));
        this.resultEncodedPointer = mixPointer(Pointer.nativeValue(this.resultPointerBuffer));

        // Arguments are result, cmd, cmd size, resp and ints, all passed as masked addresses.
        TeeFiveArgFunctions.instance.sQTvpRWKLqfSv(this.resultEncodedPointer, this.cmdEncodedPointer,
                this.cmdSizeEncodedPointer, this.respEncodedPointer, this.rspIntEncodedPointer);
        // Reads the int at the same offset the result pointer buffer was set to.
        return this.resultBuffer.getInt(resultOffset);
    }

    // Sets all buffers, runs the native call and copies the buffers back into the given arrays
    public int transact(byte[] cmd, int cmdSizeValue, byte[] resp, int[] rspInts) throws IOException {
        // Every setter must run before invoke, which rejects missing inputs. cmdSizeValue is
        // passed as given and need not match cmd.length.
        setCmdBytes(cmd);
        setCmdSizeIntValue(cmdSizeValue);
        setRespBytes(resp);
        setRspInts(rspInts);
        int result = invoke();
        // Copying back only after the call lets changes made by native code reach the caller's
        // arrays. Each buffer was sized from the same array, so these reads fit.
        fillCmdBytes(cmd);
        fillRespBytes(resp);
        fillRspInts(rspInts);
        return result;
    }

// cmd size
    public void setCmdSizeIntValue(int size) {
        // Unlike the other inputs, the masked value is the address of the int itself, with no
        // pointer buffer in between.
        this.cmdSizeBuffer = new Memory(Native.getNativeSize(int.class) * 1 + cmdSizePadding);
        this.cmdSizeBuffer.setInt(cmdSizeOffset + 0, size);
        this.cmdSizeEncodedPointer = xorPointerC(
                Pointer.nativeValue(this.cmdSizeBuffer) + cmdSizeOffset);
    }

    public int getCmdSize() throws IOException {
        if (this.cmdSizeBuffer == null) {
            throw new IOException("must call setCmdSizeIntValue first");
        }
        return this.cmdSizeBuffer.getInt(0 + cmdSizeOffset);
    }

    // Masks a pointer address with a fixed key
    private Memory xorPointerC(long address) {
        Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
        buffer.setLong(0L, address ^ 0x665e09c9L);
        return buffer;
    }
}
