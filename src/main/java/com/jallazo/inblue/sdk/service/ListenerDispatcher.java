package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.SdkState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each service event to every bound client.
 */
public class ListenerDispatcher implements ServiceCallback {
    private final ArrayList<ServiceCallback> clients;

    public ListenerDispatcher(ArrayList<ServiceCallback> clients) {
        this.clients = clients;
    }

    private List<ServiceCallback> clients() {
        synchronized (clients) {
            return new ArrayList<>(clients);
        }
    }

    @Override
    public void onError(InBlueLibError error) {
        for (ServiceCallback client : clients()) {
            client.onError(error);
        }
    }

    @Override
    public void onStateChanged(SdkState state) {
        for (ServiceCallback client : clients()) {
            client.onStateChanged(state);
        }
    }

    @Override
    public void onKeyStatus(InBlueLib.KeyStatus keyStatus) {
        for (ServiceCallback client : clients()) {
            client.onKeyStatus(keyStatus);
        }
    }

    @Override
    public void onVehicles(List<VehicleView> vehicles) {
        for (ServiceCallback client : clients()) {
            client.onVehicles(vehicles);
        }
    }

    @Override
    public void onIdle() {
        for (ServiceCallback client : clients()) {
            client.onIdle();
        }
    }

    @Override
    public void onPinCodeRequested(VehicleView vehicle) {
        for (ServiceCallback client : clients()) {
            client.onPinCodeRequested(vehicle);
        }
    }

    @Override
    public void onPairingStatus(PairingStatus pairingStatus) {
        for (ServiceCallback client : clients()) {
            client.onPairingStatus(pairingStatus);
        }
    }
}
