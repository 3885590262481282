package com.jallazo.inblue.sdk.serverManager.platform.model;

/** One TA operation of the platform's queue: id, the payload for the TA (hex) and its etag. */
public class TaOperationFromPlatform {
    private String id;
    private String dgiMessage;
    private String etag;

    public String getId() {
        return id;
    }

    public String getDgiMessage() {
        return dgiMessage;
    }

    public String getEtag() {
        return etag;
    }
}
