/*
 * Wraps a two-byte RESULT message and maps its second byte to a ResultCode through a lookup by
 * byte value, falling back to UNKNOWN_ERROR.
 */
package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

/**
 * Result message: type byte followed by a result code byte.
 */
public class ResultMessage extends AppMessage{

    public static final int SIZE = 2;

    public static final int OFFSET_CODE = 1;

    /**
     * The size check in the base constructor runs first, so an array of the wrong size fails with
     * IllegalArgumentException before the type is compared.
     */
    public ResultMessage(byte[] data) throws Exception {
        super(data, SIZE);
        if(getType() != MessageType.RESULT.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public ResultCode getResultCode() {
        return ResultCode.fromCode(data[OFFSET_CODE]);
    }

    public static enum ResultCode {
        OK((byte) 0x00),
        TSR_EXPIRED((byte) 0x01),
        SYNCHRONIZATION_REQUEST((byte) 0x02),
        KEY_OUTDATED((byte) 0x03),
        KEY_NOT_YET_ACTIVE((byte) 0x04),
        PIN_CODE_EXCEEDED((byte) 0x05),
        SYNC_ALREADY_ONGOING((byte) 0x06),
        COMMAND_RIGHTS_REFUSED((byte) 0x07),
        WRONG_CHALLENGE((byte) 0xF1),
        REPEATED_CHALLENGE((byte) 0xF2),
        UNKNOWN_ERROR((byte) 0xFF);


        public byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * A linear search over the byte codes; any byte not listed, such as 0x08, maps to
         * UNKNOWN_ERROR rather than to null.
         */
        static public ResultCode fromCode(byte code) {
            for(ResultCode resultCode : ResultCode.values()){
                if(resultCode.code == code){
                    return resultCode;
                }
            }
            return UNKNOWN_ERROR;
        }

        /**
         * Looks up by position in the declaration, not by code: ordinal 8 gives WRONG_CHALLENGE
         * while code 0x08 gives UNKNOWN_ERROR, and reordering the constants changes this mapping.
         */
        static public ResultCode fromOrdinal(int ordinal) {
            ResultCode resultCode = ResultCode.UNKNOWN_ERROR;
            if(0 <= ordinal && ordinal < ResultCode.values().length) {
                resultCode = ResultCode.values()[ordinal];
            }
            return resultCode;
        }

        public byte getCode() {
            return code;
        }
    }


}
