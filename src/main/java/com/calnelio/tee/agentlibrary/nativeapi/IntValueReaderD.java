/*
 * Reads one int from the native function AYwG1bHfVae37xd30. The pointer buffer's address is
 * XOR-encoded with a fixed key, and the int is read back from the padded slot that the buffer
 * points to. Fresh buffers replace the fields on each call.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class IntValueReaderD {
	
	
	public IntValueReaderD() {
	}

	
	public int readNativeInt()
	{
		// 4+113 = 117 bytes, with the slot at byte 90, leaving 23 bytes after the int.
		this.intBuffer = new Memory(Native.getNativeSize(int.class) * 1 + intBufferSize);
		
		this.pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);

		this.pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.intBuffer) + pointerOffset));
		this.pointerValue = createKeyedBuffer(Pointer.nativeValue(this.pointerBuffer));
		TeeStorageLibrary.instance.AYwG1bHfVae37xd30(this.pointerValue);
		
		return this.intBuffer.getInt(pointerOffset);
	}
	
	
	// Stores the address XOR-ed with a fixed key in a long-sized buffer.
	private com.sun.jna.Memory createKeyedBuffer(long pointerVal) {
		Memory pointerValue = new Memory(Native.getNativeSize(long.class) * 1);
		
		// The key differs from the other XOR encoders, so the same address encodes differently per
		// class.
		long key = 0x41973fd9L;
		
		
		long result = 0;
		result = key ^ pointerVal;

		pointerValue.setLong(0, result);
		return pointerValue;
	}

	public com.sun.jna.Memory intBuffer = null;
	public com.sun.jna.Memory pointerBuffer = null;
	public com.sun.jna.Memory pointerValue = null;
	
	
	public static int intBufferSize = 113;
	
	/**
	 * Must not exceed intBufferSize, so the int read here stays inside intBuffer.
	 */
	public static int pointerOffset = 90;
	
	public static String lookupName = new String("AYwG1bHfVae37xd30"); 
}
