/*
 * Searches for one BLE device by its advertised name with the legacy startLeScan API, within a
 * ten-second limit. scanForBleDevice cancels any running scan and its pending timeout, then starts
 * a fresh scan and posts stopBleScanRunnable. Either the callback finds a match, stops the scan
 * and cancels the timeout, or the timeout stops the scan and reports onScanFailed to the listener.
 */
package com.dalvirex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

public class BleScanner {

    public static final int BLE_SCAN_TIMEOUT = 10 * 1000;
    public BleScanCallback bleScanCallback;
    public Handler bleScanHandler;
    public BluetoothAdapter bluetoothAdapter;
    public BleScanListener bleScanListener;

    public BleScanner(final Context context, BleScanListener bleScanListener) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.bleScanListener = bleScanListener;
    }

    public void scanForBleDevice(String bluetoothAddress) {
        if (bleScanHandler != null) {
            bleScanHandler.removeCallbacks(stopBleScanRunnable);
            bluetoothAdapter.stopLeScan(bleScanCallback);
        }
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the timeout then runs on that thread.
        bleScanHandler = new Handler();
        bleScanCallback = new BleScanCallback(bluetoothAddress);
        bleScanHandler.postDelayed(stopBleScanRunnable, BLE_SCAN_TIMEOUT);
        bluetoothAdapter.startLeScan(bleScanCallback);
    }

    public Runnable stopBleScanRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(bleScanCallback);
            bleScanListener.onScanFailed();
        }
    };

    public class BleScanCallback implements BluetoothAdapter.LeScanCallback {

        public String expectedDeviceName;

        private BleScanCallback(String expectedDeviceName) {
            this.expectedDeviceName = expectedDeviceName;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Matching is by exact device name, not by hardware address, and devices that
            // advertise no name are skipped.
            if (device.getName() != null && expectedDeviceName.equals(device.getName())) {
                bluetoothAdapter.stopLeScan(bleScanCallback);
                bleScanListener.onDeviceDetected(device);
                bleScanHandler.removeCallbacks(stopBleScanRunnable);
            }
        }
    }

    public interface BleScanListener {
        void onDeviceDetected(BluetoothDevice device);

        void onScanFailed();
    }
}
