/*
 * Loads the native library "tee" through JNA and maps the three-argument function that
 * NativeBytes.runNativeCall calls.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeThreeArgFunctionsB extends Library
{
	TeeThreeArgFunctionsB instance = Native.load("tee", TeeThreeArgFunctionsB.class);
  
	public abstract int e1s4i31PC0JpxB(Object resultPointer, Object dataPointer, Object intPointer);
}
