/*
 * Loads the native library "tee" through JNA and maps one single-argument function returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

@SuppressWarnings("restriction")
public  interface TeeOneArgFunctions extends Library
{
	TeeOneArgFunctions instance = Native.load("tee", TeeOneArgFunctions.class);
  
	public abstract int _ApGrHhfHp6yM62pSZApjpw(Object first);
}
