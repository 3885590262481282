/*
 * Prepares the three arguments of the native function e1s4i31PC0JpxB. The first is a result byte
 * slot reached through a pointer buffer encoded with a rolling byte key. The second is a padded
 * byte buffer reached through a pointer buffer whose address is XOR-encoded. The third is a padded
 * int whose own address is XOR-encoded. allocateBuffer (reached from setBytes, writeString or the
 * pointer setters) and setIntValue must both run before runNativeCall, and each allocation
 * replaces earlier buffers.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.math.bits.shift.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class NativeBytes{
	
	public NativeBytes() {}
	

	/**
	 * Holds the same text as the native function name called in runNativeCall.
	 */
	public static String lookupName = new String("e1s4i31PC0JpxB");

	/**
	 * dataBuffer carries dataOffset spare bytes and its data starts at baseOffset 78, leaving 23
	 * bytes after the data.
	 */
	public static int dataOffset = 101;
	public static int baseOffset = 78;
	

	/**
	 * An empty array still allocates the 101 padding bytes.
	 */
	public void setBytes(byte[] input) {
		allocateBuffer(input.length);
		dataBuffer.write(baseOffset + 0, input, 0, input.length);
	}	
		
	
	/**
	 * Replaces the stored data address; dataPointerBuffer still encodes pointerBuffer's own
	 * address, so the native call receives a path to addr.
	 */
	public void setPointer(long addr) throws IOException {
		if(this.dataBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		pointerBuffer.setPointer(0, new Pointer(addr));
	}	
	
	
	/**
	 * Allocates POINTER_SIZE data bytes, then overwrites the stored data address with obj, so the
	 * native call is given obj rather than dataBuffer.
	 */
	public void setPointerAddress(Pointer obj)
	{
		allocateBuffer(Native.POINTER_SIZE);
		pointerBuffer.setPointer(0, obj);
	}
	
	
	/**
	 * Copies the first POINTER_SIZE bytes of obj over the stored address; an obj that is not a
	 * byte[] throws ClassCastException.
	 */
	public void writeBytes(Object obj) {
		allocateBuffer(Native.POINTER_SIZE);
		pointerBuffer.write(0, (byte[])obj, 0, Native.POINTER_SIZE);		
	}
		
	
	/**
	 * Allocates on first use, then returns the stored address: dataBuffer+78 unless a setter
	 * replaced it.
	 */
	public Pointer getPointer() {
		if(this.dataBuffer == null) {
			allocateBuffer(Native.POINTER_SIZE);
		}
		return pointerBuffer.getPointer(0);
	}

	
	public void allocateBuffer(int size) {
		this.bufferLength = size;
		// For size 10 this is 10+101 = 111 bytes with data at bytes 78 to 87; pointerBuffer holds
		// that address and dataPointerBuffer the XOR-encoded address of pointerBuffer.
		this.dataBuffer = new Memory(Native.getNativeSize(byte.class) * size + dataOffset);
		this.pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		this.pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(dataBuffer) + baseOffset));
		this.dataPointerBuffer = createKeyedBuffer(Pointer.nativeValue(this.pointerBuffer));
	}
	
	
	public byte readByteAt(int index) throws IOException {
		if(this.dataBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		// index counts from baseOffset and is not checked against bufferLength.
		return this.dataBuffer.getByte(index + baseOffset);
	}	
	
	
	public byte[] readBufferBytes() throws IOException {
		if(this.dataBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		// Returns bufferLength bytes; after writeString that count includes the terminating zero.
		byte[] code = new byte[this.bufferLength];
		this.dataBuffer.read(baseOffset + 0, code, 0, this.bufferLength);
		return code;
	}
	
	
	/**
	 * Same lazy allocation and result as getPointer, typed as Object.
	 */
	public Object getObject() {
		if(this.dataBuffer == null) {
			allocateBuffer(Native.POINTER_SIZE);
		}
		return pointerBuffer.getPointer(0);
	}
	
	
	public String readDefaultString() throws IOException {
		// The charset must match the one the string was written with, or the bytes decode to
		// different text.
		return readString(Charset.defaultCharset().name());
	}
	
	// Stores the address XOR-ed with a fixed key in a long-sized buffer.
	private com.sun.jna.Memory createKeyedBuffer(long pointerVal) {
		Memory pointerValue = new Memory(Native.getNativeSize(long.class) * 1);

		long key = 0x7588fa8dL;	    

		long result = 0;	
		result = key ^ pointerVal;

		pointerValue.setLong(0, result);
		return pointerValue;
	}
	
	
	public boolean runNativeCall() throws IOException {
		// dataPointerBuffer comes from allocateBuffer and intPointerBuffer from setIntValue;
		// either one missing stops the call.
		if (this.dataPointerBuffer == null || this.intPointerBuffer == null)
			throw new IOException("must call all parameters declaration methods first");

		// The flag sits at byte 74 of a 1+111 byte buffer; any non-zero byte counts as true.
		this.flagBuffer = new Memory(Native.getNativeSize(byte.class) * 1 + tailSize);
		this.resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);

		resultPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.flagBuffer) + tailOffset ));
		this.resultPointer = createMixedBuffer(Pointer.nativeValue(this.resultPointerBuffer));
		
		TeeThreeArgFunctionsB.instance.e1s4i31PC0JpxB(this.resultPointer, this.dataPointerBuffer, this.intPointerBuffer);
		
		return this.flagBuffer.getByte(tailOffset) != 0;
	}
	
	
	public void writeBufferBytes(byte[] data) throws IOException {
		if(this.dataBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		// Copies data.length bytes from the buffer into data, overwriting the caller's array with
		// what native memory now holds.
		this.dataBuffer.read(baseOffset + 0, data, 0, data.length);
	}	
	
	
	public String readString(String encoding) throws IOException {
		
		Memory datBuffer = this.dataBuffer;
		
		if (datBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		
		// getString reads from byte 78 up to the first zero byte, which writeString places right
		// after the text.
		return datBuffer.getString(baseOffset + 0, encoding);
		
	}	
	
	
	// Encodes the address with a rolling byte key before storing it in a long-sized buffer.
	private com.sun.jna.Memory createMixedBuffer(long v) {
		// Uses the same byte-wise scheme as the other rolling encoders with its own starting M; k
		// comes from each byte before that byte is overwritten.
		Memory mixedBuf = new Memory(Native.getNativeSize(long.class) * 1);
		byte[] b = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];

		for(int l=0; l < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); l++){
			b[l] = (byte)((0xFFL<<8*l & v)>>(8*l));
		}
		    
		int M = 2040249441;
		int k;
		int m;
		int h;
		int r;

		for(int j=0; j < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); j++){

			k = (b[j]&0xff) ^ 0xffffffff;

			// & binds tighter than ^, so only the low 8 bits of M are mixed in.
			b[j] = (byte)(b[j]^M&(0xFF));

			h = M<<BitMath.leftShift(int.class, 8, j);
			m = BitMath.shiftOffset(int.class, 8, 0xffffffff);
			r = h | M>>>BitMath.rightShift(int.class, 8, j, m);
			M = (r * k);
		}

		long result = 0;
		for(int i=0; i < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); i++) {
			result |= ((long)(b[i]&0xff)<<8*i);
		}
		mixedBuf.setLong(0, result);
		return mixedBuf;
	}
	
	
	public int getIntValue() throws IOException {
		if (this.intBuffer == null) {
			throw new IOException("must call setPathLenIntValue first");
		}
		// Returns the value set by setIntValue, or whatever native code left at byte 74.
		return this.intBuffer.getInt(intOffset + 0);
	}
	
	
	public void writeDefaultString(String str) {
		writeString(str, Charset.defaultCharset());
	}	
	
	
	/**
	 * For "ab" in a single-byte charset this allocates 3 data bytes, writes bytes 78 and 79, sets
	 * byte 80 to zero, and makes bufferLength 3.
	 */
	public void writeString(String str, Charset encoding) {
		
		byte[] nameBytes = str.getBytes(encoding);
		
		allocateBuffer(nameBytes.length + 1);
		dataBuffer.write(baseOffset + 0, nameBytes, 0, nameBytes.length);
		dataBuffer.setByte(nameBytes.length + baseOffset, (byte)0);

	}
	
	
	public void writeByteAt(int index, byte data) throws IOException {
		if(this.dataBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		// index counts from baseOffset and is not checked against bufferLength.
		this.dataBuffer.setByte(index + baseOffset, data);
	}
	
	
	public void setIntValue(int intValue) {
		// Allocates 4+129 bytes with the value at byte 74. The int's own address is encoded, one
		// step of indirection fewer than the byte argument, and any earlier intBuffer is replaced.
		this.intBuffer = new com.sun.jna.Memory(Native.getNativeSize(int.class) * 1 + intBufferSize);
		this.intBuffer.setInt(intOffset + 0, intValue);
		this.intPointerBuffer = createXorKeyBuffer(Pointer.nativeValue(this.intBuffer) + intOffset);
	}		
		
	public byte[] readBytes(int byteLen) throws IOException {
		byte[] data = null;
		
		if(this.dataBuffer == null) {
			throw new IOException("must call setFileDirByteBufferSize first");
		}
		data = new byte[byteLen];
		// byteLen is not checked against bufferLength.
		this.dataBuffer.read(baseOffset + 0, data, 0, byteLen);
		return data;
	}
	
	
	/**
	 * Returns the native flag; data then receives the buffer contents, so native changes reach the
	 * caller's array.
	 */
	public boolean invokeWithInputs(byte[] data, int intValue) throws IOException {
		setBytes(data);
		setIntValue(intValue);
		boolean result = runNativeCall();
		writeBufferBytes(data);
		return result;
	}



	// Stores the address XOR-ed with a fixed key in a long-sized buffer.
	private com.sun.jna.Memory createXorKeyBuffer(long pointerVal)
	  {
	    Memory pointerValue = new Memory(Native.getNativeSize(long.class) * 1);

	    // This key differs from the one in createKeyedBuffer, so the data and int arguments are
	    // encoded with different keys.
	    long key = 0x710e8d5fL;

	    long result = 0L;
	    result = key ^ pointerVal;

	    pointerValue.setLong(0, result);
	    return pointerValue;
	  }
	
	
	/**
	 * Set by allocateBuffer and used by readBufferBytes.
	 */
	public int bufferLength = 0;
	
	public Memory dataBuffer = null;
	public Memory pointerBuffer = null;
	public Memory dataPointerBuffer = null;
	
	/**
	 * tailSize pads the result buffer and tailOffset places the flag byte inside it.
	 */
	public static int tailSize = 111;
	public static int tailOffset = 74;
	
	/**
	 * Value offset and padding for intBuffer; changing them after setIntValue moves reads away
	 * from the stored value.
	 */
	public static int intOffset = 74;
	
	public static int intBufferSize = 129;
	
	public Memory intBuffer = null;
	public Memory intPointerBuffer = null;
	public Memory flagBuffer = null;
	public Memory resultPointerBuffer = null;
	public Memory resultPointer = null;
}
