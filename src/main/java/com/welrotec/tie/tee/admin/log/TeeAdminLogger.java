package com.welrotec.tie.tee.admin.log;

import android.util.Log;

/**
 * Log output of the TEE admin.
 */
public final class TeeAdminLogger {

    private TeeAdminLogger() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
