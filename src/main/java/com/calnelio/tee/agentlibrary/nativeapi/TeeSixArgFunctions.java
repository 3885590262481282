/*
 * Loads the native library "tee" through JNA and maps one six-argument function with untyped
 * arguments returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeSixArgFunctions extends Library
{
	TeeSixArgFunctions instance = Native.load("tee", TeeSixArgFunctions.class);
  
	public abstract int bS6u5I0MU(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth);
}
