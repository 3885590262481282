/*
 * Routes each device operation to one of three protocol controllers, chosen afresh on every call
 * from the protocol version in the device's scan info. The constructor builds the handshake,
 * pairing and session controllers, each over its own BleConnection, so they share only the scanner
 * and credential. Per-device calls such as connect, send, pair or disconnect go to the chosen
 * controller. The four stream methods merge the matching streams of all three controllers, so one
 * subscriber sees output from whichever controller is serving a device.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScanner;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingSession;
import com.jallazo.inblue.communication.vehicle.sdk.session.controller.SessionController;
import com.jallazo.inblue.communication.vehicle.sdk.session.handshake.HandshakeConnection;
import com.jallazo.inblue.communication.vehicle.sdk.controller.PairingController;

import io.reactivex.Observable;

public class ConnectionRouter {

    public static final String TAG = "c";
    public final SessionController standardConnection;
    public final PairingController legacyConnection;
    public final HandshakeConnection handshakeConnection;
    public BaseConnection connection;

    /**
     * Each controller gets its own BleConnection built from the same context, so the three never
     * share a BLE link object.
     */
    public ConnectionRouter(DeviceScanner deviceScanner, Context context, Credential credential) {
        handshakeConnection = new HandshakeConnection(deviceScanner, new BleConnection(context), credential);
        legacyConnection = new PairingController(deviceScanner, new BleConnection(context), credential);
        standardConnection = new SessionController(deviceScanner, new BleConnection(context), credential);
    }

    // Picks the controller matching the protocol version advertised by the device
    private BaseConnection selectConnection(InBlueDevice device, InBlueComLib.CommunicationType type) {
        // Versions -125 and 3 both go to the pairing controller and 2 goes to the handshake
        // controller. Any other value, for example 1 or 4, falls to the session controller. The
        // choice is recomputed on every call, so a device keeps reaching the same controller only
        // while its scan version stays the same.
        switch (device.getScanInfo().getVersion()){
            case -125:
                return legacyConnection;
            case 2:
                return handshakeConnection;
            case 3:
               return legacyConnection;
            default:
                return standardConnection;
        }
    }

    public InBlueConnection connect(InBlueComLib.ApplicationId applicationId, InBlueDevice scanResult, InBlueComLib.CommunicationType type, byte[] fData) {
        return selectConnection(scanResult, type).connect(applicationId, scanResult, fData);
    }

    public void unpair(InBlueDevice connection, InBlueComLib.CommunicationType type) {
        selectConnection(connection, type).unpair(connection);
    }

    public Observable<InBlueConnection> events() {
        // mergeWith subscribes to all three sources, so items from any controller interleave in
        // arrival order in one stream.
        return standardConnection.events().mergeWith(legacyConnection.events()).mergeWith(handshakeConnection.events());
    }

    public Observable<ConnectionState> connections() {
        return standardConnection.connections().mergeWith(legacyConnection.connections()).mergeWith(handshakeConnection.connections());
    }

    public Observable<PairingSession> statusUpdates() {
        return standardConnection.statusUpdates().mergeWith(legacyConnection.statusUpdates()).mergeWith(handshakeConnection.statusUpdates());
    }

    public Observable<InBlueComLib.Error> errors() {
        return standardConnection.errors().mergeWith(legacyConnection.errors()).mergeWith(handshakeConnection.errors());
    }

    public void send(InBlueComLib.ApplicationId applicationId, InBlueDevice connection, InBlueComLib.CommunicationType type, byte[] data) {
        selectConnection(connection, type).sendAppData(applicationId, connection, data);
    }

    /**
     * Forwards param to the chosen controller's pair method; pair below reaches this same path
     * with a PIN.
     */
    public void configure(InBlueDevice connection, InBlueComLib.CommunicationType type, String param) {
        selectConnection(connection, type).pair(connection, param);
    }

    public void disconnect(InBlueDevice connection, InBlueComLib.CommunicationType type, int delay) {
        selectConnection(connection, type).disconnect(connection, delay);
    }

    /**
     * Unlike disconnect, which passes a delay, this calls the controller's immediate disconnect.
     */
    public void stop(InBlueDevice device, InBlueComLib.CommunicationType type){
        selectConnection(device, type).disconnectNow(device);
    }

    public void pair(InBlueDevice device, InBlueComLib.CommunicationType type, String pin) {
        configure(device, type, pin);
    }

}
