/*
 * Parses an incoming challenge: the constructor copies the payload and throws unless its first
 * byte is the CHALLENGE type 0x02, and getChallenge returns every byte after it.
 */
package com.jallazo.inblue.communication.vehicle.sdk.message;

import java.util.Arrays;

public class ChallengeMessage extends Message {

    public ChallengeMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != PayloadType.CHALLENGE.getValue()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[] getChallenge() {
        return Arrays.copyOfRange(payload, 1, payload.length);
    }
}
