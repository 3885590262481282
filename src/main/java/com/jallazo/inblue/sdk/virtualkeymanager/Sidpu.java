package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The smartphone's public identifier in the TA (16 bytes); it is also the pairing key.
 */
public class Sidpu extends VirtualKey {
    public Sidpu(byte[] bytes) {
        super(bytes);
    }

    public static Sidpu fromBytes(byte[] bytes) {
        return new Sidpu(bytes);
    }
}
