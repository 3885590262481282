package com.jallazo.inblue.sdk;

import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK reports about this installation with its diagnostic logs (serialised to JSON).
 */
public class About {
    private final String taVersion;
    private final String platformId;
    private final String spCode;
    private final String appInstallationId;
    private final String deviceId;
    private final List<String> keys = new ArrayList<>();
    private boolean bluetoothEnabled;
    private boolean internetEnabled;
    private int gmsVersion;
    private String pushToken;
    private String sdkState;
    private String platformInfos;

    public About(String taVersion, String platformId, String spCode, String appInstallationId, String deviceId) {
        this.taVersion = taVersion;
        this.platformId = platformId;
        this.spCode = spCode;
        this.appInstallationId = appInstallationId;
        this.deviceId = deviceId;
    }

    public synchronized void updateKey(List<VehicleView> vehicles) {
        keys.clear();
        for (VehicleView vehicle : vehicles) {
            keys.add(vehicle.getCidpu());
        }
    }

    public void updateSmartphoneInfos(boolean bluetoothEnabled, boolean internetEnabled, int gmsVersion) {
        this.bluetoothEnabled = bluetoothEnabled;
        this.internetEnabled = internetEnabled;
        this.gmsVersion = gmsVersion;
    }

    public void updateApplicationInfos(String pushToken, String sdkState) {
        this.pushToken = pushToken;
        this.sdkState = sdkState;
    }

    public void updatePlatformInfos(String platformInfos) {
        this.platformInfos = platformInfos;
    }
}
