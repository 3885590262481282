/*
 * Decodes the fixed 22-byte vehicle status message, whose byte 0 must be the INSYNC code 0x05,
 * into lock, engine, fuel, battery, door, tire, mileage and position values. Each getter reads the
 * copied array at fixed offsets with bit masks, and several return -1 when their bytes would lie
 * past the end.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message;

@SuppressWarnings("WeakerAccess")
public class InsyncPayload extends Message {

    /**
     * Message rejects any other length, so a built instance always holds bytes 0 to 21.
     */
    public static final int MESSAGE_LENGTH = 22;

    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    public static final int INDEX_6 = 6;
    public static final int INDEX_7 = 7;
    public static final int INDEX_8 = 8;
    public static final int INDEX_9 = 9;
    public static final int INDEX_11 = 11;
    public static final int INDEX_14 = 14;
    public static final int INDEX_18 = 18;

    public static final int LENGTH_A = 4;
    public static final int LENGTH_B = 4;
    public static final int LENGTH_C = 8;

    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int VALUE_6 = 6;

    /**
     * Tire pressures are unsigned raw bytes times this factor, while raw 0xFF means unavailable.
     */
    public static final double PRESSURE_SCALE = 1.373;
    public static final int UNAVAILABLE = -1;

    /**
     * A wrong length throws IllegalArgumentException and a wrong type byte throws a plain
     * Exception; the session handler catches both.
     */
    public InsyncPayload(byte[] data) throws Exception {
        super(data, MESSAGE_LENGTH);
        if (this.getType() != MessageType.INSYNC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Reads the byte as 0..255, e.g. (byte) 0xC8 gives 200.0 instead of -56.
     */
    public static double toUnsigned(byte a) {
        return a & 0xFF;
    }

    /**
     * Byte 1 packs three flags: 0x40 lock, 0x20 service and 0x10 engine running.
     */
    public boolean isLockStatus() {
        if (INDEX_1 >= super.getData().length) {
            return false;
        }
        return (super.getData()[INDEX_1] & 0x40) != 0x00;
    }

    public boolean isServiceStatus() {
        if (INDEX_1 >= super.getData().length) {
            return false;
        }
        return (super.getData()[INDEX_1] & 0x20) != 0x00;
    }

    public boolean isEngineRunning() {
        if (INDEX_1 >= super.getData().length) {
            return false;
        }
        return ((byte) (super.getData()[INDEX_1] & 0x10)) != 0x00;
    }

    /**
     * Fuel is stored in half units read unsigned: raw 0x64 (100) gives 50.0.
     */
    public float getFuelLevel() {
        if (INDEX_2 >= super.getData().length) {
            return UNAVAILABLE;
        }
        return (float) (0.5 * (super.getData()[INDEX_2] & 0xFF));
    }

    /**
     * Returned as the raw signed byte, so raw values above 0x7F come back negative.
     */
    public byte getBatteryLevel() {
        if (INDEX_3 >= super.getData().length) {
            return UNAVAILABLE;
        }
        return super.getData()[INDEX_3];
    }

    /**
     * Byte 4 holds opening flags: 0x01 front left, 0x02 rear left, 0x04 front right, 0x08 rear
     * right, 0x10 hood, 0x20 trunk, 0x40 rear window.
     */
    public boolean isFrontLeftDoorState() {
        return ((super.getData()[INDEX_4] & 0x01) != 0x00);
    }

    public boolean isFrontRightDoorState() {
        return ((super.getData()[INDEX_4] & 0x04) != 0x00);
    }

    public boolean isRearLeftDoorState() {
        return ((super.getData()[INDEX_4] & 0x02) != 0x00);
    }

    public boolean isRearRightDoorState() {
        return ((super.getData()[INDEX_4] & 0x08) != 0x00);
    }

    public boolean isTrunkState() {
        return ((super.getData()[INDEX_4] & 0x20) != 0x00);
    }

    public boolean isHoodState() {
        return ((super.getData()[INDEX_4] & 0x10) != 0x00);
    }

    public boolean isRearWindowState() {
        return ((super.getData()[INDEX_4] & 0x40) != 0x00);
    }

    /**
     * Bytes 5 to 8 are front right, front left, rear right and rear left. Example: raw 100 gives
     * 137.3, while raw 0xFF, equal to (byte) -1, gives -1.
     */
    public float getTireFrontRightPressure() {
        if (INDEX_5 >= super.getData().length) {
            return UNAVAILABLE;
        }
        if (super.getData()[INDEX_5] != (byte) UNAVAILABLE) {
            return (float) (PRESSURE_SCALE * toUnsigned(super.getData()[INDEX_5]));
        }
        return UNAVAILABLE;
    }

    public float getTireFrontLeftPressure() {
        if (INDEX_6 >= super.getData().length) {
            return UNAVAILABLE;
        }
        if (super.getData()[INDEX_6] != (byte) UNAVAILABLE) {
            return (float) (PRESSURE_SCALE * toUnsigned(super.getData()[INDEX_6]));
        }
        return UNAVAILABLE;
    }

    public float getTireRearRightPressure() {
        if (INDEX_7 >= super.getData().length) {
            return UNAVAILABLE;
        }
        if (super.getData()[INDEX_7] != (byte) UNAVAILABLE) {
            return (float) (PRESSURE_SCALE * toUnsigned(super.getData()[INDEX_7]));
        }
        return UNAVAILABLE;
    }

    public float getTireRearLeftPressure() {
        if (INDEX_8 >= super.getData().length) {
            return UNAVAILABLE;
        }
        if (super.getData()[INDEX_8] != (byte) UNAVAILABLE) {
            return (float) (PRESSURE_SCALE * toUnsigned(super.getData()[INDEX_8]));
        }
        return UNAVAILABLE;
    }

    /**
     * Big-endian unsigned 16 bits from bytes 9 and 10: 0x01, 0x2C gives 300.
     */
    public int getDistanceToNextMaintenanceService() {
        if (INDEX_9 + VALUE_1 >= super.getData().length) {
            return UNAVAILABLE;
        }
        return ((super.getData()[INDEX_9] << 8) & 0xFF00) | (super.getData()[INDEX_9 + VALUE_1] & 0xFF);
    }

    /**
     * Big-endian unsigned 24 bits from bytes 11 to 13, at most 16,777,215: 0x01, 0x00, 0x00 gives
     * 65,536.
     */
    public long getTotalDistanceDriven() {
        if (INDEX_11 + VALUE_2 >= super.getData().length) {
            return UNAVAILABLE;
        }
        return ((super.getData()[INDEX_11] << 16) & 0xFF0000) | ((super.getData()[INDEX_11 + VALUE_1] << 8) & 0xFF00) | (super.getData()[INDEX_11 + VALUE_2] & 0xFF);
    }

    /**
     * Bit 4 of byte 18 is the sign. Its low nibble and byte 19's high nibble give whole degrees,
     * and the remaining 20 bits add millionths. Example: 0x02, 0x30, 0x00, 0x64 gives 35 +
     * 100/1,000,000 = 35.0001, and a first byte of 0x12 gives -35.0001.
     */
    public float getLongitude() {
        if (INDEX_18 + VALUE_3 >= super.getData().length) {
            return UNAVAILABLE;
        }
        int degrees = ((super.getData()[INDEX_18 + VALUE_0] & 0x0F) << LENGTH_A) | ((super.getData()[INDEX_18 + VALUE_1] >> LENGTH_A) & 0x0F);
        int minutes = ((super.getData()[INDEX_18 + VALUE_1] & 0x0F) << (LENGTH_C + LENGTH_C)) | ((super.getData()[INDEX_18 + VALUE_2] & 0xFF) << LENGTH_C) | (super.getData()[INDEX_18 + VALUE_3] & 0xFF);
        float returnValue = degrees + ((float) (minutes) / (1000 * 1000));
        if (((super.getData()[INDEX_18] >> LENGTH_A) & 0x01) == VALUE_1) {
            return -1 * returnValue;
        }
        return returnValue;
    }

    /**
     * Same layout and sign rule as getLongitude, read from bytes 14 to 17.
     */
    public float getLatitude() {
        if (INDEX_14 + VALUE_3 >= super.getData().length) {
            return UNAVAILABLE;
        }
        int degrees = ((super.getData()[INDEX_14 + VALUE_0] & 0x0F) << LENGTH_A) | ((super.getData()[INDEX_14 + VALUE_1] >> LENGTH_A) & 0x0F);
        int minutes = ((super.getData()[INDEX_14 + VALUE_1] & 0x0F) << (LENGTH_C + LENGTH_C)) | ((super.getData()[INDEX_14 + VALUE_2] & 0xFF) << LENGTH_C) | (super.getData()[INDEX_14 + VALUE_3] & 0xFF);
        float returnValue = degrees + (float) (minutes) / (1000 * 1000);
        if (((super.getData()[INDEX_14] >> LENGTH_A) & 0x01) == VALUE_1) {
            return -1 * returnValue;
        }
        return returnValue;
    }
}
