package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * One TA operation from the platform's queue (e.g. a key personalisation): its id, the etag the
 * result is sent back with and the payload (hex DGI message) for the TA.
 */
public class TaOperation {
    private final String id;
    private final byte[] payload;
    private final String etag;

    private TaOperation(String id, byte[] payload, String etag) {
        this.id = id;
        this.payload = payload;
        this.etag = etag;
    }

    public static TaOperation create(String id, String dgiMessage, String etag) {
        return new TaOperation(id, Utils.hexStringToByteArray(dgiMessage), etag);
    }

    public String getId() {
        return id;
    }

    public String getEtag() {
        return etag;
    }

    public byte[] getPayload() {
        return payload.clone();
    }
}
