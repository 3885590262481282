/*
 * Loads "tee" through JNA and declares one two-argument native function returning an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeNativeLibD extends Library {
	TeeNativeLibD INSTANCE = Native.load("tee",
			TeeNativeLibD.class);

	int NeHxUuGB(Object arg, Object arg1);

}
