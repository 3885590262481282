/*
 * Checks a 62-byte virtual-key message (type 0x0E) and exposes its fields as copies: key one at
 * 1..16, a 13-byte nonce at 17..29, key two at 30..45 and key three at 46..61.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.message;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class VirtualKeyMessage extends Message {
    public static final int MESSAGE_LENGTH = 62;
    public static final int KEY_ONE_OFFSET = 1;
    public static final int KEY_ONE_LENGTH = 16;
    public static final int NONCE_OFFSET = 17;
    public static final int NONCE_LENGTH = 13;
    public static final int KEY_TWO_OFFSET = 30;
    public static final int KEY_TWO_LENGTH = 16;
    public static final int KEY_THREE_OFFSET = 46;
    public static final int KEY_THREE_LENGTH = 16;
    public static final int PAYLOAD_OFFSET = 1;
    public static final int PAYLOAD_LENGTH = 61;

    public VirtualKeyMessage(byte[] data) throws Exception {
        super(data, MESSAGE_LENGTH);
        if (this.getType() != MessageType.VIRTUAL_KEY_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[] getKeyOne() {
        return Arrays.copyOfRange(super.getData(), KEY_ONE_OFFSET, KEY_ONE_OFFSET+KEY_ONE_LENGTH);
    }

    public byte[] getNonce() {
        return Arrays.copyOfRange(super.getData(), NONCE_OFFSET, NONCE_OFFSET+NONCE_LENGTH);
    }

    public byte[] getKeyTwo() {
        return Arrays.copyOfRange(super.getData(), KEY_TWO_OFFSET, KEY_TWO_OFFSET+KEY_TWO_LENGTH);
    }

    public byte[] getKeyThree() {
        return Arrays.copyOfRange(super.getData(), KEY_THREE_OFFSET, KEY_THREE_OFFSET+KEY_THREE_LENGTH);
    }

    public byte[] getPayload() {
        // Covers bytes 1 to 61, everything after the type byte, so it overlaps every other field;
        // each call returns a new array, and changing it does not alter the message.
        return Arrays.copyOfRange(super.getData(), PAYLOAD_OFFSET, PAYLOAD_OFFSET+PAYLOAD_LENGTH);
    }
}
