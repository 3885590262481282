package com.jallazo.inblue.sdk.vehiclemanager.protocol;

/**
 * Vehicle command.
 */
public enum VehicleCommand {
    /**
     * Codes are not unique: NO_ACTION, OPEN_CLOSE_TRUNK and GET_TRX_INFO all use 0x00, so a lookup
     * by code 0x00 returns NO_ACTION, the first declared match.
     */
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
    OPEN_CLOSE_TRUNK((byte) 0x00),
    GET_PAIRED_LIST((byte) 0x0D),
    WELCOME((byte) 0x10),
    LOCK_WINDOW_UP((byte) 0x0E),
    RF_TEST((byte) 0x80),
    GET_TRX_INFO((byte) 0x00);

    public final byte code;

    VehicleCommand(byte code) {

        this.code = code;
    }

    public byte getCode() {
        return this.code;
    }

    /**
     * Check if the given code is valid.
     *
     * @param code code to check
     * @return True if the code is valid ; else false
     */
    public static boolean isValidCode(int code) {
        // The int is compared with the sign-extended byte, so RF_TEST (0x80) matches -128 but not
        // 128.
        for (VehicleCommand command : values()) {
            if (command.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get command from code.
     *
     * @param code associated to command
     * @return VehicleCommand or null
     */
    public static VehicleCommand fromCode(byte code) {
        for (VehicleCommand command : values()) {
            if (command.getCode() == code) {
                return command;
            }
        }
        return null;
    }

    /**
     * Get command from order in enumerate.
     *
     * @param index order in enum
     * @return VehicleCommand or null
     */
    public static VehicleCommand fromOrdinal(byte index) {
        // Matches declaration position, so reordering constants changes the result; a negative
        // index returns null.
        for (VehicleCommand command : values()) {
            if (command.ordinal() == index) {
                return command;
            }
        }
        return null;
    }
}
