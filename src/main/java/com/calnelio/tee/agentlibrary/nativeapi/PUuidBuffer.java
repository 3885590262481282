/*
 * Places a byte payload in native memory and runs one native call on it, returning the int the
 * native side writes into a separate result slot. allocate creates the payload buffer, a pointer
 * cell in functionName2 holding the payload address, and an XOR-masked copy of that cell's
 * address. execute builds the result slot, whose pointer-cell address goes through scrambleLong.
 * setBytes, setString and writeString fill the payload, invoke chains setBytes, execute and the
 * copy back into the caller's array, and the read methods return payload bytes or text afterwards.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.util.math.bits.BitMath;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class PUuidBuffer {
	/**
	 * This constant is positive and fits in 32 bits, so XOR with it changes only the low 32 bits
	 * of an address.
	 */
	private static final long XOR_KEY = 0x29C42FFA;
	public int bufferSize = 0;
	public static String functionName = null;
	/**
	 * An 8-byte payload gets a 99-byte buffer with data at bytes 66 to 73.
	 */
	public static int headerSize = 0;
	public static int dataOffset = 0;
	/**
	 * Result slot: one int at intDataOffset inside a buffer of 4 + intHeaderSize bytes.
	 */
	public static int intHeaderSize = 0;
	public static int intDataOffset = 0;
	public com.sun.jna.Memory buffer = null;
	/**
	 * This pointer cell stores the payload start address, and its own address is what gets masked
	 * into encryptedPointer, so it must stay referenced here.
	 */
	public com.sun.jna.Memory functionName2 = null;
	public com.sun.jna.Memory encryptedPointer = null;
	public com.sun.jna.Memory intBuffer = null;
	public com.sun.jna.Memory intPointerBuffer = null;
	public com.sun.jna.Memory encryptedIntPointer = null;
	
	static {
		functionName = new String("NeHxUuGB");
		headerSize = 91;
		dataOffset = 66;
		intHeaderSize = 103;
		intDataOffset = 72;
	}
	
	// XOR the address with a fixed key
	private com.sun.jna.Memory maskPointer(long value) {
		
		com.sun.jna.Memory result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		
		// XOR with the same key again gives the address back.
		result.setLong(0, value ^ XOR_KEY);
		
		return result;
	}
	
	public void setBytes(byte[] buf) {
		allocate(buf.length);
		
		buffer.write(0 + dataOffset, buf, 0, buf.length);
	}
	
	public void setPointer(com.sun.jna.Pointer ptr) {
		
		// Allocates a pointer-sized data area, then repoints the cell so the masked chain leads to
		// ptr instead.
		allocate( com.sun.jna.Native.POINTER_SIZE);
		
		functionName2.setPointer(0, ptr);
	}
	
	public void setContents(Object nbBuf) {
		
		// nbBuf must be a byte array of at least POINTER_SIZE bytes; those bytes become the raw
		// address in the cell.
		allocate( com.sun.jna.Native.POINTER_SIZE);
		
		functionName2.write(0, (byte[]) nbBuf, 0, com.sun.jna.Native.POINTER_SIZE);
	}
	
	public void writeBytes(byte[] buf) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		// Copies from native memory into buf, so native changes reach the caller's array.
		buffer.read(0 + dataOffset, buf, 0, buf.length);
	}
	
	public void writeByte(int index, byte ch) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		buffer.setByte(index + dataOffset, ch);
	}
	
	public byte[] readBytes(int size) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		byte[] result = new byte[size];
		
		buffer.read(0 + dataOffset, result, 0, size);
		
		return result;
	}
	
	public void setPointer(long ptr) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		functionName2.setPointer(0, new Pointer(ptr));
	}
	
	public com.sun.jna.Pointer getPointer() {
		
		// Allocates lazily, so a fresh object returns the address of its own data area.
		if (buffer == null)
			allocate( com.sun.jna.Native.POINTER_SIZE);
		
		return functionName2.getPointer(0);
	}
	
	public byte[] readAll() throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		byte[] result = new byte[bufferSize];
		
		buffer.read(0 + dataOffset, result, 0, bufferSize);
		
		return result;
	}
	
	public String readDefaultString() throws java.io.IOException {
		// Uses the platform default charset's name and reads up to the first NUL.
		return this.readString(java.nio.charset.Charset.defaultCharset().name() );
	}
	
	public byte readByte(int offset) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		return buffer.getByte(offset + dataOffset);
	}
	
	public String readString(String charset) throws java.io.IOException {
		
		if (buffer == null)
			throw new java.io.IOException("must call setPUuidToNBOrderByteBufferSize first");
		
		return buffer.getString(0 + dataOffset, charset);
	}
	
	public void setString(String command) {
		
		writeString(command, java.nio.charset.Charset.defaultCharset() );
	}
	
	public void writeString(String textToWrite, java.nio.charset.Charset charset) {
		
		byte[] buf = textToWrite.getBytes(charset);
		
		// The extra byte holds the NUL; "abc" in UTF-8 gives a bufferSize of 4.
		allocate(buf.length + 1);
		
		buffer.write(0 + dataOffset, buf, 0, buf.length);
		
		buffer.setByte(buf.length + dataOffset, (byte) 0x0);
	}
	
	public java.lang.Object getValue() {
		if (buffer == null)
			allocate( com.sun.jna.Native.POINTER_SIZE);
		
		return functionName2.getPointer(0);
	}
	
	public int invoke(byte[] buf) throws java.io.IOException {
		// Copies buf in, runs the native call, then copies the payload back into buf.
		setBytes(buf);
		int result = execute();
		writeBytes(buf);
		return result;
	}
	
	public void allocate(final int size) {
		// Replaces every earlier buffer, so data written before is dropped.
		bufferSize = size;
		buffer = new com.sun.jna.Memory( Native.getNativeSize(byte.class) * size + headerSize);
		functionName2 = new com.sun.jna.Memory(Native.getNativeSize(long.class));
		functionName2.setPointer( 0, new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(buffer) + dataOffset ) );
		encryptedPointer = maskPointer(com.sun.jna.Pointer.nativeValue(functionName2));
	}
	
	// scramble long value prior invoking native function
	private com.sun.jna.Memory scrambleLong(long val) {
		// Same byte-wise scramble as in the other buffers but with its own starting key.
		com.sun.jna.Memory result = null;
		byte[] tmpArray = null;
		long tmp = 0;
		long bitMask = 255L;
		int value = 0;
		int value2 = 0;
		int key = 997596650;
		result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		tmpArray = new byte[com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class)];
		
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++) {
			tmp = (long) (bitMask << (i * 8) & val);
			tmpArray[i] = (byte) (tmp >> (i * 8));
		}
		
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++) {
			// The complement comes from the byte before the XOR and feeds the key for the next
			// byte.
			value = ~(tmpArray[i] & 0xff);
			tmpArray[i] = (byte) (tmpArray[i] ^ (key & 0xff));
			value2 = key << BitMath.leftShiftCount(int.class, 8, i) | key >>> BitMath.rightShiftCount(int.class, 8, i, BitMath.shiftBase(int.class, 8, -1));
			key = (value2 * value);
		}
		
		tmp = 0;
		
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++)
			tmp |= (long) (tmpArray[i] & 0xff) << (i * 8);
		result.setLong(0, tmp);
		
		return result;
	}
	
	public int execute() throws java.io.IOException {
		
		int result = 0;
		
		// Requires allocate to have run; only the payload argument is checked.
		if (encryptedPointer == null)
			throw new java.io.IOException("must call all parameters declaration methods first");
		
		// A new result slot is made per call, so earlier results are not kept.
		intBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(int.class) * 1 + intHeaderSize);
		intPointerBuffer = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(long.class) * 1);
		intPointerBuffer.setPointer(0, new com.sun.jna.Pointer(com.sun.jna.Pointer.nativeValue(intBuffer) + intDataOffset));
		encryptedIntPointer = scrambleLong(com.sun.jna.Pointer.nativeValue(intPointerBuffer) );
		
		// Passes the scrambled result address first and the masked payload address second.
		TeeNativeLibD.INSTANCE.NeHxUuGB(encryptedIntPointer , encryptedPointer);
		
		// The int is read from the result slot, not from the call's own return value.
		result = intBuffer.getInt(0 + intDataOffset);
		
		return result;
	}
}
