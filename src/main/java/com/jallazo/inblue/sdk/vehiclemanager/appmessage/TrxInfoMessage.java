package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

import java.util.Arrays;

/**
 * Transceiver information message holding two two-byte fields.
 */
public class TrxInfoMessage extends AppMessage {

    /**
     * Fields occupy bytes 1-2 and 3-4.
     */
    public static final int OFFSET_FIRST = 1;
    public static final int LENGTH_FIELD = 2;
    public static final int OFFSET_SECOND = OFFSET_FIRST + LENGTH_FIELD;
    public static final int LENGTH_SECOND_FIELD = 2;

    /**
     * No length check. A field that runs past the end is zero-padded, and one that starts past it
     * throws.
     */
    public TrxInfoMessage(byte[] data) throws Exception {
        super(data);
        if(getType() != MessageType.TRX_INFO.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Gets the first field
     * @return the bytes of the first field
     */
    public byte[] getFirstField(){
        // Returns a copy, so changes do not reach the message.
        return Arrays.copyOfRange(data, OFFSET_FIRST, OFFSET_SECOND);
    }

    /**
     * Gets the second field
     * @return the bytes of the second field
     */
    public byte[] getSecondField(){
        return Arrays.copyOfRange(data, OFFSET_SECOND, OFFSET_SECOND + LENGTH_SECOND_FIELD);
    }
}
