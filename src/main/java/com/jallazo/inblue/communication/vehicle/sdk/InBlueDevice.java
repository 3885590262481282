package com.jallazo.inblue.communication.vehicle.sdk;

import com.jallazo.inblue.communication.vehicle.sdk.device.ble.BleDeviceInfo;

/**
 * A dongle seen by the scan: its address, the CIDPU of the key it answers to ("" when none of the
 * keys matches), what it advertises and its status. Two sightings of one dongle are equal.
 */
public final class InBlueDevice {

    public enum Status {
        IN_RANGE,
        NOT_IN_RANGE,
        IN_CONNECTION,
        UNAVAILABLE
    }

    private final String macAddress;
    private final String cidpu;
    private final ScanInfo scanInfo;
    private final float rssi;
    private final boolean bonded;
    private Status status = Status.NOT_IN_RANGE;

    public InBlueDevice(BleDeviceInfo info) {
        macAddress = info.address;
        cidpu = info.cidpu == null ? "" : info.cidpu;
        scanInfo = info.scanInfo;
        rssi = info.rssi;
        bonded = info.bonded;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getCidpu() {
        return cidpu;
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    public float getRssi() {
        return rssi;
    }

    public boolean isBonded() {
        return bonded;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InBlueDevice && macAddress.equals(((InBlueDevice) other).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    @Override
    public String toString() {
        return "[" + macAddress + " cidpu=" + cidpu + " v" + (scanInfo == null ? "?" : scanInfo.getVersion()) + " " + status + "]";
    }
}
