package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class NativeIntBuffer  {
	/** The original int buffer. */
	public Memory sizeBuffer = null;

	/** The pointer to the original int buffer. */
	public Memory pointerBuffer = null;

	/** The encoded param. */
	public Memory paramBuffer = null;

	/**
	 * XOR-masks the given value and stores it in a new long-sized buffer.
	 * 
	 * @param input
	 *            the value to mask
	 * 
	 * @return the memory holding the masked value
	 */
	private Memory wrapLongBuffer(long input) {
		Memory param = new Memory(Native.getNativeSize(long.class) * 1);
		// The address is stored XORed with this constant. XORing the stored value with the same
		// constant gives the address back.
		param.setLong(0, (long) input ^ 0x6efd4054);
		return param;
	}

	public int invoke(){
		// Size is 4 + ranKey = 127 bytes. The int at valueOffset 88 ends at byte 92, which fits.
		sizeBuffer = new Memory(Native.getNativeSize(int.class) * 1
				+ ranKey);
		pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);

		// Points at the int slot inside sizeBuffer, not at its start.
		pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(sizeBuffer)
				+ valueOffset));

		paramBuffer = wrapLongBuffer(Pointer.nativeValue(pointerBuffer));

		// The fields keep all three Memory blocks reachable until the next invoke replaces them.
		TeeOneArgCall.library.m2JMt8OPWQ8v4Tw(paramBuffer);

		return sizeBuffer.getInt(valueOffset);
	}
	
	/**
	 * Same text as the TeeIntResultLibrary method called by invoke.
	 */
	public static String encodedName = new String("m2JMt8OPWQ8v4Tw");
	public static int ranKey = 123;
	/** Offset of the int value inside the size buffer. */
	public static int valueOffset = 88;
}
