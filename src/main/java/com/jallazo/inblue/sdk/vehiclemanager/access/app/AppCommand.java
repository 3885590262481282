package com.jallazo.inblue.sdk.vehiclemanager.access.app;

/**
 * The command codes of the standard (version 4) access protocol, in the order of access.Command.
 */
public enum AppCommand {
    NO_ACTION((byte) 0x00),
    LOCK((byte) 0x01),
    UNLOCK((byte) 0x02),
    LOCK_UNLOCK_TRUNK((byte) 0x03),
    POWER_WINDOW_UP((byte) 0x04),
    POWER_WINDOW_DOWN((byte) 0x05),
    PANIC((byte) 0x06),
    START_ENGINE((byte) 0x07),
    STOP_ENGINE((byte) 0x08),
    RELEASE_LONG_PRESS((byte) 0x09),
    REMOTE_PARK((byte) 0x0A),
    DEFROST_DEBUG((byte) 0x0B),
    PRE_AUTHENTICATION((byte) 0x0C),
    OPEN_CLOSE_TRUNK((byte) 0x0D),
    GET_PAIRED_LIST((byte) 0x0E),
    WELCOME((byte) 0x0F),
    LOCK_WINDOW_UP((byte) 0x10),
    RF_TEST((byte) 0x11),
    GET_TRX_INFO((byte) 0x12);

    private final byte code;

    AppCommand(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static AppCommand fromOrdinal(byte index) {
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
