package com.jallazo.inblue.communication.vehicle.sdk.device.ble;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

/**
 * One scan result, decoded: the dongle's address, name and signal, whether it is bonded, the CIDPU
 * of the key it answers to ("" if none) and its advertised scan info.
 */
public final class BleDeviceInfo {
    public final String address;
    public final String name;
    public final int rssi;
    public final boolean bonded;
    public final String cidpu;
    public final ScanInfo scanInfo;

    public BleDeviceInfo(String address, String name, int rssi, boolean bonded, String cidpu, ScanInfo scanInfo) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.bonded = bonded;
        this.cidpu = cidpu;
        this.scanInfo = scanInfo;
    }
}
