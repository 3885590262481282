/*
 * Separate JNA binding to the tee native library exposing a different single-argument function
 * returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public interface TeeOneArgCallAlt extends com.sun.jna.Library {
	public static TeeOneArgCallAlt library = com.sun.jna.Native.load("tee", TeeOneArgCallAlt.class);
	public int MV2spriKn8h(Object encryptedCmdBuf);
	
}
