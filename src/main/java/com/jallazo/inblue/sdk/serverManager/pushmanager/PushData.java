package com.jallazo.inblue.sdk.serverManager.pushmanager;

/** A consent pushed by the platform, with the account token it is for. */
public class PushData {
    private final String taConsent;
    private final String token;

    public PushData(String taConsent, String token) {
        this.taConsent = taConsent;
        this.token = token;
    }

    public String getTaConsent() {
        return taConsent;
    }

    public String getToken() {
        return token;
    }
}
