package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The TRX synchronisation request a vehicle sent.
 */
public class SyncRequest extends ByteEncoder {
    public SyncRequest(byte[] bytes) {
        super(bytes);
    }
}
