package com.jallazo.inblue.sdk.vehiclemanager.protocol.message;

/**
 * Resulting message from an insync
 */
@SuppressWarnings("WeakerAccess")
public class ResultMessage extends Message {

    /**
     * Type byte 0x04 followed by one result byte.
     */
    public static final int MESSAGE_LENGTH = 2;
    public static final int RESULT_INDEX = 1;

    /**
     * Define the different possible Results
     */
    public enum Result {
        OK((byte) 0x00),
        UNUSED_1((byte) 0x01),
        UNUSED_2((byte) 0x02),
        UNUSED_3((byte) 0x03),
        UNUSED_4((byte) 0x04),
        UNUSED_5((byte) 0x05),
        UNUSED_6((byte) 0x06),
        COMMAND_RIGHTS_REFUSED((byte) 0x07),
        /**
         * 0xFF is stored as byte -1; fromCode compares bytes, so it still matches.
         */
        UNKNOWN_ERROR((byte) 0xFF);

        public byte code;

        Result(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Get the Result from byte code.
         *
         * @param code code of the insync result
         * @return Result object found or UNKNOWN_ERROR by default.
         */
        public static Result fromCode(byte code) {
            // Any code not listed, e.g. 0x08, maps to UNKNOWN_ERROR, so this never returns null.
            for (Result result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    public ResultMessage(byte[] data) throws Exception {
        super(data, MESSAGE_LENGTH);
        if (this.getType() != MessageType.RESULT.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public Result getResult() {
        return Result.fromCode(super.getData()[RESULT_INDEX]);
    }
}
