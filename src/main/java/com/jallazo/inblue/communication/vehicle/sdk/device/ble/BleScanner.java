package com.jallazo.inblue.communication.vehicle.sdk.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.SparseArray;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.crypto.ManufacturerDataDecoder;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE scanner. It decodes the manufacturer data of each result (Advertising Data Protocol v3):
 * the dongle answers to the allowed CIDPU whose key gives its crypted id, and its status is
 * decrypted with that key. Only devices whose name starts with the scan filter's prefix (when one
 * is set) are reported. Bluetooth on/off changes are published as BluetoothState.
 */
public class BleScanner {
    public static final String TAG = "InBlueC.BleScanner";

    private final PublishSubject<BleDeviceInfo> scanResults = PublishSubject.create();
    private final PublishSubject<InBlueComLib.Error> errors = PublishSubject.create();
    private final PublishSubject<BluetoothState> bleStateEvents = PublishSubject.create();
    private final List<String> allowedDevices = new CopyOnWriteArrayList<>();
    private String namePrefix;
    private Context context;
    private BluetoothAdapter adapter;
    private volatile boolean scanning;
    private boolean receiverRegistered;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogManager.e(TAG, "Scan failed: " + errorCode);
            scanning = false;
            errors.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                bleStateEvents.onNext(BluetoothState.BLE_ENABLED);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                scanning = false;
                bleStateEvents.onNext(BluetoothState.BLE_DISABLED);
            }
        }
    };

    public void startScan(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (!receiverRegistered) {
            this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverRegistered = true;
        }
        startScanning();
    }

    public synchronized void startScanning() {
        if (scanning || !isBluetoothReady()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            errors.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
            return;
        }
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback);
        scanning = true;
    }

    /** Pauses the scan (a connection is starting); startScanning resumes it. */
    public synchronized void restartScanning() {
        if (scanning && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanning = false;
    }

    public void stopScan(Context context) {
        restartScanning();
        if (receiverRegistered) {
            this.context.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    /** Starts the scan over, so that devices already reported are reported again. */
    public void clearScanResults() {
        if (scanning) {
            restartScanning();
            startScanning();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isBluetoothReady() {
        return adapter != null && adapter.isEnabled();
    }

    public void setScanFilter(String namePrefix, ArrayList<String> cidpuList) {
        this.namePrefix = namePrefix;
        setAllowedDevices(cidpuList);
    }

    public void setAllowedDevices(ArrayList<String> cidpuList) {
        allowedDevices.clear();
        if (cidpuList != null) {
            allowedDevices.addAll(cidpuList);
        }
    }

    public Observable<BleDeviceInfo> getScanResults() {
        return scanResults;
    }

    public Observable<InBlueComLib.Error> getErrors() {
        return errors;
    }

    public Observable<BluetoothState> getBleStateEvents() {
        return bleStateEvents;
    }

    private void onResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        String name = record.getDeviceName();
        if (!TextUtils.isEmpty(namePrefix) && (name == null || !name.startsWith(namePrefix))) {
            return;
        }
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        if (manufacturerData == null || manufacturerData.size() == 0) {
            return;
        }
        byte[] data = manufacturerData.valueAt(0);
        if (data == null || data.length < ManufacturerDataDecoder.MIN_DATA_LENGTH) {
            return;
        }
        try {
            String cidpu = ManufacturerDataDecoder.findMatchingId(data, new ArrayList<>(allowedDevices));
            ScanInfo scanInfo = ManufacturerDataDecoder.parseScanInfo(data, cidpu);
            scanResults.onNext(new BleDeviceInfo(device.getAddress(), name, result.getRssi(),
                    device.getBondState() == BluetoothDevice.BOND_BONDED, cidpu, scanInfo));
        } catch (RuntimeException e) {
            LogManager.e(TAG, "Undecodable advertising data from " + device.getAddress(), e);
        }
    }
}
