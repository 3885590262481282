package com.jallazo.inblue.sdk.serverManager.pushmanager;

/** A new push token of this device. */
public class PushTokenData {
    private final String token;

    public PushTokenData(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
