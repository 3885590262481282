/*
 * Decodes an INSYNC message, whose data is copied without a length check and whose type byte must
 * match the INSYNC code. Each getter checks the bounds of its own bytes and returns false or
 * INVALID when the array is too short. The bytes read are: 1 flags, 2 and 3 raw values, 4 status
 * bits, 5 to 8 scaled values, 9 and 10 a counter, 11 to 13 a timestamp, and 14 to 17 and 18 to 21
 * two signed fixed-point values.
 */
package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

public class InsyncMessage extends AppMessage {

    static public final int FLAGS_TYPE = 1;
    public static final int SENSOR_A_OFFSET = 2;
    public static final int SENSOR_B_OFFSET = 3;
    public static final int SENSOR_C_OFFSET = 4;
    public static final int SENSOR_D_OFFSET = 5;
    public static final int SENSOR_E_OFFSET = 6;
    public static final int SENSOR_F_OFFSET = 7;
    public static final int SENSOR_G_OFFSET = 8;
    public static final int SENSOR_H_OFFSET = 9;
    public static final int TEMP_OFFSET = 11;
    public static final int VOLTAGE_OFFSET = 14;
    public static final int COUNTER_OFFSET = 18;

    public final static int STATE_IDLE = 0;
    public final static int STATE_ONE = 1;
    public final static int STATE_TWO = 2;
    public final static int STATE_THREE = 3;
    public final static int STATE_FOUR = 4;
    public final static int STATE_FIVE = 5;
    public final static int STATE_SIX = 6;
    public static final int FLAG_ACTIVE_OFFSET = 4;
    public static final int FLAG_READY_OFFSET = 4;
    public static final int FLAG_LENGTH = 8;
    public static final double SCALE = 0.2;
    public static final double OFFSET_VALUE = 0.6;
    public static final int INVALID = -1;

    /**
     * Any length is accepted here, so a getter that reads past the end returns its fallback
     * instead of throwing; an empty array instead fails with an index exception inside getType.
     */
    public InsyncMessage(byte[] data) throws Exception {
        super(data);
        if(getType() != MessageType.INSYNC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Masks the signed byte to its unsigned value, so 0xF0 gives 240 rather than -16.
     */
    public static double scaleSensorByte(byte value) {
        return value & 0xFF;
    }

    /**
     * Each flag getter masks one bit of byte 1: 0x40 for this one, 0x20 for the next, 0x10 for the
     * one after.
     */
    public boolean isFlagBitSix() {
        if (FLAGS_TYPE >= data.length) {
            return false;
        }
        return (data[FLAGS_TYPE] & 1 << 6) != 0;
    }

    public boolean isFlagBitFive() {
        if (FLAGS_TYPE >= data.length) {
            return false;
        }
        return (data[FLAGS_TYPE] & 1 << 5) != 0;
    }

    public boolean isFlagBitFour() {
        if (FLAGS_TYPE >= data.length) {
            return false;
        }
        return (byte) (data[FLAGS_TYPE] & 1 << 4) != 0;
    }

    /**
     * Returns the unsigned value of byte 2 as a float, from 0 to 255.
     */
    public float getSensorByteC(){
        if (SENSOR_A_OFFSET >= data.length) {
            return INVALID;
        }
        return data[SENSOR_A_OFFSET] & 0xFF;
    }
    /**
     * Returns byte 3 as a signed byte, so a short array and a stored 0xFF both give -1.
     */
    public byte getSensorByteD(){
        if (SENSOR_B_OFFSET >= data.length) {
            return INVALID;
        }
        return data[SENSOR_B_OFFSET];
    }

    /**
     * The status getters each test one bit of byte 4, using masks 0x01, 0x04, 0x02, 0x08, 0x20,
     * 0x10 and 0x40 in the order the methods appear.
     */
    public boolean isStatusBitOne() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1) != 0;
    }

    public boolean isStatusBitTwo() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1 << 2) != 0;
    }

    public boolean isStatusBitThree() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1 << 1) != 0;
    }

    public boolean isStatusBitFour() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1 << 3) != 0;
    }

    public boolean isStatusBitFive() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1 << 5) != 0;
    }

    public boolean isStatusBitSix() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1 << 4) != 0;
    }

    public boolean isStatusBitSeven() {
        if (FLAG_ACTIVE_OFFSET >= data.length) {
            return false;
        }
        return (data[FLAG_ACTIVE_OFFSET] & 1 << 6) != 0;
    }

    // Scaled values: raw unsigned byte * SCALE + OFFSET_VALUE, INVALID when absent or 0xFF.
    public float getSensorValueA() {
        if (SENSOR_D_OFFSET >= data.length || data[SENSOR_D_OFFSET] == INVALID) {
            return INVALID;
        }
        // Example: byte 10 gives 10 * 0.2 + 0.6 = 2.6, and the largest accepted byte, 0xFE, gives
        // 254 * 0.2 + 0.6 = 51.4.
        return (float) (scaleSensorByte(data[SENSOR_D_OFFSET])*SCALE + OFFSET_VALUE);
    }

    public float getSensorValueB() {
        if (SENSOR_E_OFFSET >= data.length || data[SENSOR_E_OFFSET] == INVALID) {
            return INVALID;
        }
        return (float) (scaleSensorByte(data[SENSOR_E_OFFSET]) * SCALE + OFFSET_VALUE);
    }

    public float getSensorValueC() {
        if (SENSOR_F_OFFSET >= data.length || data[SENSOR_F_OFFSET] == INVALID) {
            return INVALID;
        }
        return (float) (scaleSensorByte(data[SENSOR_F_OFFSET]) * SCALE + OFFSET_VALUE);
    }

    public float getSensorValueD() {
        if (SENSOR_G_OFFSET >= data.length || data[SENSOR_G_OFFSET] == INVALID) {
            return INVALID;
        }
        return (float) (scaleSensorByte(data[SENSOR_G_OFFSET]) * SCALE + OFFSET_VALUE);
    }

    public int getCounterValue() {
        if (SENSOR_H_OFFSET + 1 >= data.length) {
            return INVALID;
        }
        // Big-endian over bytes 9 and 10, both masked to unsigned, so 0x01 0x2C gives 300, within
        // the range 0 to 65535.
        return ((data[SENSOR_H_OFFSET] << 8) & 0x0000FF00) | (data[SENSOR_H_OFFSET + 1] & 0x000000FF);
    }

    public long getTimestamp() {
        if (TEMP_OFFSET + 2 >= data.length) {
            return INVALID;
        }
        // Big-endian over bytes 11 to 13, giving 0 to 16777215; for example 0x01 0x00 0x02 gives
        // 65538.
        return ((data[TEMP_OFFSET] << 16) & 0x00FF0000) | ((data[TEMP_OFFSET + 1] << 8) & 0x0000FF00) | (data[TEMP_OFFSET + 2] & 0x000000FF);
    }

    public float getTemperatureHigh() {
        float value;
        if (TEMP_OFFSET+10 >= data.length) {
            return INVALID;
        }
        // Needs at least 22 bytes. The integer part is the low nibble of byte 18 followed by the
        // high nibble of byte 19; the low nibble of byte 19 and bytes 20 and 21 form a 20-bit
        // fraction divided by a million, so it can reach 1.048575. Example: 0x12 0x34 0x56 0x78
        // gives 35 + 284280 / 1000000 = 35.28428, which becomes negative because bit 4 of 0x12 is
        // set.
        int integerPart = ((data[11+7] & 0x0F) << 4) | (((data[11+8] >> 4) & 0x0F));
        int decimalPart = ((data[11+8] & 0x0F) << 16) | ((data[11+9] & 0x00FF) << 8);
        value = integerPart + (float)(decimalPart+(data[11+10] & 0x000000FF)) / 1000000f;
        // MSB = sign of the temp, if "1" negative.
        if(((data[11 + 7] >> 4) & 0x01) == 1){
            value = value * -1;
        }
        return value;
    }

    public float getTemperatureLow() {
        float value;
        if (VOLTAGE_OFFSET+3 >= data.length) {
            return INVALID;
        }
        // Uses the same decoding as getTemperatureHigh but over bytes 14 to 17, so it needs at
        // least 18 bytes.
        int integerPart = ((data[VOLTAGE_OFFSET] & 0x0F) << 4) | (((data[VOLTAGE_OFFSET+1] >> 4) & 0x0F));
        int decimalPart = ((data[VOLTAGE_OFFSET+1] & 0x0F) << 16) | ((data[VOLTAGE_OFFSET+2] & 0x00FF) << 8);
        value = integerPart + (float)(decimalPart+(data[VOLTAGE_OFFSET+3] & 0x000000FF)) / 1000000f;
        // MSB = sign of the temp, if "1" negative.
        if(((data[VOLTAGE_OFFSET] >> 4) & 0x01) == 1){
            value = value * -1;
        }
        return value;
    }

    /**
     * Builds a new one-byte array holding 0xFF on every call, independent of this message's data.
     */
    public byte[] getEmptyPayload(){
        return new byte[]{(byte)0xFF};
    }

}
