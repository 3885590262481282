package com.jallazo.inblue.sdk.serverManager.platform.model;

/** Identification data the app got from its back end for the platform: the account token. */
public class IdentificationDataPlatform {
    private String token;

    public String getToken() {
        return token;
    }
}
