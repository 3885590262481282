/*
 * Binds the native library "tee" through JNA, exposing one object-taking function.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface TeeNative extends Library {
    public static final TeeNative INSTANCE = Native.load("tee", TeeNative.class);

    int hi6tXutU3AjHU2(Object object);
}
