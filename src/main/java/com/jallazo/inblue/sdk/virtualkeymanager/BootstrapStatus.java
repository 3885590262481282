package com.jallazo.inblue.sdk.virtualkeymanager;

/** In the order of the TA's DeviceInfo bootstrap status byte. */
public enum BootstrapStatus {
    BOOTSTRAP_NOT_YET_DONE,
    KEY_ROTATION_NEEDED,
    BOOTSTRAP_ALREADY_DONE
}
