package com.jallazo.inblue.sdk.serverManager.platform.model;

/** What the SDK tells the app's back end about this installation (serialised to JSON). */
public class IdentificationDataSmartphone {
    private final String appName;
    private final String appVersion;
    private final String sdkVersion;
    private final String taVersion;
    private final String osVersion;
    private final String deviceId;
    private final String pushToken;
    private final String appInstallationId;
    private final String model;
    private final String teeSerial;
    private final String teeRegion;
    private final String teeStatus;
    private final String teeKeyId;

    public IdentificationDataSmartphone(String appName, String appVersion, String sdkVersion, String taVersion,
                                        String osVersion, String deviceId, String pushToken, String appInstallationId,
                                        String model, String teeSerial, String teeRegion, String teeStatus,
                                        String teeKeyId) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.taVersion = taVersion;
        this.osVersion = osVersion;
        this.deviceId = deviceId;
        this.pushToken = pushToken;
        this.appInstallationId = appInstallationId;
        this.model = model;
        this.teeSerial = teeSerial;
        this.teeRegion = teeRegion;
        this.teeStatus = teeStatus;
        this.teeKeyId = teeKeyId;
    }
}
