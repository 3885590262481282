/*
 * Maps vehicle command names to one-byte codes and looks them up by ordinal or by code, returning
 * null or false when nothing matches.
 */
package com.jallazo.inblue.sdk.vehiclemanager.handler.insync;

public enum VehicleCommand {
    NO_ACTION((byte)0x00),
    LOCK((byte)0x01),
    UNLOCK((byte)0x02),
    LOCK_UNLOCK_TRUNK((byte)0x03),
    POWER_WINDOW_UP((byte)0x04),
    POWER_WINDOW_DOWN((byte)0x05),
    PANIC((byte)0x06),
    START_ENGINE((byte)0x07),
    STOP_ENGINE((byte)0x08),
    RELEASE_LONG_PRESS((byte)0x09),
    REMOTE_PARK((byte)0x0A),
    DEFROST_DEBUG((byte)0x0B),
    PRE_AUTHENTICATION((byte)0x0C),
    OPEN_CLOSE_TRUNK((byte)0x0D),
    /**
     * Several commands share code 0x00 with NO_ACTION, so code lookups cannot tell them apart.
     */
    GET_PAIRED_LIST((byte)0x00),
    WELCOME((byte)0x00),
    LOCK_WINDOW_UP((byte)0x00),
    RF_TEST((byte)0x80),
    GET_TRX_INFO((byte)0x00);

    VehicleCommand(byte code) {
        this.code = code;
    }

    public final byte code;

    public byte getCode() { return this.code; }

    /**
     * Ordinals follow declaration order and run from 0 to 18, independent of the codes; for
     * example, 14 returns GET_PAIRED_LIST.
     */
    public static VehicleCommand fromOrdinal(byte value) {
        for (VehicleCommand command : values()) {
            if (command.ordinal() == value) {
                return command;
            }
        }
        return null;
    }

    /**
     * Returns the first match in declaration order, so 0x00 always yields NO_ACTION.
     */
    public static VehicleCommand fromCode(byte value) {
        for (VehicleCommand command : values()) {
            if (command.getCode() == value) {
                return command;
            }
        }
        return null;
    }

    /**
     * Each byte code widens to a signed int before comparing, so RF_TEST, stored as -128, matches
     * -128 but not 128.
     */
    public static boolean isValidCode(int code) {
        for (VehicleCommand command : values()) {
            if (command.getCode() == code) {
                return true;
            }
        }
        return false;
    }
}
