package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The TA's answer to a PIN/PUK operation: attempts left and error code (KeyRing.PinCodeError ordinal).
 */
public class PinCodeResult {
    private final byte remainingAttempts;
    private final byte error;

    public PinCodeResult(byte remainingAttempts, byte error) {
        this.remainingAttempts = remainingAttempts;
        this.error = error;
    }

    public byte getRemainingAttempts() {
        return remainingAttempts;
    }

    public byte getError() {
        return error;
    }
}
