package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

import java.util.Arrays;

/**
 * Synchronization request message carrying a challenge.
 */
public class SynchroRequestMessage extends AppMessage{

    /**
     * Size of this message, in bytes
     */
    public static final int SIZE = 17;

    /**
     * Offset of the challenge in the message data
     */
    public static final int TYPE_FLAG = 1;

    /**
     * Length of the challenge field
     */
    public static final int CHALLENGE_LENGTH = 16;

    /**
     * Class constructor.
     * @param data an array of data used to build the message
     */
    public SynchroRequestMessage(byte[] data) throws Exception {
        // 17 = 1 type byte + 16 challenge bytes. The size check runs first, so a wrong length
        // throws IllegalArgumentException before the type is checked.
        super(data, SIZE);
        if(getType() != MessageType.SYNCHRO_REQUEST.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Return the challenge contained in the message.
     * @return the challenge bytes
     */
    public byte[] getChallenge(){
        // Returns a copy of bytes 1..16.
        return Arrays.copyOfRange(data, TYPE_FLAG, TYPE_FLAG + CHALLENGE_LENGTH);
    }
}
