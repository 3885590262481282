/*
 * JNA binding that loads the tee native library and exposes one single-argument function returning
 * int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public interface TeeOneArgCall extends com.sun.jna.Library {
	public static TeeOneArgCall library = com.sun.jna.Native.load("tee", TeeOneArgCall.class);
	public int m2JMt8OPWQ8v4Tw(Object encryptedCmdBuf);
	
}
