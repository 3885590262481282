/*
 * Loads the native library "tee" through JNA and maps one five-argument function with untyped
 * arguments returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeFiveArgFunctions extends Library
{
	TeeFiveArgFunctions instance = Native.load("tee", TeeFiveArgFunctions.class);
  
	public abstract int sQTvpRWKLqfSv(Object first, Object second, Object third, Object fourth, Object fifth);
}
