package com.jallazo.inblue.utils.sdk.LogManager;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log gate: messages reach android.util.Log only for the levels that are switched on.
 * init(context, debug) switches every level on or off; setLogConfiguration sets them one by one.
 */
public final class LogManager {

    private static boolean error = true;
    private static boolean warn = true;
    private static boolean debug = true;
    private static boolean info = true;
    private static boolean verbose = true;

    private LogManager() {
    }

    public static void init(Context context, boolean isDebug) {
        setLogConfiguration(isDebug, isDebug, isDebug, isDebug, isDebug);
    }

    public static void setLogConfiguration(boolean error, boolean warn, boolean debug, boolean info, boolean verbose) {
        LogManager.error = error;
        LogManager.warn = warn;
        LogManager.debug = debug;
        LogManager.info = info;
        LogManager.verbose = verbose;
    }

    public static void d(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (info) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (warn) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (error) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (error) Log.e(tag, msg, t);
    }

    public static void v(String tag, String msg) {
        if (verbose) Log.v(tag, msg);
    }
}
