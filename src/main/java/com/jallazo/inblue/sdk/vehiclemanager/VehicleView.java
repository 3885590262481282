package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

import java.util.Objects;

/**
 * A snapshot of an InternalVehicle, handed to the SDK's clients. Two views are equal when they show
 * the same state, so a changed vehicle list can be told from an unchanged one.
 */
public class VehicleView implements Vehicle {
    private final KeyMetaData key;
    private final CommunicationStatus communicationStatus;
    private final CalibrationStatus calibrationStatus;
    private final TrxSynchronizationState trxSynchronizationState;
    private final InsyncData insyncData;
    private final Boolean keyFixed;

    public VehicleView(InternalVehicle vehicle) {
        key = vehicle.getVirtualKey();
        communicationStatus = vehicle.getCommunicationStatus();
        calibrationStatus = vehicle.getCalibrationStatus();
        trxSynchronizationState = vehicle.getTrxSynchronizationState();
        insyncData = vehicle.getInsyncData();
        keyFixed = vehicle.isKeyFixed();
    }

    @Override
    public String getCidpu() {
        return key.getCidpu();
    }

    @Override
    public KeyMetaData getVirtualKey() {
        return key;
    }

    @Override
    public CommunicationStatus getCommunicationStatus() {
        return communicationStatus;
    }

    @Override
    public CalibrationStatus getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public TrxSynchronizationState getTrxSynchronizationState() {
        return trxSynchronizationState;
    }

    @Override
    public InsyncData getInsyncData() {
        return insyncData;
    }

    @Override
    public Boolean isKeyFixed() {
        return keyFixed;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VehicleView)) {
            return false;
        }
        VehicleView view = (VehicleView) other;
        return key == view.key && communicationStatus == view.communicationStatus
                && calibrationStatus == view.calibrationStatus
                && trxSynchronizationState == view.trxSynchronizationState && insyncData == view.insyncData
                && Objects.equals(keyFixed, view.keyFixed);
    }

    @Override
    public int hashCode() {
        return getCidpu().hashCode();
    }

    @Override
    public String toString() {
        return "Vehicle[" + getCidpu() + ", " + communicationStatus + ", " + trxSynchronizationState + "]";
    }
}
