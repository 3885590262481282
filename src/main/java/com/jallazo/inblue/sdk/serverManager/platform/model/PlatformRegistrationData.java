package com.jallazo.inblue.sdk.serverManager.platform.model;

/** The device's registration: TEE and TA identifiers, the account token and the service id. */
public class PlatformRegistrationData {
    private String deviceFingerPrint;
    private String teeId;
    private String taId;
    private String token;
    private String serviceId;

    public static class Builder {
        private final PlatformRegistrationData data = new PlatformRegistrationData();

        public Builder setDeviceFingerPrint(String deviceFingerPrint) {
            data.deviceFingerPrint = deviceFingerPrint;
            return this;
        }

        public Builder setTeeId(String teeId) {
            data.teeId = teeId;
            return this;
        }

        public Builder setTaId(String taId) {
            data.taId = taId;
            return this;
        }

        public Builder setToken(String token) {
            data.token = token;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            data.serviceId = serviceId;
            return this;
        }

        public PlatformRegistrationData build() {
            return data;
        }
    }
}
