/*
 * JNA binding to the tee native library for the three-argument function that PEncryptedCmdBuffer
 * calls with result, payload and size.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public interface TeeThreeArgCall extends com.sun.jna.Library {
	public static TeeThreeArgCall library = com.sun.jna.Native.load("tee", TeeThreeArgCall.class);
	public int ls5spMuZV14wkIFV4Q2(Object encryptedCmdBuf, Object ppBuf, Object bufSize);
	
}
