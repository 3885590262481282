package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.ServerSyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKey;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * The vehicle manager's state for one virtual key: the key, the dongle last seen for it and what
 * is known of the vehicle. statusUpdates emits on every scan or status event of the dongle,
 * communicationUpdates when the communication status changes, trxUpdates when the TRX
 * synchronisation state changes and scanUpdates on every scan of the dongle.
 */
public class InternalVehicle implements Vehicle {
    private KeyMetaData key;
    private InBlueDevice device;
    private InBlueDevice scannedDevice;
    private volatile Vehicle.CommunicationStatus communicationStatus = Vehicle.CommunicationStatus.NOT_IN_RANGE;
    private volatile Vehicle.CalibrationStatus calibrationStatus = Vehicle.CalibrationStatus.NOT_DONE;
    private volatile Vehicle.TrxSynchronizationState trxSynchronizationState = Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
    private InBlueComLib.ConnectionStatus connectionStatus = InBlueComLib.ConnectionStatus.DISCONNECTED;
    private Vehicle.CommandInfo commandResult;
    private InBlueLibError accessError;
    private ArrayList<byte[]> pairedList;
    private InsyncData insyncData;
    private DiagnosticData diagnosticData;
    private TrxInfo trxInfo;
    private ServerSyncData syncData;
    private boolean welcomeSent, welcomeAcknowledged, positionAvailable, onStartPosition, around;

    private final PublishSubject<Boolean> statusUpdates = PublishSubject.create();
    private final PublishSubject<Boolean> communicationUpdates = PublishSubject.create();
    private final PublishSubject<Boolean> trxUpdates = PublishSubject.create();
    private final PublishSubject<Boolean> scanUpdates = PublishSubject.create();

    public InternalVehicle(KeyMetaData key) {
        this.key = key;
    }

    public String getCidpu() {
        return key.getCidpu();
    }

    public KeyMetaData getVirtualKey() {
        return key;
    }

    public void updateKey(KeyMetaData key) {
        this.key = key;
    }

    public InBlueDevice getDevice() {
        return device;
    }

    public InBlueDevice getScannedDevice() {
        return scannedDevice;
    }

    /** The mode the dongle advertises now. */
    public ScanMode getScanMode() {
        return device == null ? null : device.getScanInfo().getMode();
    }

    /** A scan (inRange) or a status change of the vehicle's dongle. */
    public void updateDevice(InBlueDevice device, boolean inRange) {
        this.device = device;
        if (inRange) {
            scannedDevice = device;
        }
        setCommunicationStatus(Vehicle.CommunicationStatus.valueOf(device.getStatus().name()));
        statusUpdates.onNext(true);
        if (inRange) {
            scanUpdates.onNext(true);
        }
    }

    public Vehicle.CommunicationStatus getCommunicationStatus() {
        return communicationStatus;
    }

    private void setCommunicationStatus(Vehicle.CommunicationStatus status) {
        if (status != communicationStatus) {
            communicationStatus = status;
            communicationUpdates.onNext(true);
        }
    }

    public Vehicle.CalibrationStatus getCalibrationStatus() {
        return calibrationStatus;
    }

    public void setCalibrationStatus(Vehicle.CalibrationStatus calibrationStatus) {
        this.calibrationStatus = calibrationStatus;
    }

    public Vehicle.TrxSynchronizationState getTrxSynchronizationState() {
        return trxSynchronizationState;
    }

    public void setTrxSynchronizationState(Vehicle.TrxSynchronizationState state) {
        if (state != trxSynchronizationState) {
            trxSynchronizationState = state;
            trxUpdates.onNext(true);
        }
    }

    public void setConnectionStatus(InBlueComLib.ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setCommandResult(Vehicle.CommandInfo commandResult) {
        this.commandResult = commandResult;
    }

    public void setAccessError(InBlueLibError accessError) {
        this.accessError = accessError;
    }

    public void setPairedList(ArrayList<byte[]> pairedList) {
        this.pairedList = pairedList;
    }

    public void setInsyncData(InsyncData insyncData) {
        this.insyncData = insyncData;
    }

    public InsyncData getInsyncData() {
        return insyncData;
    }

    public Boolean isKeyFixed() {
        CustomerInfo info = device == null ? null : device.getScanInfo().getCustomerInfo();
        return info == null || info.getMIBInfo() == null ? null : info.getMIBInfo().isKeyFixed();
    }

    public void setDiagnosticData(DiagnosticData diagnosticData) {
        this.diagnosticData = diagnosticData;
    }

    public void setTrxInfo(TrxInfo trxInfo) {
        this.trxInfo = trxInfo;
    }

    public void setSyncData(ServerSyncData syncData) {
        this.syncData = syncData;
    }

    /** The platform's synchronisation data, to send to the TRX. */
    public VirtualKey getSyncPayload() {
        return syncData;
    }

    public boolean isWelcomeSent() {
        return welcomeSent;
    }

    public void setWelcomeSent(boolean welcomeSent) {
        this.welcomeSent = welcomeSent;
    }

    public void setWelcomeAcknowledged(boolean welcomeAcknowledged) {
        this.welcomeAcknowledged = welcomeAcknowledged;
    }

    public void setPositionAvailable(boolean positionAvailable) {
        this.positionAvailable = positionAvailable;
    }

    public boolean isOnStartPosition() {
        return onStartPosition;
    }

    public void setOnStartPosition(boolean onStartPosition) {
        this.onStartPosition = onStartPosition;
    }

    public boolean isAround() {
        return around;
    }

    public void setAround(boolean around) {
        this.around = around;
    }

    public Observable<Boolean> getStatusUpdates() {
        return statusUpdates;
    }

    public Observable<Boolean> getCommunicationUpdates() {
        return communicationUpdates;
    }

    public Observable<Boolean> getTrxUpdates() {
        return trxUpdates;
    }

    public Observable<Boolean> observeScanUpdates() {
        return scanUpdates;
    }

    /** The key is gone: the streams complete. */
    public void release() {
        statusUpdates.onComplete();
        communicationUpdates.onComplete();
        trxUpdates.onComplete();
        scanUpdates.onComplete();
    }

    @Override
    public String toString() {
        return "InternalVehicle[" + getCidpu() + ", " + communicationStatus + ", " + device + "]";
    }
}
