/*
 * Holds fixed feature switches plus the one mutable flag, debugEnabled, which gates the debug
 * logging in the other classes shown.
 */
package com.calnelio.tee.agentlibrary;

// CHECKSTYLE:OFF Constants final
public final class DebugConfig {

    public static final String VERSION="1.0";
    public static boolean debugEnabled = false;

    public static final boolean ENABLE_DUMP = false;

    public static final boolean ENABLE_VERIFY = true;
    public static final boolean ENABLE_LEGACY = false;
    public static final boolean ENABLE_ENCRYPTION = true;
    public static final boolean ENABLE_SIGNING = true;

    public static final byte LEVEL_OFF = 0;
    public static final byte LEVEL_ERROR = 1;
    public static final byte LEVEL_WARN = 2;
    public static final byte LEVEL_INFO = 3;
    public static final byte LEVEL_DEBUG =4;

    /**
     * Levels 3 and 4 turn debugging on, and 0 to 2 turn it off; for example,
     * setLogLevel(LEVEL_WARN) sets false.
     */
    public static void setLogLevel(byte level) {
        debugEnabled = (level >= LEVEL_INFO );
    }
}
