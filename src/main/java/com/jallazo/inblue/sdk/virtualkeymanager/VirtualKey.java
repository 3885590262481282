package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * Key material a vehicle handler hands to the vehicle: the pairing key, or the synchronisation
 * data the platform computed for a TRX.
 */
public class VirtualKey extends ByteEncoder {
    public VirtualKey(byte[] bytes) {
        super(bytes);
    }

    public byte[] getKey() {
        return getBytes();
    }
}
