/*
 * JNA binding to the native library "tee", declaring one three-argument function that returns int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeNativeLibC extends Library {
	TeeNativeLibC INSTANCE = Native.load("tee",
			TeeNativeLibC.class);

	int SVDrjS67PPZ(Object arg, Object arg1, Object arg2);

}
