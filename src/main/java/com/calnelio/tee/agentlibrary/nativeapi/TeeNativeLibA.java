/*
 * Loads the native library "tee" through JNA and exposes one three-argument function returning
 * int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeNativeLibA extends Library {
	TeeNativeLibA INSTANCE = Native.load("tee",
			TeeNativeLibA.class);

	int OekM9OujrRS(Object arg, Object arg1, Object arg2);

}
