/*
 * Loads the native library "tee" through JNA and maps a second five-argument function with untyped
 * arguments returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeFiveArgFunctionsB extends Library
{
	TeeFiveArgFunctionsB instance = Native.load("tee", TeeFiveArgFunctionsB.class);
  
	public abstract int _AydSRiYggQPfszrkHJZVF9(Object first, Object second, Object third, Object fourth, Object fifth);
}
