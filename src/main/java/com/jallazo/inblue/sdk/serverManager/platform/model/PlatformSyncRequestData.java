package com.jallazo.inblue.sdk.serverManager.platform.model;

/** A TRX synchronisation request for the platform: the account and the TA's sync data (hex). */
public class PlatformSyncRequestData {
    private final String accountId;
    private final String data;

    public PlatformSyncRequestData(String accountId, String data) {
        this.accountId = accountId;
        this.data = data;
    }
}
