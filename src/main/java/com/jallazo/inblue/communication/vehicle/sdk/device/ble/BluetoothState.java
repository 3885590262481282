package com.jallazo.inblue.communication.vehicle.sdk.device.ble;

public enum BluetoothState {
    BLE_ENABLED,
    BLE_DISABLED
}
