/*
 * Loads native library tee through JNA, declaring one entry point that returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeCryptoLibrary extends Library {
    static TeeCryptoLibrary instance = Native.load("tee", TeeCryptoLibrary.class);

    int GpeNeAgyaRDeCue(Object e);
}
