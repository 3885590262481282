package com.jallazo.inblue.sdk.virtualkeymanager;

public final class SyncRequestFactory {
    private SyncRequestFactory() {
    }

    public static SyncRequest create(byte[] bytes) {
        return new SyncRequest(bytes);
    }
}
