/*
 * Reads one int from the native function JXwEJtGTvni0. The encoded address of a pointer buffer
 * that holds the address of a padded int slot is passed, and the int is read back from the slot.
 * Each readNativeInt call replaces the three buffer fields, which keep the memory alive until the
 * next call.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.math.bits.shift.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class IntValueReaderB {
	
	public static String lookupName = new String("JXwEJtGTvni0");
	
	public IntValueReaderB() {}

	
	public int readNativeInt()
	{
		// 4+125 = 129 bytes, with the slot at byte 94, leaving 31 bytes after the int.
		this.intBuffer = new com.sun.jna.Memory(Native.getNativeSize(int.class) * 1 + intBufferSize);
		
		this.pointerBuffer = new com.sun.jna.Memory(Native.getNativeSize(long.class) * 1);

		this.pointerBuffer.setPointer(0L, new Pointer(Pointer.nativeValue(this.intBuffer) + pointerOffset));
		this.pointerValue = createMixedBuffer(Pointer.nativeValue(this.pointerBuffer));
		TeeNativeLibB.INSTANCE.JXwEJtGTvni0(this.pointerValue);
		return this.intBuffer.getInt(pointerOffset);
	}
	
	
	// Encodes the address with a rolling byte key before storing it in a long-sized buffer.
	private Memory createMixedBuffer(long v) {
		// Uses the same byte-wise scheme as the other rolling encoders with a different starting
		// M, so the encoded value differs for the same address.
		Memory mixedBuf = new Memory(Native.getNativeSize(long.class) * 1);
		byte[] b = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
		
		
		for(int l=0; l < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); l++){
			b[l] = (byte)((0xFFL<<8*l & v)>>(8*l));
		}
		    
		int M = 1295113781;
		int k;
		int m;
		int h;
		int r;
		
		
		for(int j=0; j < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); j++){
			
			k = (b[j]&0xff) ^ 0xffffffff;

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
		mixedBuf.setLong(0L, result);
		return mixedBuf;
	}

	
	
	public com.sun.jna.Memory intBuffer = null;
	public com.sun.jna.Memory pointerBuffer = null;
	public com.sun.jna.Memory pointerValue = null;
	public static int intBufferSize = 125;
	
	
	/**
	 * Must not exceed intBufferSize, so the int read at this offset stays inside intBuffer.
	 */
	public static int pointerOffset = 94;
}
