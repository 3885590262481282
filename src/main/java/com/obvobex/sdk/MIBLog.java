package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: each entry at or above the current level goes to logcat (tags prefixed "MIB."),
 * to MIBLog.txt when the log file is enabled, and, for warnings and errors, to the remote log
 * service when it runs. The one-letter methods are older names of the same levels.
 */
public final class MIBLog {

    public enum Level {
        NONE, ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    private static volatile Level level = Level.VERBOSE;
    private static volatile boolean fileEnabled;

    private MIBLog() {
    }

    public static void init(Context context, boolean logFile) {
        fileEnabled = logFile;
        if (logFile) {
            LogFileWriter.getInstance().open(context);
        }
    }

    public static void setLevel(Level newLevel) {
        level = newLevel == null ? Level.DEBUG : newLevel;
    }

    /** Closes the log file; logcat goes on. */
    public static void release() {
        if (fileEnabled) {
            LogFileWriter.getInstance().close();
            fileEnabled = false;
        }
    }

    /** The level of a logcat letter (V, D, I, W, E, F/A); NONE for any other. */
    public static Level levelOf(String letter) {
        switch (letter == null ? "" : letter) {
            case "V":
                return Level.VERBOSE;
            case "D":
                return Level.DEBUG;
            case "I":
                return Level.INFO;
            case "W":
                return Level.WARN;
            case "E":
            case "F":
            case "A":
                return Level.ERROR;
            default:
                return Level.NONE;
        }
    }

    /** The level of its name; DEBUG for an unknown name. */
    public static Level parseLevel(String name) {
        try {
            return Level.valueOf(name);
        } catch (RuntimeException e) {
            return Level.DEBUG;
        }
    }

    /** Logs the calling method at VERBOSE. */
    public static void trace(String tag) {
        traceCaller(tag);
    }

    public static void d(String tag) {
        traceCaller(tag);
    }

    /** Logs the method that called the public entry point (trace or d) at VERBOSE. */
    private static void traceCaller(String tag) {
        if (enabled(Level.VERBOSE)) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            log(Level.VERBOSE, tag, stack.length > 2 ? stack[2].getMethodName() + "()" : "trace", null, false);
        }
    }

    public static void d(String tag, String msg) {
        log(Level.DEBUG, tag, msg, null, true);
    }

    public static void c(String tag, String msg) {
        log(Level.DEBUG, tag, msg, null, true);
    }

    public static void debug(String tag, String msg) {
        log(Level.DEBUG, tag, msg, null, true);
    }

    public static void verbose(String tag, String msg) {
        log(Level.VERBOSE, tag, msg, null, true);
    }

    public static void info(String tag, String msg) {
        log(Level.INFO, tag, msg, null, true);
    }

    public static void notice(String tag, String msg) {
        log(Level.INFO, tag, msg, null, true);
    }

    public static void warn(String tag, String msg) {
        log(Level.WARN, tag, msg, null, true);
    }

    public static void warning(String tag, String msg) {
        log(Level.WARN, tag, msg, null, true);
    }

    public static void error(String tag, String msg) {
        log(Level.ERROR, tag, msg, null, true);
    }

    public static void e(String tag, String msg) {
        log(Level.ERROR, tag, msg, null, true);
    }

    /** remote: false keeps the entry out of the remote log (used where the remote log fails itself). */
    public static void error(String tag, String msg, boolean remote) {
        log(Level.ERROR, tag, msg, null, remote);
    }

    public static void a(String tag, String msg, Throwable t) {
        log(Level.ERROR, tag, msg, t, true);
    }

    public static void logException(String tag, String msg, Throwable t) {
        log(Level.ERROR, tag, msg, t, true);
    }

    public static void exception(String tag, String msg, Throwable t) {
        log(Level.ERROR, tag, msg, t, true);
    }

    public static void exception(String tag, String msg, Throwable t, boolean remote) {
        log(Level.ERROR, tag, msg, t, remote);
    }

    public static void debugError(String tag, String msg, Throwable t) {
        log(Level.DEBUG, tag, msg, t, true);
    }

    private static boolean enabled(Level entry) {
        return entry != Level.NONE && entry.ordinal() <= level.ordinal();
    }

    private static void log(Level entry, String tag, String msg, Throwable t, boolean remote) {
        if (!enabled(entry)) {
            return;
        }
        int priority = Log.VERBOSE + Level.VERBOSE.ordinal() - entry.ordinal();
        String text = t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t);
        Log.println(priority, "MIB." + tag, text);
        if (fileEnabled) {
            LogFileWriter.getInstance().write(priority, tag, msg, t);
        }
        if (remote && entry.ordinal() <= Level.WARN.ordinal() && MIBRemoteLogService.remoteLogEnabled) {
            MIBRemoteLogService.addLog(MIBManager.getInstance().getContext(), entry, tag, text, null);
        }
    }
}
