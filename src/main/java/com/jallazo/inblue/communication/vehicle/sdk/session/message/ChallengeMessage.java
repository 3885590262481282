package com.jallazo.inblue.communication.vehicle.sdk.session.message;

import java.util.Arrays;

/**
 * This class represents the challenge message
 */
public class ChallengeMessage extends Message {

    public static final int CHALLENGE_TYPE_CODE = 0x01;
    public static final int VERSION_OFFSET = 1;
    public static final int MODE_OFFSET = 1;
    public static final int NONCE_OFFSET = 2;
    public static final int MAC_LENGTH = 2;

    /**
     * Constructor of a new ChallengeMessage
     * @param data  The byte array that will be converted to a ChallengeMessage
     * @throws Exception    If this data doesn't represent a Challenge message, an exception is thrown
     */
    public ChallengeMessage(byte[] data) throws Exception {
        super(data);
        // Rejecting other types keeps the offsets below meaningful.
        if (getType() != MessageType.CHALLENGE.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }


    /**
     * Gets the version field of the challenge message
     * @return The version byte of the challenge message
     */
    public byte getVersion() {
        // The version byte is at index 1.
        return data[VERSION_OFFSET];
    }

    /**
     * Gets the MAC bytes at the end of the message.
     * @return the trailing MAC bytes
     */
    public byte[] getMac() {
        // The MAC is always the last two bytes; a message shorter than two bytes throws.
        return Arrays.copyOfRange(data, data.length - MAC_LENGTH, data.length);
    }

    /**
     * Gets the Nonce Field
     * @return the Nonce Field
     */
    public byte[] getNonce() {
        // The nonce lies between offset 2 and the last two MAC bytes, e.g. a 20-byte message gives
        // bytes 2 to 17. A message of 4 bytes gives an empty nonce, and a shorter one throws.
        return Arrays.copyOfRange(data, NONCE_OFFSET, data.length - MAC_LENGTH);
    }


}
