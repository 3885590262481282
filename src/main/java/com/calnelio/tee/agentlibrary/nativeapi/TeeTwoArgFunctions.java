/*
 * Loads the native library "tee" through JNA and maps one two-argument function with untyped
 * arguments returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public interface TeeTwoArgFunctions extends Library
{
	TeeTwoArgFunctions instance = Native.load("tee", TeeTwoArgFunctions.class);
  
	public abstract int hu4YwmLaM8scY6a(Object first, Object second);
}
