package com.jallazo.inblue.sdk.serverManager.platform.model;

/** A new consent from the platform (TA update or key rotation). */
public class ConsentFromPlatform {
    private SdkData sdkData;

    public SdkData getSdkData() {
        return sdkData;
    }

    public static class SdkData {
        private String taConsent;

        public String getTaConsent() {
            return taConsent;
        }
    }
}
