package com.jallazo.inblue.communication.vehicle.sdk.ble;

/**
 * The dongle's GATT service: the phone writes to WRITE_CHARACTERISTIC and is notified on
 * READ_CHARACTERISTIC once it has written NOTIFICATION_DESCRIPTOR (the standard client
 * characteristic configuration descriptor).
 */
public final class BleUuids {

    public static final String SERVICE = "6e1b0001-4a1d-4c7e-9b2f-8d3c5a7e0b10";
    public static final String WRITE_CHARACTERISTIC = "6e1b0002-4a1d-4c7e-9b2f-8d3c5a7e0b10";
    public static final String READ_CHARACTERISTIC = "6e1b0003-4a1d-4c7e-9b2f-8d3c5a7e0b10";
    public static final String NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private BleUuids() {
    }
}
