/*
 * Puts bytes or a string into JNA native memory, hands a disguised address of that data to a
 * native function, and returns the int the native side leaves in a separate result slot. allocate
 * builds a fresh data buffer, a pointer cell holding the data's start address, and a masked copy
 * of that cell's address. The set and write methods fill the data, execute builds the result slot
 * the same way and makes the call, and the read methods copy data back out. Every accessor that
 * throws needs allocate to have run first, directly or through setBytes, setString, setContents or
 * setPointer(Pointer).
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.util.math.bits.BitMath;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class PCommandBuffer {
	/**
	 * Holds the same text as the native method name that execute calls; it is set only in the
	 * static block.
	 */
	public static String functionName = null;
	/**
	 * Header bytes added to every data buffer, with the payload starting at dataOffset inside it;
	 * a 10-byte payload gets a 147-byte buffer with data at bytes 94 to 103.
	 */
	public static int headerSize = 0;
	public static int dataOffset = 0;
	/**
	 * Same layout for the result slot that execute creates: one int read back from intDataOffset
	 * inside a buffer of 4 + intHeaderSize bytes.
	 */
	public static int intHeaderSize = 0;
	public static int intDataOffset = 0;
	public int bufferSize = 0;
	public com.sun.jna.Memory buffer = null;
	public com.sun.jna.Memory pointerBuffer = null;
	/**
	 * Holds only the masked numeric address of pointerBuffer, so pointerBuffer and buffer must
	 * stay referenced through their fields or JNA could free them before native code reads through
	 * the chain.
	 */
	public com.sun.jna.Memory encryptedPointer = null;
	public com.sun.jna.Memory intBuffer = null;
	public com.sun.jna.Memory intPointerBuffer = null;
	public com.sun.jna.Memory encryptedIntPointer = null;
	
	static {
		functionName = new String("hu4YwmLaM8scY6a");
		headerSize = 137;
		dataOffset = 94;
		intHeaderSize = 103;
		intDataOffset = 76;
	}
	
	public void allocate(final int size) {
		// Each call replaces every earlier buffer, so data written before is dropped. The chain
		// handed to native code runs from encryptedPointer to pointerBuffer to buffer +
		// dataOffset.
		bufferSize = size;
		buffer = new com.sun.jna.Memory( Native.getNativeSize(byte.class) * size + headerSize);
		pointerBuffer = new com.sun.jna.Memory(Native.getNativeSize(long.class));
		pointerBuffer.setPointer(0, new Pointer(com.sun.jna.Pointer.nativeValue(buffer) + dataOffset));
		encryptedPointer = maskPointer( com.sun.jna.Pointer.nativeValue(pointerBuffer) );
	}
	
	/**
	 * The buffer is sized to the array exactly, so readAll later returns buf.length bytes.
	 */
	public void setBytes(final byte[] buf) {
		allocate(buf.length);
		buffer.write(0 + dataOffset, buf, 0, buf.length);
	}
	
	public void setString(final String cmd) {
		this.writeString(cmd, java.nio.charset.Charset.defaultCharset() );
	}
	
	// XOR the address with a fixed key
	private com.sun.jna.Memory maskPointer(final long value) {
		com.sun.jna.Memory result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		// The constant fits in 32 bits and is positive, so only the low 32 bits of the address
		// change; XOR with the same constant again gives the address back.
		result.setLong(0, value ^ 0x1173f18dL);
		return result;
	}
	
	/**
	 * Allocates a pointer-sized data area, then overwrites the cell, so the masked chain leads to
	 * ptr rather than to the new buffer.
	 */
	public void setPointer(final com.sun.jna.Pointer ptr) {
		allocate( com.sun.jna.Native.POINTER_SIZE);
		pointerBuffer.setPointer(0, ptr);
	}
	
	public void setPointer(final long ptr) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		pointerBuffer.setPointer(0, new Pointer(ptr));
	}
	
	/**
	 * cmd must be a byte array of at least POINTER_SIZE bytes; its first POINTER_SIZE bytes become
	 * the raw address stored in the cell.
	 */
	public void setContents(final Object cmd) {
		allocate( com.sun.jna.Native.POINTER_SIZE);
		pointerBuffer.write(0, (byte[]) cmd, 0, com.sun.jna.Native.POINTER_SIZE);
	}
	
	public Object getValue() {
		// Allocates lazily, so a fresh object returns the address of its own new data area instead
		// of failing.
		if (buffer == null)
			allocate( com.sun.jna.Native.POINTER_SIZE );
		return pointerBuffer.getPointer(0);
	}
	
	public com.sun.jna.Pointer getPointer() {
		if (buffer == null)
			allocate( com.sun.jna.Native.POINTER_SIZE );
		return pointerBuffer.getPointer(0);
	}
	
	public void writeString(final String textToWrite, final java.nio.charset.Charset charset){
		final byte[] buf = textToWrite.getBytes(charset);
		// The extra byte holds the NUL, so readString stops at the end of the text; "abc" in UTF-8
		// gives a bufferSize of 4.
		allocate(buf.length + 1);
		buffer.write(0 + dataOffset, buf, 0, buf.length);
		buffer.setByte(buf.length + dataOffset, (byte) 0x0); // add a NULL term
	}
	
	/**
	 * Copies from native memory into buf, which is how invoke hands native changes back to the
	 * caller's array.
	 */
	public void writeBytes(final byte[] buf) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		buffer.read(0 + dataOffset, buf, 0, buf.length);
	}
	
	public void writeByte(final int index, final byte ch) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		// index counts from the payload start, not from the start of the header.
		buffer.setByte(index + dataOffset, ch);
	}
	
	public byte[] readBytes(final int size) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		byte[] result = new byte[size];
		buffer.read(0 + dataOffset, result, 0, size);
		return result;
	}
	
	public byte readByte(final int offset) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		return buffer.getByte(offset + dataOffset);
	}
	
	public String readString() throws java.io.IOException {
		return this.readString(java.nio.charset.Charset.defaultCharset().name() );
	}
	
	public String readString(final String charset) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		// getString reads until the first NUL byte after dataOffset, which writeString always
		// places there.
		return buffer.getString(0 + dataOffset, charset);
	}
	
	public byte[] readAll() throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPCommandByteBufferSize first");
		byte[] result = new byte[bufferSize];
		buffer.read(0 + dataOffset, result, 0, bufferSize);
		return result;
	}
	
	// scramble long value prior invoking native function
	private com.sun.jna.Memory scrambleLong(final long val) {
		// Splits val into bytes, low byte first, XORs each with the low byte of a rolling key, and
		// packs them back in the same order. After each byte the key is shifted both ways by
		// BitMath-supplied counts, OR-ed, and multiplied by the complement of that byte's original
		// value, so each output byte depends on every earlier input byte.
		com.sun.jna.Memory result = null;
		byte[] tmpArray = null;
		long tmp = 0;
		long bitMask = 255L;
		int value = 0;
		int value2 = 0;
		int key = 2003348039;
		result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		tmpArray = new byte[com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class)];
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++) {
			// bitMask << (i * 8) selects byte i, and the shift back moves it to the low bits
			// before the cast.
			tmp = (long) (bitMask << (i * 8) & val);
			tmpArray[i] = (byte) (tmp >> (i * 8));
		}
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++) {
			// The complement is taken from the byte before the XOR; a zero byte gives -1.
			value = ~(tmpArray[i] & 0xff);
			tmpArray[i] = (byte) (tmpArray[i] ^ (key & 0xff));
			value2 = key << BitMath.leftShiftCount(int.class, 8, i) | key >>> BitMath.rightShiftCount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1));
			key = (value2 * value);
		}
		// Reassembles the bytes in the same low-first order used by the split.
		tmp = 0;
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++)
			tmp |= (long) (tmpArray[i] & 0xff) << (i * 8);
		result.setLong(0, tmp);
		return result;
	}
	
	public int invoke(final byte[] buf) throws java.io.IOException {
		// Copies buf in, calls native code, then copies the payload back into buf, so the caller
		// sees native writes in place.
		setBytes(buf);
		int result = execute();
		writeBytes(buf);
		return result;
	}
	
	// execute command per command buffer
	public int execute() throws java.io.IOException {
		int result = 0;
		// Requires allocate to have run. Each call builds a new result slot, so results of earlier
		// calls are not kept.
		if (encryptedPointer == null)
			throw new java.io.IOException("must call all parameters declaration methods first");
		intBuffer = new com.sun.jna.Memory(Native.getNativeSize(int.class) * 1 + intHeaderSize);
		intPointerBuffer = new com.sun.jna.Memory(Native.getNativeSize(long.class) * 1);
		intPointerBuffer.setPointer(0, new Pointer(com.sun.jna.Pointer.nativeValue(intBuffer) + intDataOffset));
		// The result address goes through scrambleLong while the data address went through
		// maskPointer, so the two arguments are disguised by different schemes.
		encryptedIntPointer = scrambleLong(com.sun.jna.Pointer.nativeValue(intPointerBuffer) );
		TeeTwoArgFunctions.instance.hu4YwmLaM8scY6a(encryptedIntPointer , encryptedPointer );
		// The int comes from the slot the native function wrote, not from the call's own return
		// value.
		result = intBuffer.getInt(0 + intDataOffset);
		
		return result;
	}
}
