/*
 * Places an int array in native memory and calls the native function Q1VyIQx3BapHfh. The first
 * argument is the encoded address of an int result slot; the second leads to the array through a
 * pointer buffer whose address is encoded. allocateIntArray or writeIntArray must run before the
 * accessors and executeNative. Each of those calls replaces every buffer field, so values written
 * earlier are dropped. The buffers stay referenced in fields, which keeps JNA from freeing them
 * while their addresses are in use.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.math.bits.shift.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;

public class IntArrayTeeBuffer {
	
	public IntArrayTeeBuffer() {
		
	}

	/**
	 * Holds the same text as the native function name called in executeNative.
	 */
	public static String lookupName = new String("Q1VyIQx3BapHfh");

	
	/**
	 * Allocates size*4 + intBufferSize bytes with the array starting at byte intOffset; for size 3
	 * that is 12+115 = 127 bytes, with data at bytes 96 to 107. pointerBuffer stores that data
	 * address, and pointerValue holds the encoded address of pointerBuffer, giving two steps of
	 * indirection. A size of 0 still allocates the 115 padding bytes.
	 */
	public void allocateIntArray(int size) {
		this.arrayLength = size;
		this.intArrayBuffer = new Memory(Native.getNativeSize(int.class) * size + intBufferSize);

		this.pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		this.pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.intArrayBuffer) + intOffset));
		this.pointerValue = createKeyedBuffer(Pointer.nativeValue(this.pointerBuffer));
	}
	
	
	/**
	 * index is a byte offset added to intOffset, not an element index, so the second int of the
	 * array is at index 4.
	 */
	public int getIntAt(int index) throws IOException {
		if (this.intArrayBuffer == null) {
			throw new IOException("must call setPOutSizeIntBufferSize first");
		}
		return this.intArrayBuffer.getInt(index + intOffset);
	}
	
	
	/**
	 * Replaces only the address kept in pointerBuffer; pointerValue still encodes pointerBuffer's
	 * own address, so the next native call receives a path to addr instead of the array.
	 */
	public void setPointerAddress(long addr) throws IOException {
		if(this.intArrayBuffer == null) {
			throw new IOException("must call setPOutSizeIntBufferSize first");
		}
		pointerBuffer.setPointer(0, new Pointer(addr));
	}	
	
	
	/**
	 * Returns the native int result; data then receives the buffer contents, so changes made in
	 * native memory reach the caller's array.
	 */
	public int invokeWithIntArray(int[] data) throws IOException {
		writeIntArray(data);
		int result = executeNative();
		writeIntArrayBuffer(data);
		return result;
	}
	
	
	// Encodes the address with a rolling byte key before storing it in a long-sized buffer.
	private com.sun.jna.Memory createKeyedBuffer(long pointerVal) {
		// Loops run Native.getNativeSize(long.class) times, 8 in all, one pass per address byte.
		Memory pointerValue = new Memory(Native.getNativeSize(long.class) * 1);
		    
		int M = 957995547;
		int k;
		int m;
		int h;
		int r;

		byte[] b = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
		
		for(int l=0; l < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); l++){
			// Takes byte l in little-endian order; for pointerVal 0x1234, b[0] is 0x34 and b[1] is
			// 0x12.
			b[l] = (byte)((0xFFL<<8*l & pointerVal)>>(8*l));
		}
		    
		for(int j=0; j < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); j++){

			// k is taken before b[j] is overwritten and is the bitwise complement of the byte's
			// unsigned value.
			k = (b[j]&0xff) ^ 0xffffffff;

			// & binds tighter than ^, so only the low 8 bits of M are mixed into the byte.
			b[j] = (byte)(b[j]^M&(0xFF));

			h = M<<BitMath.leftShift(int.class, 8, j);
			m = BitMath.shiftOffset(int.class, 8, 0xffffffff);
			r = h | M>>>BitMath.rightShift(int.class, 8, j, m);
			// The next M is built from shifts of M by amounts BitMath derives from j, times k,
			// with int overflow wrapping. Each later byte therefore depends on every earlier input
			// byte.
			M = (r * k);
		}

		long result = 0;
		for(int i=0; i < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); i++) {
			// Packs the bytes back in the same little-endian order they were taken.
			result |= ((long)(b[i]&0xff)<<8*i);
		}

		pointerValue.setLong(0, result);
		return pointerValue;
	}
	
	
	public void writeIntArray(int[] data) {
		allocateIntArray(data.length);
		  
		this.intArrayBuffer.write(intOffset + 0, data, 0, data.length);
	}
	
	
	public void writeIntAt(int index, int data) throws IOException {
		if (this.intArrayBuffer == null) {
			throw new IOException("must call setPOutSizeIntBufferSize first");
		}
		this.intArrayBuffer.setInt(index + intOffset, data);
	}
	
	
	/**
	 * Needs pointerValue from allocateIntArray. The result buffer is 4+105 = 109 bytes, with its
	 * slot at byte 78, and the slot's XOR-encoded address is passed first. The int read from that
	 * slot after the call is returned.
	 */
	public int executeNative() throws IOException {
		if (this.pointerValue == null) {
			throw new IOException("must call all parameters declaration methods first");
		}
		this.flagBuffer = new Memory(Native.getNativeSize(int.class) * 1 + tailSize);
		this.resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);

		this.resultPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.flagBuffer) + baseOffset));
		this.resultPointer = createXorKeyBuffer(Pointer.nativeValue(this.resultPointerBuffer));

		TeeTwoArgCall.library.Q1VyIQx3BapHfh(this.resultPointer, this.pointerValue);
		
		return this.flagBuffer.getInt(baseOffset);
	}
	
	
	/**
	 * count is not checked against arrayLength; the buffer holds arrayLength*4+19 bytes from
	 * intOffset, so a few ints of padding past the array can still be read.
	 */
	public int[] readIntArray(int count) throws IOException {
		if (this.intArrayBuffer == null) {
			throw new IOException("must call setPOutSizeIntBufferSize first");
		}
		int[] data = new int[count];
		this.intArrayBuffer.read(intOffset + 0, data, 0, count);
		return data;
	}
	
	
	
	
	// Stores the address XOR-ed with a fixed key in a long-sized buffer.
	private Memory createXorKeyBuffer(long pointerVal)
	  {
	    // Unlike the rolling encoder, the whole address is XOR-ed with one key, so XOR-ing the
	    // stored value with the same key gives the address back.
	    Memory pointerValue = new Memory(Native.getNativeSize(long.class) * 1);

	    long key = 0x35071847L;

	    long result = 0L;
	    result = key ^ pointerVal;

	    pointerValue.setLong(0, result);
	    return pointerValue;
	  }
	
	
	
	/**
	 * Reads exactly the arrayLength ints set by the last allocation.
	 */
	public int[] readIntArrayBuffer() throws IOException {
		if (this.intArrayBuffer == null) {
			throw new IOException("must call setPOutSizeIntBufferSize first");
		}
		int[] data = new int[this.arrayLength];
		this.intArrayBuffer.read(intOffset + 0, data, 0, this.arrayLength);
		return data;
	}
	
	
	/**
	 * Copies data.length ints from the buffer into data, overwriting the caller's array.
	 */
	public void writeIntArrayBuffer(int[] data) throws IOException {
		if (this.intArrayBuffer == null) {
			throw new IOException("must call setPOutSizeIntBufferSize first");
		}
		this.intArrayBuffer.read(intOffset + 0, data, 0, data.length);
	}	
	
	

	/**
	 * Set by allocateIntArray; only readIntArrayBuffer reads it.
	 */
	public int arrayLength = 0;

	public Memory intArrayBuffer = null;
	public Memory pointerBuffer = null;
	public Memory pointerValue = null;
	public Memory flagBuffer = null;
	public Memory resultPointerBuffer = null;
	public Memory resultPointer = null;
	
	
	/**
	 * Shared by all instances; changing them after allocation makes reads and writes miss the
	 * places where the data and result were put.
	 */
	public static int intOffset = 96;
	public static int intBufferSize = 115;
	
	/**
	 * tailSize pads the result buffer and baseOffset places the result int inside it.
	 */
	public static int tailSize = 105;
	public static int baseOffset = 78;
}
