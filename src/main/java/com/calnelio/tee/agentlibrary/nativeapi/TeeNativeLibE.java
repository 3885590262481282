/*
 * JNA binding to the native library "tee", declaring one single-argument function that returns
 * int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeNativeLibE extends Library {
	TeeNativeLibE INSTANCE = Native.load("tee",
			TeeNativeLibE.class);

	int XKLOdFHQcXol(Object arg);

}
