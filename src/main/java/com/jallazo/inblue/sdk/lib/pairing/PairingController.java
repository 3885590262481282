/*
 * Forwards pairing calls from the app to mService. Each method logs, then throws the exception
 * from getNotInitializeException when mService is null. Otherwise it makes one mService call and
 * logs and swallows any exception, so a failed call reaches the caller only through the log.
 * getCanonicalRequest calls startPairing, and signStringToSign calls startPairingWithSecurityData
 * with the given string.
 */
package com.jallazo.inblue.sdk.lib.pairing;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueServiceClient;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.annotations.Beta;

public abstract class PairingController extends InBlueServiceClient {

    public void getCanonicalRequest() {
        LogManager.i(TAG, "startPairing");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.startPairing();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Use this method to revoke the pairing with associated vehicle
     *
     * @param vehicle selected vehicle
     */
    public void unpair(Vehicle vehicle) {
        LogManager.i(TAG, "unpair()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            // A Vehicle that is not a VehicleView fails this cast with ClassCastException, which
            // the catch below logs instead of throwing; refreshPairedList casts the same way.
            mService.unpair((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * If the application uses a SecurityData, this methods allows the SDK to pair with the Vehicle
     */
    @Beta
    public void signStringToSign(String signedStringToSign) {
        LogManager.i(TAG, "startPairing with SecurityData");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.startPairingWithSecurityData(signedStringToSign);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void refreshPairedList(Vehicle vehicle) {

        LogManager.i(TAG, "refreshSpPairedList()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.refreshSpPairedList((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }
}
