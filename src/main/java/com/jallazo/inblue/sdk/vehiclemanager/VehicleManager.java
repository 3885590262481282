package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.vehiclemanager.handler.RequestMessage;

/**
 * The commands the SDK sends to vehicles.
 */
public interface VehicleManager extends RequestMessage {
    void getTrxInfo(Vehicle vehicle);

    void getPairedList(Vehicle vehicle);

    void lock(Vehicle vehicle);

    void unlock(Vehicle vehicle);

    void openTrunk(Vehicle vehicle);

    void lockUnlockTrunk(Vehicle vehicle);

    void panic(Vehicle vehicle);

    void lockWindowUp(Vehicle vehicle);

    void rfTest(Vehicle vehicle);

    void powerWindowUp(Vehicle vehicle);

    void powerWindowDown(Vehicle vehicle);

    void preAuthenticate(Vehicle vehicle);

    void refreshVehicle(Vehicle vehicle);

    void calibrate(Vehicle vehicle);
}
