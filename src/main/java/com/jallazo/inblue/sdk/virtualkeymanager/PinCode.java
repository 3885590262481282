package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * A PIN or PUK code as given to the TA.
 */
public class PinCode extends ByteEncoder {
    public PinCode(String code) {
        this(code.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public PinCode(byte[] bytes) {
        super(bytes);
    }
}
