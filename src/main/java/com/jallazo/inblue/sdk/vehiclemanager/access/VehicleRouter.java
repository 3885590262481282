/*
 * Routes vehicle access traffic between InBlueComLib and three protocol handlers, chosen by the
 * scan profile version of each device. startAccess stores the device and command as the pending
 * connection and opens a BLE ACCESS connection whose payload is one profile-specific command byte.
 * The comLib listener then uses that same pending connection to attribute incoming ACCESS data and
 * to drive delayed reconnects after errors. Errors, responses and other results from all three
 * handlers are exposed as merged streams, each item tagged with its connection.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceResult;
import com.jallazo.inblue.sdk.vehiclemanager.access.app.AppHandler;
import com.jallazo.inblue.sdk.vehiclemanager.handler.BaseVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.VehicleSessionHandler;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.SyncVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingPayload;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKey;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VehicleRouter {
    public static final String LOG_TAG = "b";

    public InBlueComLib comLib;
    public final SyncVehicleHandler syncHandler;
    public final VehicleSessionHandler sessionHandler;
    public final AppHandler appHandler;

    /**
     * Shared by the listener and the retry observer and replaced by every startAccess, so later
     * data and retries always refer to the newest command; null until the first call.
     */
    public PendingConnection pendingConnection = null;

    public VehicleRouter(InBlueComLib comLib) {
        this.comLib = comLib;
        // The listener field initializer runs before this constructor body, so it is already set
        // here; comLib must be non-null at this point despite the null checks elsewhere.
        this.comLib.addListener(listener);

        this.syncHandler = new SyncVehicleHandler();
        this.sessionHandler = new VehicleSessionHandler();
        this.appHandler = new AppHandler();
    }

    public void handleConnectionEvent(InBlueConnection connection) {
        if (comLib != null && connection != null && connection.getDevice() != null) {
            // Resets only the handler that matches this device's profile version; the other
            // handlers keep their state.
            selectHandler(connection.getDevice()).reset();
        }
    }

    public void startAccess(Command command, InBlueDevice device) {
        if (comLib != null && device != null) {
            // This form sets maxAttempts to 0, so isExhausted is already true and a failed
            // connection is not retried.
            this.pendingConnection = new PendingConnection(device, command);
            // The payload is one byte from resolveCode; for a profile version other than 2, 3,
            // -125 or 4 that byte is NO_ACTION's code 0, although the app handler still receives
            // the traffic.
            comLib.connect(
                    InBlueComLib.ApplicationId.ACCESS,
                    device,
                    InBlueComLib.CommunicationType.BLE,
                    new byte[] { Command.resolveCode(device, command) }
            );
        }
    }

    public void startAccess(Command command, InBlueDevice device, int maxAttempts, int delayMs) {
        if (comLib != null && device != null) {
            // Example: maxAttempts 2 with delayMs 500 allows one initial connect plus up to two
            // reconnects, each started 500 ms after an error.
            this.pendingConnection = new PendingConnection(device, command, maxAttempts, delayMs);
            comLib.connect(
                    InBlueComLib.ApplicationId.ACCESS,
                    device,
                    InBlueComLib.CommunicationType.BLE,
                    new byte[] { Command.resolveCode(device, command) }
            );
        }
    }

    public byte[] processPairing(InBlueConnection connection,
                                 String data,
                                 InBlueComLib.PairingEvent event,
                                 VirtualKey pairingData)
    {
        // Dispatches by the connection's device profile; the connection and its device must be
        // non-null.
        return selectHandler(connection.getDevice())
                .processPairing(connection, data, event, pairingData);
    }

    public byte[][] deriveKeys(InBlueConnection connection,
                               VirtualKey request)
    {
        return selectHandler(connection.getDevice())
                .deriveKeys(request);
    }

    public InBlueDevice getPendingDevice() {
        // Null before any startAccess call.
        return this.pendingConnection != null ? this.pendingConnection.getDevice() : null;
    }

    public Observable<DeviceResult<InBlueLibError>> observeErrors() {
        // mergeWith subscribes to all three sources and interleaves items in arrival order; the
        // connection inside each DeviceResult identifies which device the item came from.
        return appHandler.observeErrors()
                .mergeWith(sessionHandler.observeErrors())
                .mergeWith(syncHandler.observeErrors());
    }

    public Observable<DeviceResult<byte[]>> observeResponses() {
        return appHandler.observeResponses()
                .mergeWith(sessionHandler.observeResponses())
                .mergeWith(syncHandler.observeResponses());
    }

    public Observable<DeviceResult<byte[]>> observeMessages() {
        return appHandler.observeMessages()
                .mergeWith(sessionHandler.observeMessages())
                .mergeWith(syncHandler.observeMessages());
    }

    public Observable<DeviceResult<InsyncData>> observeInsyncData() {
        return appHandler.observeInsyncData()
                .mergeWith(sessionHandler.observeInsyncData())
                .mergeWith(syncHandler.observeInsyncData());
    }

    public Observable<DeviceResult<DiagnosticData>> observeDiagnosticData() {
        return appHandler.observeDiagnosticData()
                .mergeWith(sessionHandler.observeDiagnosticData())
                .mergeWith(syncHandler.observeDiagnosticData());
    }

    public Observable<DeviceResult<ArrayList<byte[]>>> observePairedList() {
        return appHandler.observePairedList()
                .mergeWith(sessionHandler.observePairedList())
                .mergeWith(syncHandler.observePairedList());
    }

    public Observable<DeviceResult<TrxInfo>> observeTrxInfo() {
        return appHandler.observeTrxInfo()
                .mergeWith(sessionHandler.observeTrxInfo())
                .mergeWith(syncHandler.observeTrxInfo());
    }

    public Observable<PairingPayload> observePairingPayloads() {
        return appHandler.observePairingPayloads()
                .mergeWith(sessionHandler.observePairingPayloads())
                .mergeWith(syncHandler.observePairingPayloads());
    }

    private BaseVehicleHandler selectHandler(InBlueDevice device) {
        // based on the profile information use the proper connection handler to handle the event
        byte version = device.getScanInfo().getVersion();

        // 3 and -125 share the session handler; 4 and every unlisted value fall through to the app
        // handler.
        switch (version) {
            case 2:
                return syncHandler;
            case 3:
            case -125:
                return sessionHandler;
            default:
                return appHandler;
        }
    }

    private byte[] routeMessage(InBlueConnection connection,
                                InBlueComLib.ApplicationId appId,
                                Command workingCommand,
                                byte[] payload)
    {
        return selectHandler(connection.getDevice())
                .processMessage(connection, appId, workingCommand, payload);
    }

    public InBlueComLibListener listener = new InBlueComLibListener() {
        @Override
        public void onDeviceStatusEvent(InBlueDevice device) {
            // ignore
        }

        @Override
        public void onScanEvent(InBlueDevice device) {
            // ignore
        }

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
            // Connection changes are routed by profile, the same way as data.
            selectHandler(connection.getDevice())
                    .onConnectionChanged(connection);
        }

        @Override
        public void onError(InBlueComLib.Error error) {
            // Any error other than NO_ERROR counts as a failure, whichever device it concerns.
            // With maxAttempts 2, the first and second errors raise attempts to 1 and 2 and each
            // schedules a reconnect; the third finds the connection exhausted and stops.
            if (pendingConnection != null) {
                if (!error.equals(InBlueComLib.Error.NO_ERROR)) {
                    if (!pendingConnection.isExhausted()) {
                        pendingConnection.incrementAttempts();

                        // The retry reads pendingConnection only when the timer fires, so a
                        // startAccess made during the delay redirects the retry to the new device
                        // and command.
                        createTimer(pendingConnection.getDelayMs())
                                .subscribe(buildConnectObserver());
                    }
                }
            }
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId appId, byte[] data) {
            // Only ACCESS data is routed; other application ids are dropped here.
            if (appId.equals(InBlueComLib.ApplicationId.ACCESS)) {
                // Null when no startAccess has run yet, so handlers must accept a missing command.
                Command workingCommand = (pendingConnection != null)
                        ? pendingConnection.getCommand()
                        : null;

                // route the message to the "right" handler
                routeMessage(connection, appId, workingCommand, data);
            }
        }

        @Override
        public void onPairingEvent(InBlueConnection connection,
                                   String data,
                                   InBlueComLib.PairingEvent event)
        {

        }
    };

    private Observable<Long> createTimer(int delayMs) {
        return Observable.timer(delayMs, TimeUnit.MILLISECONDS);
    }

    private Observer<Long> buildConnectObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                // Builds the same request as startAccess from whatever pending connection is
                // current when the timer fires.
                comLib.connect(
                        InBlueComLib.ApplicationId.ACCESS,
                        pendingConnection.getDevice(),
                        InBlueComLib.CommunicationType.BLE,
                        new byte[]{ Command.resolveCode(
                                pendingConnection.getDevice(),
                                pendingConnection.getCommand()) }
                );
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * An inner, non-static class, so every instance belongs to a VehicleRouter; it holds the
     * target of the current access attempt and its retry budget.
     */
    public class PendingConnection {
        public InBlueDevice device;
        public Command command;
        public int maxAttempts;
        public int attempts;
        public int delayMs;

        public PendingConnection(InBlueDevice device, Command command) {
            this.device = device;
            this.command = command;
            this.maxAttempts = 0;
            this.attempts = 0;
            this.delayMs = 0;
        }

        public PendingConnection(InBlueDevice device, Command command, int maxAttempts, int delayMs) {
            this.device = device;
            this.command = command;

            this.maxAttempts = maxAttempts;
            this.attempts = 0;
            this.delayMs = delayMs;
        }

        public InBlueDevice getDevice() {
            return device;
        }

        public Command getCommand() {
            return command;
        }

        public void incrementAttempts() {
            this.attempts++;
        }

        public boolean isExhausted() {
            // A maxAttempts of zero or less counts as exhausted at once, which disables retries.
            return (this.attempts >= this.maxAttempts);
        }

        public int getDelayMs() {
            return this.delayMs;
        }
    }
}
