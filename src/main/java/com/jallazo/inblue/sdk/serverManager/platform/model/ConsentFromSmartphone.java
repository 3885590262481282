package com.jallazo.inblue.sdk.serverManager.platform.model;

/** The platform's answer to the registration: the consent to deploy the TA and the account token. */
public class ConsentFromSmartphone {
    private String taConsent;
    private String token;

    public String getTaConsent() {
        return taConsent;
    }

    public String getToken() {
        return token;
    }
}
