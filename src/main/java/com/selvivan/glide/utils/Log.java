package com.selvivan.glide.utils;

/**
 * Class having same behaviour as {@link android.util.Log} except that every log is printed only if we are on debug mode.
 */
@SuppressWarnings("unused")
public class Log {

    /**
     * Indicates if the logs should be active
     */
    public static final boolean DEBUG = false;

    /**
     * Log message as {@link android.util.Log#v(String, String)}
     *
     * @param tag the tag
     * @param msg the message
     * @see android.util.Log#v(String, String)
     */
    public static void v(String tag, String msg) {
        // DEBUG is a constant false, so every method here does nothing. Callers still evaluate
        // their arguments, including any string concatenation, before the call.
        if (DEBUG) {
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * Log message as {@link android.util.Log#v(String, String, Throwable)}
     *
     * @param tag       the tag
     * @param msg       the message
     * @param throwable the throwable
     * @see android.util.Log#v(String, String, Throwable)
     */
    public static void v(String tag, String msg, Throwable throwable) {
        // The throwable is dropped along with the message while DEBUG is false.
        if (DEBUG) {
            android.util.Log.v(tag, msg, throwable);
        }
    }

    /**
     * Log message as {@link android.util.Log#d(String, String)}
     *
     * @param tag the tag
     * @param msg the message
     * @see android.util.Log#d(String, String)
     */
    public static void d(String tag, String msg) {
        // Turning DEBUG on enables every level at once; there is no per-level switch.
        if (DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Log message as {@link android.util.Log#d(String, String, Throwable)}
     *
     * @param tag       the tag
     * @param msg       the message
     * @param throwable the throwable
     * @see android.util.Log#d(String, String, Throwable)
     */
    public static void d(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            android.util.Log.d(tag, msg, throwable);
        }
    }

    /**
     * Log message as {@link android.util.Log#i(String, String)}
     *
     * @param tag the tag
     * @param msg the message
     * @see android.util.Log#i(String, String)
     */
    public static void i(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Log message as {@link android.util.Log#i(String, String, Throwable)}
     *
     * @param tag       the tag
     * @param msg       the message
     * @param throwable the throwable
     * @see android.util.Log#i(String, String, Throwable)
     */
    public static void i(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            android.util.Log.i(tag, msg, throwable);
        }
    }

    /**
     * Log message as {@link android.util.Log#w(String, String)}
     *
     * @param tag the tag
     * @param msg the message
     * @see android.util.Log#w(String, String)
     */
    public static void w(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Log message as {@link android.util.Log#w(String, String, Throwable)}
     *
     * @param tag       the tag
     * @param msg       the message
     * @param throwable the throwable
     * @see android.util.Log#w(String, String, Throwable)
     */
    public static void w(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            android.util.Log.w(tag, msg, throwable);
        }
    }

    /**
     * Log message as {@link android.util.Log#e(String, String)}
     *
     * @param tag the tag
     * @param msg the message
     * @see android.util.Log#e(String, String)
     */
    public static void e(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * Log message as {@link android.util.Log#e(String, String, Throwable)}
     *
     * @param tag       the tag
     * @param msg       the message
     * @param throwable the throwable
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static void e(String tag, String msg, Throwable throwable) {
        // Errors caught elsewhere and passed here are silent while DEBUG is false.
        if (DEBUG) {
            android.util.Log.e(tag, msg, throwable);
        }
    }

    /**
     * Log message as {@link android.util.Log#wtf(String, String)}
     *
     * @param tag the tag
     * @param msg the message
     * @see android.util.Log#wtf(String, String)
     */
    public static void wtf(String tag, String msg) {
        // With DEBUG on, android.util.Log.wtf can end the process under some system settings.
        if (DEBUG) {
            android.util.Log.wtf(tag, msg);
        }
    }

    /**
     * Log message as {@link android.util.Log#wtf(String, String, Throwable)}
     *
     * @param tag       the tag
     * @param msg       the message
     * @param throwable the throwable
     * @see android.util.Log#wtf(String, String, Throwable)
     */
    public static void wtf(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            android.util.Log.wtf(tag, msg, throwable);
        }
    }
}
