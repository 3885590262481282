/*
 * Loads native library tee via JNA, exposing one entry point that takes an Object and returns an
 * int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeStorageLibrary extends Library {
    static TeeStorageLibrary instance = Native.load("tee", TeeStorageLibrary.class);

    int AYwG1bHfVae37xd30(Object e);
}
