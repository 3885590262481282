package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The PUK code that unblocks the PIN.
 */
public class UnlockPinRequest extends ByteEncoder {
    public UnlockPinRequest(byte[] bytes) {
        super(bytes);
    }
}
