package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

import java.util.Arrays;

/**
 * PIN request message: type byte followed by 32 bytes of PIN data.
 */
public class PinRequestMessage extends AppMessage{

    /**
     * Size of this message, in bytes
     */
    public static final int SIZE = 33;

    /**
     * The offset of the PIN code bytes into the message
     */
    public static final int OFFSET_PIN = 1;

    /**
     * Length of the PIN code into the message
     */
    public static final int PIN_LENGTH = 32;

    public PinRequestMessage(byte[] data) throws Exception {
        // 33 = 1 type byte + 32 PIN bytes. The length is checked before the type.
        super(data, SIZE);
        if(getType() != MessageType.PIN_REQUEST.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Return the {@link #PIN_LENGTH PIN code} bytes of the message
     * @return the PIN code bytes
     */
    public byte[] getPin(){
        // Returns a copy of bytes 1..32.
        return Arrays.copyOfRange(data, OFFSET_PIN, OFFSET_PIN + PIN_LENGTH);
    }
}
