package com.welrotec.core.api.spi;

/**
 * Supplies the device fingerprint that binds a SECRET storage to this device.
 */
public interface DeviceFingerprint {

    byte[] getFingerprint();
}
