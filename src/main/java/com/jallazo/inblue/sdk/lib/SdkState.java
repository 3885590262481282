package com.jallazo.inblue.sdk.lib;

/**
 * The SDK's state. It is stored by its value, which is its ordinal: keep the order.
 */
public enum SdkState {
    TA_NOT_DEPLOYED,
    TA_READY_FOR_INSTALLATION,
    TA_INSTALLING,
    TA_UPDATING,
    TA_FINALIZING,
    TA_PERSONALIZING,
    PIN_CODE_NOT_SET,
    READY,
    TA_UNINSTALLING,
    INITIALIZING,
    PIN_CODE_BLOCKED,
    PUK_CODE_BLOCKED;

    public int getValue() {
        return ordinal();
    }
}
