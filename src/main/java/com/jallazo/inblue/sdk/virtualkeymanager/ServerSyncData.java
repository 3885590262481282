package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * The TRX synchronisation data the platform computed, to be sent to the vehicle.
 */
public class ServerSyncData extends VirtualKey {
    public ServerSyncData(byte[] bytes) {
        super(bytes);
    }
}
