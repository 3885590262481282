package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * Receives the events of an {@link InBlueComLib}.
 */
public interface InBlueComLibListener {

    void onScanEvent(InBlueDevice device);

    void onDeviceStatusEvent(InBlueDevice device);

    void onConnectionEvent(InBlueConnection connection);

    void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data);

    void onError(InBlueComLib.Error error);

    void onPairingEvent(InBlueConnection connection, String token, InBlueComLib.PairingEvent pairingEvent);
}
