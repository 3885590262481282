/*
 * Builds a device-dependent byte fingerprint from the telephony device ID and the Android secure
 * ID, joined by BitMath.combine. A single lazily created instance reads the application context
 * from CryptoEnvironment when it is constructed, so CryptoEnvironment must be configured first.
 * Each getFingerprint call recomputes the value through getDeviceIdBytes and computeDeviceId;
 * nothing is cached except the context.
 */
package com.welrotec.core.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import common.util.math.bits.BitMath;

import com.welrotec.core.CryptoEnvironment;

/**
 * The implementation of device Fingerprint.
 */
public final class DeviceFingerprint
        implements com.welrotec.core.api.spi.DeviceFingerprint {
    public static DeviceFingerprint instance;
    public Context context;

    public DeviceFingerprint() {
        // If CryptoEnvironment was never configured, getInstance throws IllegalStateException here
        // and no instance is stored.
        context = CryptoEnvironment.getInstance().getApplicationContext();
    }

    /**
     * Get instance of DeviceFingerprint which provides android device dependent data.
     * @return DeviceFingerprint instance with lazy initialization....
     */
    public synchronized static DeviceFingerprint getInstance() {
        // The class-level lock on getInstance keeps concurrent first calls from creating two
        // instances.
        if (instance == null) {
            instance = new DeviceFingerprint();
        }
        return instance;
    }

    private String computeDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            // Any exception from this lookup leaves deviceId null, including a
            // NullPointerException when no telephony service is returned.
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            // ignore exception and keep a null deviceId.
        }

        String androidId = Settings.Secure.getString(context
                .getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only the device ID gets the empty-string fallback; androidId is passed on as returned,
        // even if null.
        if (null == deviceId) {
            deviceId = "";
        }

        return BitMath.combine(deviceId, androidId);
    }

    private byte[] getDeviceIdBytes() {
        String deviceId = computeDeviceId();
        // Encodes with the platform default charset; the result is then copied into a fresh array.
        byte[] data = deviceId.getBytes();
        byte[] returned = new byte[data.length];
        System.arraycopy(data, 0, returned, 0, data.length);
        return returned;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public byte[] getFingerprint() {
        return getDeviceIdBytes();
    }

}
