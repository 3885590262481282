/*
 * JNA binding to the tee native library for one two-argument function returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public interface TeeTwoArgCall extends com.sun.jna.Library {
	public static TeeTwoArgCall library = com.sun.jna.Native.load("tee", TeeTwoArgCall.class);
	public int Q1VyIQx3BapHfh(Object encryptedCmdBuf, Object buf_size);
	
}
