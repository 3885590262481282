/*
 * Reports whether a debugger is attached using Android's Debug.isDebuggerConnected; checkDebugger
 * forwards to the same call.
 */
package com.welrotec.security.util;

import android.os.Debug;

public final class DebuggerCheck {

    public static final boolean enabled = true;

    public static boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }

    public static boolean checkDebugger() {
        return isDebuggerConnected();
    }
}
