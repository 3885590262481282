/*
 * Holds the Bluetooth credentials returned with a booking and tells which kind of key they carry.
 * isInvers, isVK and isMIB each test for one shape of data: all three strings filled, or a
 * provider entry in vehicleKeys equal to a fixed value. isNonBLE is true when none of the three
 * match. The two virtual-key getters read entries from vehicleKeys only when isVK holds.
 */
package com.selvivan.glide.models.booking;

import android.text.TextUtils;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Map;
import java.util.Objects;

@JsonObject
public class BluetoothToken {
    @JsonField
    public boolean called;
    @JsonField
    public String deviceId;
    @JsonField
    public String sessionKey;
    @JsonField
    public String token;
    @JsonField
    public Map<String, String> vehicleKeys;

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getVehicleKeys() {
        return vehicleKeys;
    }

    public boolean isCalled() {
        return called;
    }

    public void setCalled(boolean called) {
        this.called = called;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVehicleKeys(Map<String, String> vehicleKeys) {
        this.vehicleKeys = vehicleKeys;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so token, sessionKey and deviceId must
     * each hold at least one character.
     */
    public boolean isInvers() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(deviceId);
    }

    /**
     * True only when the provider entry equals "virtualkey" exactly. A missing map, a missing
     * entry or any other value gives false.
     */
    public boolean isVK() {
        return vehicleKeys != null && vehicleKeys.containsKey("provider") && Objects.equals(vehicleKeys.get("provider"), "virtualkey");
    }

    /**
     * Runs the same test against a different provider value. Since the provider entry holds one
     * value, isVK and isMIB are never both true.
     */
    public boolean isMIB() {
        return vehicleKeys != null && vehicleKeys.containsKey("provider") && Objects.equals(vehicleKeys.get("provider"), "obvobex");
    }

    /**
     * A token can satisfy isInvers together with isVK or isMIB, so isNonBLE is true only when all
     * three checks fail.
     */
    public boolean isNonBLE() {
        return !isInvers() && !isMIB() && !isVK();
    }

    /**
     * Returns null when isVK is false or the id entry is absent. For example, a vehicleKeys map
     * holding only provider=virtualkey gives null.
     */
    public String getVirtualKeyDeviceId() {
        return isVK() && vehicleKeys.containsKey("id") ? vehicleKeys.get("id") : null;
    }

    /**
     * Follows the same rule for the driveKey entry.
     */
    public String getVirtualKeyRightId() {
        return isVK() && vehicleKeys.containsKey("driveKey") ? vehicleKeys.get("driveKey") : null;
    }
}
