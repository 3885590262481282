/*
 * Loads native library tee via JNA and exposes one int-returning entry point.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeAttestationLibrary extends Library {
    static TeeAttestationLibrary instance = Native.load("tee", TeeAttestationLibrary.class);

    int VIZvZ5SCHR23ls2g3s(Object e);
}
