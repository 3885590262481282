package com.jallazo.inblue.sdk.serverManager.platform.model;

/** The token that identifies the user's account to the platform. */
public class PlatformToken {
    private final String token;

    public PlatformToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
