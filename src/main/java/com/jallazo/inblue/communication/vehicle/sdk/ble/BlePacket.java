/*
 * Wraps a raw BLE packet, storing and returning the given array without copying it.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble;

public class BlePacket {

    private byte[] bytes;

    public BlePacket(byte[] packet) {
        bytes = packet;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
