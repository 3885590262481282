package com.jallazo.inblue.communication.vehicle.sdk.device;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.device.ble.BleDeviceInfo;
import com.jallazo.inblue.communication.vehicle.sdk.device.ble.BleScanner;
import com.jallazo.inblue.communication.vehicle.sdk.device.ble.BluetoothState;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Wraps BleScanner. Scan results become InBlueDevice objects on deviceFound, and scanner errors
 * are forwarded on errors. Every method is a no-op when bleScanner is null, except
 * getBleStateEvents.
 */
public final class DeviceScanner {
    public static final String TAG = "InBlueC.DeviceScan";

    /**
     * The scanner instance handling BLE scanning
     */
    public BleScanner bleScanner;

    /*
     * This is the scan observer for receiving scan events from the BLE stack.
     */
    public Observer<BleDeviceInfo> bleScanObserver = new Observer<BleDeviceInfo>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(@NonNull BleDeviceInfo device) {
            onDeviceInfo(device);
        }

        /**
         * This method is executed when a new device is discovered.
         */
        private void onDeviceInfo(BleDeviceInfo info) {
            // Every result produces a new InBlueDevice, so repeated sightings of one device arrive
            // as separate objects; subscribers must compare them by equality, not identity.
            InBlueDevice device = new InBlueDevice(info);
            deviceFound.onNext(device);
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
            // Both error and completion resubscribe the same observer, so results keep flowing
            // after the scanner stream ends.
            LogManager.e(TAG, "Error in BleDevice Observer, resubscribing");
            subscribeScanResults();
        }

        @Override
        public void onComplete() {
            subscribeScanResults();
        }
    };

    /**
     * This publish subject will be used to publish device found events when new devices are found
     */
    public PublishSubject<InBlueDevice> deviceFound = PublishSubject.create();

    /**
     * This publish subject will be used to publish error events
     */
    public PublishSubject<InBlueComLib.Error> errors = PublishSubject.create();


    private boolean scanSubscribed;

    public DeviceScanner() {
        bleScanner = new BleScanner();
    }

    /**
     * This method will register to receive scan results from the BLE scanner.
     */
    private void subscribeScanResults() {
        // Now direct the scan results to the observer
        if (bleScanner != null) {
            // Results are delivered on a pool thread, so deviceFound subscribers are not called on
            // the Android main thread.
            bleScanner.getScanResults()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(bleScanObserver);
        }
    }

    /**
     * This method will register to receive error events from the BLE scanner.
     */
    private void subscribeScanErrors() {
        // Now direct the scan errors to the observer
        if (bleScanner != null) {
            // A PublishSubject is an Observer, so an error or completion from the scanner
            // terminates errors for every later subscriber.
            bleScanner.getErrors()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(errors);
        }
    }

    /**
     * This method starts the scanning process including subscribing to the scan events from the
     * BLE stack.
     *
     * @param context the Android context used by the BLE scanner
     */
    public void startScan(Context context) {
        if (bleScanner != null) {
            bleScanner.startScan(context);
            // Results and errors are subscribed on the first call only; the results observer
            // resubscribes itself when the scanner stream ends.
            if (!scanSubscribed) {
                scanSubscribed = true;
                subscribeScanResults();
                subscribeScanErrors();
            }
        }
    }

    /**
     * This method sets the scan filter for this scan.
     *
     * @param deviceAdditionalClasses The list of additional classes that the scan is filtering on.
     */
    public void setScanFilter(String scanClassFilter, ArrayList<String> deviceAdditionalClasses) {
        if (bleScanner != null) {
            bleScanner.setScanFilter(scanClassFilter, deviceAdditionalClasses);
        }
    }

    /**
     * This method sets the devices that are allowed.
     *
     * @param allowedDeviceList The list of Cidpu numbers that are viable.
     */
    public void setAllowedDevices(ArrayList<String> allowedDeviceList) {
        if (bleScanner != null) {
            bleScanner.setAllowedDevices(allowedDeviceList);
        }
    }

    /**
     * Returns true if the BLE scanner is scanning.
     *
     * @return isScanning
     */
    public boolean isScanning() {
        return (bleScanner != null && bleScanner.isScanning());
    }


    /**
     * This method starts scanning if no scan is in progress
     */
    public void startScanning() {
        // Starting only when idle avoids restarting a running scan; restartScanning is the
        // counterpart that acts only while scanning.
        if (bleScanner != null && !bleScanner.isScanning()) {
            bleScanner.startScanning();
        }
    }

    /**
     * This method stops the scanning process
     *
     * @param context the Android context used by the BLE scanner
     */
    public void stopScan(Context context) {
        if (bleScanner != null) {
            bleScanner.stopScan(context);
        }
    }

    /**
     * This method clears the scan results of the BLE scanner
     */
    public void clearScanResults() {
        if (bleScanner != null) {
            bleScanner.clearScanResults();
        }
    }

    /**
     * This method restarts scanning whilst a scan is in progress
     */
    public void restartScanning() {
        if (bleScanner != null && bleScanner.isScanning()) {
            bleScanner.restartScanning();
        }
    }

    /**
     * Returns true if the adapter is available and ready to be used
     */
    public boolean isBluetoothReady() {
        return bleScanner != null && bleScanner.isBluetoothReady();
    }

    /**
     * Gets the publish subject that reports discovered devices
     */
    public Observable<InBlueDevice> getDeviceFound() {
        return deviceFound;
    }

    /**
     * Gets the publish subject that reports scan errors
     */
    public Observable<InBlueComLib.Error> getErrors() {
        return errors;
    }

    public Observable<BluetoothState> getBleStateEvents() {
        // This method has no null check: bleScanner must be set, which the constructor does unless
        // the public field is later cleared.
        return bleScanner.getBleStateEvents();
    }
}
