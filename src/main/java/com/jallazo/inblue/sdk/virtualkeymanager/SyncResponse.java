package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The platform's answer to a TRX synchronisation request.
 */
public class SyncResponse extends ServerSyncData {
    public SyncResponse(byte[] bytes) {
        super(bytes);
    }
}
