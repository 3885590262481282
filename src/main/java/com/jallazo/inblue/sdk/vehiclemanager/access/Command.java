package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;

/**
 * Values for the operative commands supported by the SDK
 */
public enum Command
{
    /**
     * No action
     */
    NO_ACTION((byte) 0x00),

    /**
     * Lock the vehicle
     */
    LOCK((byte) 0x01),

    /**
     * Unlock the vehicle
     */
    UNLOCK((byte) 0x02),

    /**
     * Lock or unlock the trunk
     */
    LOCK_UNLOCK_TRUNK((byte) 0x03),

    /**
     * Power window up
     */
    POWER_WINDOW_UP((byte) 0x04),

    /**
     * Power window down
     */
    POWER_WINDOW_DOWN((byte) 0x05),

    /**
     * Activates the panic alarm
     */
    PANIC((byte) 0x06),

    /**
     * Start the vehicle engine
     */
    START_ENGINE((byte) 0x07),

    /**
     * Stop the vehicle engine
     */
    STOP_ENGINE((byte) 0x08),

    /**
     * Release the long press command
     */
    RELEASE_LONG_PRESS((byte) 0x09),

    /**
     * Remote park
     */
    REMOTE_PARK((byte) 0x0A),

    /**
     * Defrost the glasses (debug only)
     */
    DEFROST_DEBUG((byte) 0x0B),

    /**
     * Pre-authentication
     */
    PRE_AUTHENTICATION((byte) 0x0C),

    /**
     * Open or close trunk
     */
    OPEN_CLOSE_TRUNK((byte) 0x0D),

    /**
     * Get the list of the paired devices
     */
    GET_PAIRED_LIST((byte) 0x0E),

    /**
     * Welcome
     */
    WELCOME((byte) 0x0F),

    /**
     * Power windows up and lock the vehicle
     */
    LOCK_WINDOW_UP((byte) 0x10),

    /**
     * Radio Frequency test
     */
    RF_TEST((byte) 0x11),

    /**
     * Transceivers parameters
     * */
    GET_TRX_INFO((byte) 0x12);

    /**
     * Codes run from 0x00 to 0x12 in declaration order, so each code equals its ordinal.
     * resolveCode passes the code to fromOrdinal lookups.
     */
    public final byte code;

    Command(byte code) {
        this.code = code;
    }

    /**
     * Get the byte code associated to the enum value
     * @return byte code
     */
    public byte getCode() {
        return code;
    }

    /**
     * Static method to get the value associated with the code passed as input
     * @param code Byte code associated to the value to find
     * @return The Value object represented by the code
     */
    public static Command fromCode(byte code) {
        Command[] values = Command.values();
        for (Command value : values) {
            if (value.getCode() == code) {
                return value;
            }
        }
        // Unknown codes give null, not NO_ACTION, so callers must check.
        return null;
    }

    /**
     * Static method to check if the byte code is valid
     * @param code Byte code associated to the value to find
     * @return true if the code matches one of the defined values, false otherwise
     */
    public static boolean isValidCode(int code) {
        Command[] values = Command.values();
        for (Command value : values) {
            // The byte code widens to int with sign, and all codes here lie in 0..18. So 0x0E (14)
            // is valid, while 19 or 256 are not.
            if (value.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve the code of the command based on the connection profile of the connected device
     * @param connectedDevice The device where the command should be executed
     * @param command The command to execute
     * @return Returns the resolved code
     */
    public static byte resolveCode(InBlueDevice connectedDevice, Command command) {
        // Stays NO_ACTION (0x00) when the version is unknown or the target command set has no
        // entry for this command.
        byte commandCode = Command.NO_ACTION.getCode();
        com.jallazo.inblue.sdk.vehiclemanager.protocol.VehicleCommand vehicleCommand;

        // based on the profile information use the proper command set
        byte profile = connectedDevice.getScanInfo().getVersion();
        switch (profile) {
            case 2:
                com.jallazo.inblue.sdk.vehiclemanager.handler.insync.VehicleCommand syncCommand =
                        com.jallazo.inblue.sdk.vehiclemanager.handler.insync.VehicleCommand.fromOrdinal(command.getCode());
                if (syncCommand != null) {
                    commandCode = syncCommand.getCode();
                }
                break;
            case 3:
                // Versions 3 and -125 share the protocol command set, matching
                // VehicleRouter.selectHandler.
                vehicleCommand =
                        com.jallazo.inblue.sdk.vehiclemanager.protocol.VehicleCommand.fromOrdinal(command.getCode());
                if (vehicleCommand != null) {
                    commandCode = vehicleCommand.getCode();
                }
                break;
            case -125:
                vehicleCommand =
                        com.jallazo.inblue.sdk.vehiclemanager.protocol.VehicleCommand.fromOrdinal(command.getCode());
                if (vehicleCommand != null) {
                    commandCode = vehicleCommand.getCode();
                }
                break;
            // Version 4 uses the app command set. VehicleRouter sends it to the app handler
            // through its default case.
            case 4:
                com.jallazo.inblue.sdk.vehiclemanager.access.app.AppCommand appCommand =
                        com.jallazo.inblue.sdk.vehiclemanager.access.app.AppCommand.fromOrdinal(command.getCode());
                if (appCommand != null) {
                    commandCode = appCommand.getCode();
                }
                break;
            default:
                // Any other version, e.g. 1 or 5, sends NO_ACTION.
                commandCode = Command.NO_ACTION.getCode();
                break;
        }

        return commandCode;
    }
}
