/*
 * Loads the native library "tee" through JNA and maps another three-argument function with untyped
 * arguments returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeThreeArgFunctionsC extends Library
{
	TeeThreeArgFunctionsC instance = Native.load("tee", TeeThreeArgFunctionsC.class);
  
	public abstract int j42477O6tt609egjlabI(Object first, Object second, Object third);
}
