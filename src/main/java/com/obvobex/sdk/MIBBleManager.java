/*
 * Keeps one shared record of whether BLE scanning is running and tells the SDK listener when that
 * record changes. A repeating observer calls updateScanStatus, which counts scanning as started
 * only when the scanner reports scanning and the adapter is on, and notifies only on a change.
 * Scan start and stop go to MIBManager.getInblueInstance; startScan reports a disabled adapter
 * through the listener instead of throwing.
 */
package com.obvobex.sdk;

import android.bluetooth.BluetoothAdapter;

public class MIBBleManager {
    public static String logTag = "MIBBleManager";

    public static MIBBleManager instance = null;
    public DelayedAction _bleStatusObserver;

    public enum MIBBleScanStatus {
        NOT_SET, STARTED, STOPPED
    }

    public MIBBleScanStatus scanStatus = MIBBleScanStatus.NOT_SET;

    public MIBBleManager() {
    }

    /**
     * Returns false both when the device has no default adapter and when the adapter is switched
     * off.
     */
    public boolean isBluetoothEnabled() {
        boolean result = false;

        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null && mAdapter.isEnabled()) {
            result = true;
        }

        return result;
    }

    public boolean isScanning() {
        return MIBManager.getInblueInstance().isScanning();
    }

    public boolean isScanStarted() {
        return (scanStatus == MIBBleScanStatus.STARTED);
    }

    public static synchronized MIBBleManager getInstance() {
        if (instance == null) {
            instance = new MIBBleManager();
        }
        return instance;
    }

    // Check BLE status every 1 second
    public synchronized void startBleObserver() {
        MIBLog.trace(logTag);
        // A second call while an observer exists returns here, so only one polling loop runs until
        // stopBleObserver clears the field.
        if (_bleStatusObserver != null) {
            MIBLog.verbose(logTag, "_bleStatusObserver null");
            return;
        }
        MIBLog.info(logTag, "Launch BLE observer");
        _bleStatusObserver = new DelayedAction(
                new Runnable() {
                    @Override
                    public void run() {
                        // Each run updates the status and then reschedules itself, so the loop
                        // continues until it is cancelled.
                        updateScanStatus();
                        _bleStatusObserver.reschedule();
                    }
                },
                1000L);
    }

    public void startScan() throws MIBException {
        MIBLog.trace(logTag);

        // Check phone Bluetooth status before starting BLE scan
        if (!isBluetoothEnabled()) {
            notifyScanStatus(new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE));
            return;
        }

        MIBLog.info(logTag, "Start BLE scan");
        MIBManager.getInblueInstance().startScan();
    }

    public void stopScan() {
        MIBLog.trace(logTag);
        MIBLog.info(logTag, "Stop ble san");
        MIBManager.getInblueInstance().stopScan();
    }

    public synchronized void stopBleObserver() {
        MIBLog.trace(logTag);
        if (_bleStatusObserver != null) {
            _bleStatusObserver.cancel();
            _bleStatusObserver = null;
        }
    }

    public void notifyScanStatus(final MIBException error) {
        MIBManager mibManager = MIBManager.getInstance();
        MIBListener mibListener = mibManager.getListener();
        if (mibListener != null) {
            // The current status goes out with the error: updateScanStatus passes null, startScan
            // passes BLE_NOT_ENABLED_ON_DEVICE, and nothing is sent or logged without a listener.
            mibListener.onBleScanStatus(scanStatus, error);
            MIBListener.logOnBleScanStatus(scanStatus, error);
        }
    }

    public void updateScanStatus() {
        MIBBleScanStatus newScanStatus = MIBBleScanStatus.STOPPED;

        // If the SDK is processing a command, Do not stop the scan
        if (scanStatus == MIBBleScanStatus.STARTED && newScanStatus == MIBBleScanStatus.STOPPED) {
            // newScanStatus is still STOPPED here, so this check holds whenever the recorded
            // status is STARTED. For example, with STARTED recorded and a command processing, the
            // method returns even if the scanner stopped; the STOPPED change is reported on the
            // first poll after processing ends.
            MIBCommand mibCommand = MIBCommand.getInstance();
            if (mibCommand.isProcessing()) {
                return;
            }
        }

        // Check SDK scanning and Bluetooth enabled
        if (isScanning() && isBluetoothEnabled()) {
            newScanStatus = MIBBleScanStatus.STARTED;
        }

        // BLE scan status has changed
        if (scanStatus != newScanStatus) {
            scanStatus = newScanStatus;
            notifyScanStatus(null);
        }
    }
}
