/*
 * Prepares three native arguments and calls the three-argument function of the tee library,
 * returning the int it leaves in a result slot. The three arguments are a payload buffer, an int
 * size and that result slot, and each is reached through a disguised address. allocate and the set
 * and write methods build and fill the payload as in the other command buffers, setBufSize stores
 * the size value, and invoke() builds the result slot and makes the call. invoke(buf, bufSize)
 * runs these steps in order and then copies the payload back into buf. invoke() throws unless both
 * the payload and the size have been set.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.util.math.bits.BitMath;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class PEncryptedCmdBuffer {
	/**
	 * Holds the same text as the native method name that invoke() calls.
	 */
	public static String functionName = null;
	/**
	 * A 16-byte payload gets a 139-byte buffer with data at bytes 100 to 115.
	 */
	public static int headerSize = 0;
	public static int dataOffset = 0;
	/**
	 * Size slot: one int at bufSizeOffset inside a buffer of 4 + bufSizeHeaderSize bytes.
	 */
	public static int bufSizeHeaderSize = 0;
	public static int bufSizeOffset = 0;
	/**
	 * Result slot laid out the same way, built fresh by each invoke().
	 */
	public static int invokeHeaderSize = 0;
	public static int invokeDataOffset = 0;
	public int bufferSize = 0;
	public com.sun.jna.Memory buffer = null;
	public com.sun.jna.Memory pointerBuffer = null;
	/**
	 * The encrypted fields hold disguised addresses only, so the Memory they lead to stays alive
	 * only through the other fields.
	 */
	public com.sun.jna.Memory encryptedPointer = null;
	public com.sun.jna.Memory bufSizeBuffer = null;
	public com.sun.jna.Memory encryptedBufSizePointer = null;
	public com.sun.jna.Memory invokeBuffer = null;
	public com.sun.jna.Memory invokePointerBuffer = null;
	public com.sun.jna.Memory encryptedInvokePointer = null;
	
	static {
		functionName = new String("ls5spMuZV14wkIFV4Q2");
		headerSize = 123;
		dataOffset = 100;
		bufSizeHeaderSize = 127;
		bufSizeOffset = 102;
		invokeHeaderSize = 111;
		invokeDataOffset = 92;
	}
	
	// XOR the address with a fixed key
	private com.sun.jna.Memory maskPointer(final long value) {
		// Used for the result-slot address; XOR with the same constant again restores it, and only
		// the low 32 bits change.
		com.sun.jna.Memory result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		result.setLong(0, value ^ 0x313f5d88L);
		return result;
	}
	
	// XOR the address with a fixed key
	private com.sun.jna.Memory maskBufSizePointer(final long value) {
		// Applied to the size slot's own address plus offset, not to a pointer cell, so the size
		// argument has one less level of indirection than the payload argument.
		com.sun.jna.Memory result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		result.setLong(0, value ^ 0x39cc8c8aL);
		return result;
	}
	
	public void setPointer(final com.sun.jna.Pointer ptr) {
		// Allocates a pointer-sized data area, then repoints the cell so the scrambled chain leads
		// to ptr.
		allocate( com.sun.jna.Native.POINTER_SIZE);
		pointerBuffer.setPointer(0, ptr);
	}
	
	public void setPointer(final long ptr) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		pointerBuffer.setPointer(0, new Pointer(ptr));
	}
	
	public void setContents(final Object cmd) {
		// cmd must be a byte array of at least POINTER_SIZE bytes; those bytes become the raw
		// address in the cell.
		allocate( com.sun.jna.Native.POINTER_SIZE);
		pointerBuffer.write(0, (byte[]) cmd, 0, com.sun.jna.Native.POINTER_SIZE);
	}
	
	public Object getValue() {
		// Allocates lazily, so a fresh object returns its own data address.
		if (buffer == null)
			allocate( com.sun.jna.Native.POINTER_SIZE );
		return pointerBuffer.getPointer(0);
	}
	
	public com.sun.jna.Pointer getPointer() {
		if (buffer == null)
			allocate( com.sun.jna.Native.POINTER_SIZE );
		return pointerBuffer.getPointer(0);
	}
	
	public void setBytes(final byte[] buf) {
		allocate(buf.length);
		buffer.write(0 + dataOffset, buf, 0, buf.length);
	}
	
	public void setBufSize(final int size) {
		// Replaces any earlier size slot; readBufSize then returns whatever native code left there
		// after invoke.
		bufSizeBuffer = new com.sun.jna.Memory( Native.getNativeSize(int.class) * 1 + bufSizeHeaderSize);
		bufSizeBuffer.setInt(0 + bufSizeOffset, size);
		encryptedBufSizePointer = maskBufSizePointer(com.sun.jna.Pointer.nativeValue(bufSizeBuffer) + bufSizeOffset);
	}
	
	public void setString(final String cmd) {
		this.writeString(cmd, java.nio.charset.Charset.defaultCharset() );
	}
	
	public void writeString(final String textToWrite, final java.nio.charset.Charset charset){
		final byte[] buf = textToWrite.getBytes(charset);
		// The extra byte holds the NUL that readString relies on to find the end of the text.
		allocate(buf.length + 1);
		buffer.write(0 + dataOffset, buf, 0, buf.length);
		buffer.setByte(buf.length + dataOffset, (byte) 0x0); // add a NULL term
	}
	
	/**
	 * Copies from native memory into buf, so native changes reach the caller's array.
	 */
	public void writeBytes(final byte[] buf) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		buffer.read(0 + dataOffset, buf, 0, buf.length);
	}
	
	public void writeByte(final int index, final byte ch) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		buffer.setByte(index + dataOffset, ch);
	}
	
	public byte[] readBytes(final int size) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		byte[] result = new byte[size];
		buffer.read(0 + dataOffset, result, 0, size);
		return result;
	}
	
	public byte readByte(final int offset) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		return buffer.getByte(offset + dataOffset);
	}
	
	/**
	 * Lets callers see the size value after the native call, which may have changed it.
	 */
	public int readBufSize() throws java.io.IOException {
		if (bufSizeBuffer == null)
			throw new java.io.IOException("must call setBuf_sizeIntValue first");
		return bufSizeBuffer.getInt(0 + bufSizeOffset);
	}
	
	public String readString() throws java.io.IOException {
		return this.readString(java.nio.charset.Charset.defaultCharset().name() );
	}
	
	public String readString(final String charset) throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		return buffer.getString(0 + dataOffset, charset);
	}
	
	public byte[] readAll() throws java.io.IOException {
		if (buffer == null)
			throw new java.io.IOException("must call setPEncrypted_CmdByteBufferSize first");
		byte[] result = new byte[bufferSize];
		buffer.read(0 + dataOffset, result, 0, bufferSize);
		return result;
	}
	
	public void allocate(final int size) {
		// Replaces all earlier payload buffers; bufferSize fixes how many bytes readAll returns.
		bufferSize = size;
		buffer = new com.sun.jna.Memory( Native.getNativeSize(byte.class) * size + headerSize);
		pointerBuffer = new com.sun.jna.Memory(Native.getNativeSize(long.class));
		pointerBuffer.setPointer(0, new Pointer(com.sun.jna.Pointer.nativeValue(buffer) + dataOffset));
		// Here the payload address goes through scrambleLong, whereas PCommandBuffer XORs it with
		// a constant.
		encryptedPointer = scrambleLong( com.sun.jna.Pointer.nativeValue(pointerBuffer) );
	}
	
	// scramble long value prior invoking native function
	private com.sun.jna.Memory scrambleLong(final long val) {
		// Same byte-wise scramble as in PCommandBuffer but with a different starting key, so the
		// same address gives a different output.
		com.sun.jna.Memory result = null;
		byte[] tmpArray = null;
		long tmp = 0;
		long bitMask = 255L;
		int value = 0;
		int value2 = 0;
		int key = 173757171;
		result = new com.sun.jna.Memory( Native.getNativeSize(long.class) * 1);
		tmpArray = new byte[com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class)];
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++) {
			tmp = (long) (bitMask << (i * 8) & val);
			tmpArray[i] = (byte) (tmp >> (i * 8));
		}
		for (int i = 0; i < com.sun.jna.Native.getNativeSize(long.class) / com.sun.jna.Native.getNativeSize(byte.class); i++) {
			// The complement comes from the byte before the XOR and seeds the next key.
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
	
	public int invoke(final byte[] buf, int bufSize) throws java.io.IOException {
		// The order matters: payload and size must both be set before invoke(), and writeBytes
		// then copies native changes into buf.
		int result = 0;
		setBytes(buf);
		setBufSize(bufSize);
		result = invoke();
		writeBytes(buf);
		return result;
	}
	
	public int invoke() throws java.io.IOException {
		int result = 0;
		if (encryptedPointer == null || encryptedBufSizePointer == null)
			throw new java.io.IOException("must call all parameters declaration methods first");
		// A new result slot is made on every call, so earlier results are not kept.
		invokeBuffer = new com.sun.jna.Memory(Native.getNativeSize(int.class) * 1 + invokeHeaderSize);
		invokePointerBuffer = new com.sun.jna.Memory(Native.getNativeSize(long.class) * 1);
		invokePointerBuffer.setPointer(0, new Pointer(com.sun.jna.Pointer.nativeValue(invokeBuffer) + invokeDataOffset));
		encryptedInvokePointer = maskPointer(com.sun.jna.Pointer.nativeValue(invokePointerBuffer) );
		// The arguments are passed as result, payload and size, matching the parameter order
		// declared in TeeThreeArgCall.
		TeeThreeArgCall.library.ls5spMuZV14wkIFV4Q2(encryptedInvokePointer, encryptedPointer, encryptedBufSizePointer);
		// The int is read from the result slot, not from the call's own return value.
		result = invokeBuffer.getInt(0 + invokeDataOffset);
		return result;
	}
}
