/*
 * Prepares native memory for one six-argument library call and reads the results back. Each
 * argument sits at a fixed offset inside its own padded Memory block. The enc and mac byte data
 * each also get a separate pointer cell aimed at their data offset, while the enc size int, mac
 * size int and version short are stored directly. Each block's address reaches the native side
 * only as a handle: an 8-byte Memory holding that address masked by a constant XOR or by a
 * byte-wise rolling scramble. runSecureCall needs the five input handles set first.
 * invokeWithParams performs the whole sequence in the required order.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.runtime.support.bits.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class SecureRequestBuffers {
    public static String tagText = new String("bS6u5I0MU");
    /**
     * Each pad/offset pair sizes a block as data length plus pad and puts the data at the offset.
     * For example, 16 enc bytes give a 165-byte block with data at 98 to 113, leaving 51 spare
     * bytes after it.
     */
    public static int encBufferPad = 149;
    public static int encDataOffset = 98;
    public static int sizeIntPad = 139;
    public static int sizeIntOffset = 98;
    /**
     * With offset 84 and pad 135, n mac bytes occupy 84 to 83+n in an (n+135)-byte block, again
     * leaving 51 spare bytes.
     */
    public static int macBufferPad = 135;
    public static int macDataOffset = 84;
    public static int macSizePad = 127;
    public static int macSizeOffset = 88;
    /**
     * A short is 2 bytes, so the version block is 125 bytes with the value at 74 and 75.
     */
    public static int versionPad = 123;
    public static int versionOffset = 74;
    /**
     * The result block is 4+93 = 97 bytes, with the int at 70 to 73.
     */
    public static int resultIntPad = 93;
    public static int resultOffset = 70;

    /**
     * Records the size last passed to allocEncBuffer, which readEncBytes uses. It is separate from
     * the int stored in encSizeBuffer.
     */
    public int encSize = 0;
    /**
     * encBuffer holds the data, encPtrBuffer holds one pointer to encBuffer's data offset, and
     * encHandle holds the masked address of encPtrBuffer. The enc handle therefore reaches the
     * data in two hops.
     */
    public Memory encBuffer = null;
    public Memory encPtrBuffer = null;
    public Memory encHandle = null;
    /**
     * Unlike the byte buffers, encSizeHandle masks the address of the int itself, which is one
     * hop.
     */
    public Memory encSizeBuffer = null;
    public Memory encSizeHandle = null;
    public int macSize = 0;
    public Memory macBuffer = null;
    public Memory macPtrBuffer = null;
    public Memory macHandle = null;
    public Memory macSizeBuffer = null;
    public Memory macSizeHandle = null;
    public Memory versionBuffer = null;
    public Memory versionHandle = null;
    /**
     * All three result fields are rebuilt on every runSecureCall.
     */
    public Memory resultBuffer = null;
    public Memory resultPtrBuffer = null;
    public Memory resultHandle = null;

    /**
     * Only the low 32 bits of the address change, because the constant is below 2^32. XOR with the
     * same constant again restores the address.
     */
    private Memory maskEncHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        buffer.setLong(0, value ^ 0x75924755L);
        return buffer;
    }

    public byte readMacByte(int index) throws IOException {
        // The index is not checked against macSize. Memory only rejects offsets outside the whole
        // padded block.
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        return macBuffer.getByte(macDataOffset+index);
    }

    public Pointer getMacPointer() {
        if (macBuffer == null) {
            // Lazily allocates a pointer-sized buffer so the pointer cell exists. Unless it has
            // been repointed, the result is the address of macBuffer's data offset.
            this.allocMacBuffer(Native.POINTER_SIZE);
        }
        return macPtrBuffer.getPointer(0);
    }

    public Object getMacObject() {
        if (macBuffer == null) {
            this.allocMacBuffer(Native.POINTER_SIZE);
        }
        return macPtrBuffer.getPointer(0);
    }

    public void writeEncBytes(byte[] buffer) throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        long bufferOffset = 0 + encDataOffset;
        // Copies from native memory into the caller's array, filling buffer.length bytes from the
        // data offset. invokeWithParams relies on this to hand results back in enc.
        encBuffer.read(bufferOffset, buffer, 0, buffer.length);
    }

    public byte[] readMacBytes() throws IOException {
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        // The length comes from the last allocMacBuffer, not from the value in macSizeBuffer.
        byte[] buffer = new byte[macSize];
        long bufferOffset = 0 + macDataOffset;
        macBuffer.read(bufferOffset, buffer, 0, buffer.length);
        return buffer;
    }

    public int runSecureCall() throws IOException {
        // Only the handles are checked, so any of the allocation or setter routes satisfies this
        // test.
        if (encHandle == null || encSizeHandle == null || macHandle == null || macSizeHandle == null || versionHandle == null) {
            throw new IOException("must call all parameters declaration methods first");
        }
        // A fresh result block per call, with its pointer cell aimed at offset 70 and then masked
        // into resultHandle.
        resultBuffer = new Memory(Native.getNativeSize(int.class)*1+resultIntPad);
        resultPtrBuffer = new Memory(Native.getNativeSize(long.class)*1);
        resultPtrBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer)+resultOffset));
        resultHandle = maskResultHandle(Pointer.nativeValue(resultPtrBuffer));
        // The result handle goes first, followed by the five inputs in fixed order.
        TeeSixArgFunctions.instance.bS6u5I0MU(resultHandle, encHandle, encSizeHandle, macHandle, macSizeHandle, versionHandle);
        // Reads the int at the offset the result pointer cell was aimed at.
        return resultBuffer.getInt(resultOffset);
    }

    public void writeEncByte(int index, byte value) throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        // Index 0 is the first data byte, at absolute offset 98.
        encBuffer.setByte(index+encDataOffset, value);
    }

    public void setEncAddress(long value) throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        // encHandle still names the same pointer cell, so the next native call follows this new
        // address instead of encBuffer's data.
        encPtrBuffer.setPointer(0, new Pointer(value));
    }

    public short readVersionShort() throws IOException {
        if (versionBuffer == null) {
            throw new IOException("must call setVersionShortValue first");
        }
        return versionBuffer.getShort(0+versionOffset);
    }

    public byte readEncByte(int index) throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        return encBuffer.getByte(index+encDataOffset);
    }

    public String readMacStringDefault() throws IOException {
        return this.readMacString(Charset.defaultCharset().name());
    }

    public void setMacSizeInt(int value) {
        // A new block is built on every call, and the handle is rebuilt in the same step so it
        // never names the replaced block.
        macSizeBuffer = new Memory((Native.getNativeSize(int.class))*1+macSizePad);
        macSizeBuffer.setInt(0+macSizeOffset, value);
        macSizeHandle = shuffleMacSizeHandle(Pointer.nativeValue(macSizeBuffer)+macSizeOffset);
    }

    public void allocEncBuffer(int size) {
        encSize = size;
        // Replaces any earlier buffer and pointer cell, discarding earlier contents and any
        // address set by setEncAddress.
        encBuffer = new Memory(size*Native.getNativeSize(byte.class)+encBufferPad);
        encPtrBuffer = new Memory(Native.getNativeSize(long.class)*1);
        encPtrBuffer.setPointer(0, new Pointer(Pointer.nativeValue(encBuffer)+encDataOffset));
        // The handle encodes the address of the pointer cell, not of the data.
        encHandle = maskEncHandle(Pointer.nativeValue(encPtrBuffer));
    }

    // Scrambles the address bytes with a rolling key before it is handed to the native side.
    private Memory shuffleMacSizeHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        // Eight entries, since JNA reports 8 bytes for a Java long and 1 for a byte.
        byte[] bytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int i = 0; i < bytes.length; i++) {
            int shiftSize = i*8;
            // Extracts byte i, lowest first. The byte cast drops the sign bits that the arithmetic
            // shift brings in at i = 7.
            bytes[i] = (byte) (((0xFFL << shiftSize) & value) >> shiftSize);
        }
        int n = 1773715275;
        for (int i = 0; i < bytes.length; i++) {
            // The complement is taken before the XOR, so each later key depends on the plain
            // address bytes.
            int inverted = ~(bytes[i] & 0xff);
            bytes[i] ^= (byte) (n & 0xff);
            // The next key joins two shifts of n by BitMath amounts for position i and multiplies
            // by the complemented byte. Overflow wraps in int arithmetic.
            int shiftedLeft = n << BitMath.leftShiftAmount(int.class, 8, i);
            int width = BitMath.widthBits(int.class, 8, -1);
            n = ((n >>> BitMath.rightShiftAmount(int.class, 8, i, width)) | shiftedLeft) * inverted;
        }
        long resultValue = (long)0;
        for (int i = 0; i < bytes.length; i++) {
            // Reassembles the bytes lowest first. The & 0xff prevents sign extension from
            // overwriting higher bytes.
            resultValue = resultValue | (((long)(bytes[i] & 0xff)) << (8 * i));
        }
        buffer.setLong(0, resultValue);
        return buffer;
    }

    private Memory maskResultHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        buffer.setLong(0, value ^ 0x22f1078bL);
        return buffer;
    }

    public String readEncString(String charsetName) throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        // Reads from the data offset up to the first zero byte, which writeEncCharset places after
        // the text.
        return this.encBuffer.getString(0+encDataOffset, charsetName);
    }

    public byte[] readEncBytes() throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        // Copies exactly encSize bytes, the size from the last allocation.
        byte[] buffer = new byte[encSize];
        long bufferOffset = 0 + encDataOffset;
        encBuffer.read(bufferOffset, buffer, 0, buffer.length);
        return buffer;
    }

    public byte[] readEncBytesSized(int size) throws IOException {
        if (encBuffer == null) {
            throw new IOException("must call setPRespEncByteBufferSize first");
        }
        // The caller picks the length. Sizes above encSize read into the padding after the data.
        byte[] buffer = new byte[size];
        long bufferOffset = 0 + encDataOffset;
        encBuffer.read(bufferOffset, buffer, 0, buffer.length);
        return buffer;
    }

    public void writeEncStringDefault(String value) {
        this.writeEncCharset(value, Charset.defaultCharset());
    }

    public byte[] readMacBytesSized(int size) throws IOException {
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        byte[] buffer = new byte[size];
        long bufferOffset = 0 + macDataOffset;
        macBuffer.read(bufferOffset, buffer, 0, buffer.length);
        return buffer;
    }

    public Pointer getEncPointer() {
        if (encBuffer == null) {
            this.allocEncBuffer(Native.POINTER_SIZE);
        }
        return encPtrBuffer.getPointer(0);
    }

    public Object getEncObject() {
        if (encBuffer == null) {
            this.allocEncBuffer(Native.POINTER_SIZE);
        }
        return encPtrBuffer.getPointer(0);
    }

    // Scrambles the address bytes with a rolling key before it is handed to the native side.
    private Memory shuffleMacHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        byte[] bytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int i = 0; i < bytes.length; i++) {
            int shiftSize = i*8;
            bytes[i] = (byte) (((0xFFL << shiftSize) & value) >> shiftSize);
        }
        // Follows the same steps as shuffleMacSizeHandle, differing only in this starting key.
        int n = 1378773877;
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

    public String readEncStringDefault() throws IOException {
        return this.readEncString(Charset.defaultCharset().name());
    }

    public void writeEncArray(byte[] value) {
        // Allocates exactly value.length bytes. An empty array still yields a 149-byte block and a
        // valid pointer cell.
        this.allocEncBuffer(value.length);
        long bufferOffset = 0 + encDataOffset;
        this.encBuffer.write(bufferOffset, value, 0, value.length);
    }

    public int readEncSizeInt() throws IOException {
        if (encSizeBuffer == null) {
            throw new IOException("must call setIRespEncSizeIntValue first");
        }
        return encSizeBuffer.getInt(0+sizeIntOffset);
    }

    private Memory maskVersionHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        buffer.setLong(0, value ^ 0x3c59ff16L);
        return buffer;
    }

    public void writeEncCharset(String value, Charset charset) {
        byte[] bytes = value.getBytes(charset);
        // Adds one byte for the zero terminator. For example, "abc" in UTF-8 gives a 153-byte
        // block with text at 98 to 100 and the zero at 101.
        this.allocEncBuffer(bytes.length+1);
        long bufferOffset = 0 + encDataOffset;
        this.encBuffer.write(bufferOffset, bytes, 0, bytes.length);
        this.encBuffer.setByte(bytes.length+encDataOffset, (byte) 0);
    }

    public void writeEncObject(Object value) {
        this.allocEncBuffer(Native.POINTER_SIZE);
        // Overwrites the pointer cell with raw bytes, so value must be a byte[] of at least
        // POINTER_SIZE bytes or the cast or copy throws.
        this.encPtrBuffer.write(0, (byte[]) value, 0, Native.POINTER_SIZE);
    }

    public void allocMacBuffer(int size) {
        macSize = size;
        macBuffer = new Memory(size*Native.getNativeSize(byte.class)+macBufferPad);
        macPtrBuffer = new Memory(Native.getNativeSize(long.class)*1);
        macPtrBuffer.setPointer(0, new Pointer(Pointer.nativeValue(macBuffer)+macDataOffset));
        // The mac handle uses the byte scramble, while the enc handle uses the XOR mask.
        macHandle = shuffleMacHandle(Pointer.nativeValue(macPtrBuffer));
    }

    public String readMacString(String charsetName) throws IOException {
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        return this.macBuffer.getString(0+macDataOffset, charsetName);
    }

    private Memory maskEncSizeHandle(long value) {
        Memory buffer = new Memory(Native.getNativeSize(long.class)*1);
        buffer.setLong(0, value ^ 0x7f8d2baaL);
        return buffer;
    }

    public void setEncPointer(Pointer value) {
        this.allocEncBuffer(Native.POINTER_SIZE);
        // Allocates a fresh block, then points the cell at the caller's memory, so encBuffer's own
        // data is no longer reached through encHandle.
        this.encPtrBuffer.setPointer(0, value);
    }

    public void setEncSizeInt(int value) {
        encSizeBuffer = new Memory((Native.getNativeSize(int.class))*1+sizeIntPad);
        encSizeBuffer.setInt(0+sizeIntOffset, value);
        encSizeHandle = maskEncSizeHandle(Pointer.nativeValue(encSizeBuffer)+sizeIntOffset);
    }

    public void setMacPointer(Pointer value) {
        this.allocMacBuffer(Native.POINTER_SIZE);
        this.macPtrBuffer.setPointer(0, value);
    }

    public void writeMacByte(int index, byte value) throws IOException {
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        macBuffer.setByte(index+macDataOffset, value);
    }

    public void setMacAddress(long value) throws IOException {
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        // Repoints the cell that macHandle names, so the native call follows the given address.
        macPtrBuffer.setPointer(0, new Pointer(value));
    }

    public int readMacSizeInt() throws IOException {
        if (macSizeBuffer == null) {
            throw new IOException("must call setIRespMacSizeIntValue first");
        }
        return macSizeBuffer.getInt(0+macSizeOffset);
    }

    public void writeMacCharset(String value, Charset charset) {
        byte[] bytes = value.getBytes(charset);
        // Adds one byte for the zero terminator that readMacString stops at.
        this.allocMacBuffer(bytes.length+1);
        long bufferOffset = 0 + macDataOffset;
        this.macBuffer.write(bufferOffset, bytes, 0, bytes.length);
        this.macBuffer.setByte(bytes.length+macDataOffset, (byte) 0);
    }

    public void writeMacArray(byte[] value) {
        this.allocMacBuffer(value.length);
        long bufferOffset = 0 + macDataOffset;
        this.macBuffer.write(bufferOffset, value, 0, value.length);
    }

    public void writeMacStringDefault(String value) {
        this.writeMacCharset(value, Charset.defaultCharset());
    }

    public void writeMacObject(Object value) {
        this.allocMacBuffer(Native.POINTER_SIZE);
        // value must be a byte[] with at least POINTER_SIZE bytes.
        this.macPtrBuffer.write(0, (byte[]) value, 0, Native.POINTER_SIZE);
    }

    public void setVersionShort(short value) {
        versionBuffer = new Memory((Native.getNativeSize(short.class))*1+versionPad);
        versionBuffer.setShort(0+versionOffset, value);
        // The handle masks the address of the short itself, at base plus 74.
        versionHandle = maskVersionHandle(Pointer.nativeValue(versionBuffer)+versionOffset);
    }

    public void writeMacBytes(byte[] buffer) throws IOException {
        if (macBuffer == null) {
            throw new IOException("must call setPRespMacByteBufferSize first");
        }
        long bufferOffset = 0 + macDataOffset;
        // Copies from native memory into the caller's array, as writeEncBytes does for enc.
        macBuffer.read(bufferOffset, buffer, 0, buffer.length);
    }

    // Fills all native parameters, runs the call and copies the buffers back into the given arrays.
    public int invokeWithParams(byte[] enc, int encSize, byte[] mac, int macSize, short version) throws IOException {
        // The array writes replace earlier buffers, so addresses set beforehand are lost. The
        // encSize and macSize arguments are stored as given and are not checked against the array
        // lengths.
        writeEncArray(enc);
        setEncSizeInt(encSize);
        writeMacArray(mac);
        setMacSizeInt(macSize);
        setVersionShort(version);
        int result = this.runSecureCall();
        // The copy-back runs only after the native call and fills each array to its own length.
        writeEncBytes(enc);
        writeMacBytes(mac);
        return result;
    }

}
