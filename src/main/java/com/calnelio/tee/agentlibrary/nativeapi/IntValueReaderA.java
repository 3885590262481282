/*
 * Reads one int from the native function VIZvZ5SCHR23ls2g3s. It reserves a padded int slot, stores
 * the slot's address in a pointer buffer, and encodes that buffer's address with a rolling byte
 * key. It passes the encoded value and reads the int back from the slot. Each readNativeInt call
 * allocates fresh buffers and keeps them in fields until the next call.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import common.math.bits.shift.BitMath;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class IntValueReaderA {
	
	
	public IntValueReaderA() {
	}

	public static String lookupName = new String("VIZvZ5SCHR23ls2g3s"); 
	

	/**
	 * The slot is at byte 72 of a 4+115 = 119 byte buffer, leaving 43 bytes after the int.
	 */
	public int readNativeInt()
	{
		this.intBuffer = new Memory(Native.getNativeSize(int.class) * 1 + intBufferSize);
		
		this.pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);

		this.pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.intBuffer) + pointerOffset));
		this.pointerValue = createMixedBuffer(Pointer.nativeValue(this.pointerBuffer));
		TeeAttestationLibrary.instance.VIZvZ5SCHR23ls2g3s(this.pointerValue);
		
		return this.intBuffer.getInt(pointerOffset);
	}
	
	
	// Encodes the address with a rolling byte key before storing it in a long-sized buffer.
	private Memory createMixedBuffer(long v) {
		// Uses the same byte-wise scheme as the other rolling encoders with its own starting M; k
		// comes from each byte before that byte is overwritten.
		Memory mixedBuf = new Memory(Native.getNativeSize(long.class) * 1);
		byte[] b = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
		
		
		for(int l=0; l < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); l++){
			b[l] = (byte)((0xFFL<<8*l & v)>>(8*l));
		}
		    
		int M = 1413168156;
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
		mixedBuf.setLong(0, result);
		return mixedBuf;
	}
	

	public Memory intBuffer = null;
	public Memory pointerBuffer = null;
	public Memory pointerValue = null;
	public static int intBufferSize = 115;
	
	/**
	 * Must not exceed intBufferSize, so the int read at this offset stays inside intBuffer.
	 */
	public static int pointerOffset = 72;
}
