/*
 * Loads the native library "tee" through JNA and maps one three-argument function with untyped
 * arguments returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeThreeArgFunctions extends Library
{
	TeeThreeArgFunctions instance = Native.load("tee", TeeThreeArgFunctions.class);
  
	public abstract int vDvElOef0d2l(Object first, Object second, Object third);
}
