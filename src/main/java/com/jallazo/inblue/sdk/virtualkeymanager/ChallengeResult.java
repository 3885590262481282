package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The TA's response to a vehicle challenge.
 */
public class ChallengeResult extends ByteEncoder {
    public ChallengeResult(byte[] bytes) {
        super(bytes);
    }
}
