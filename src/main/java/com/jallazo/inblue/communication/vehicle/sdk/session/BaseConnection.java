/*
 * Runs one BLE session at a time with a vehicle device on top of BleTransport and leaves the
 * protocol details to subclass hooks. The constructor subscribes to the transport's events and
 * packets, which reach onTransportEvent and onDataReceived. connect, pair and unpair may only
 * start from IDLE, which they claim by compare-and-set on currentOperation, and returning to IDLE
 * restarts device scanning. The key exchange goes through Credential: derivation parameters first,
 * then a challenge response, each handed to a subclass hook and followed by a main-looper timeout
 * that calls onTimeout. Results leave through four PublishSubjects: connection updates, app data,
 * errors and pairing events.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScanner;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingSession;
import com.jallazo.inblue.communication.vehicle.sdk.transport.BleTransport;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseConnection {

    /**
     * The one activity a session may run at a time. connect, pair and unpair each move it out of
     * IDLE only if it is IDLE; otherwise they emit CONNECTION_BUSY.
     */
    public enum Operation {
        IDLE,
        PAIRING_RUNNING,
        UNPAIRING_RUNNING,
        SENDING_COMMAND
    }

    /**
     * Timeout armed before each reconnect in retryConnection. MAX_RETRIES caps both those
     * reconnects and the transport retries in connectToDevice and pair.
     */
    public final static int RETRY_DELAY_MS = 5000;
    public static final int MAX_RETRIES = 10;
    public static final int OPERATION_TIMEOUT_MS = 60000;
    public static final int DEFAULT_INDEX = 0;
    public static final int POLL_DELAY_MS = 50;
    public static final int CHALLENGE_DELAY_MS = 750;
    /**
     * selectProtocolMode compares the pin against DEFAULT_PIN and NEW_PIN to choose the auth mode
     * for mode 4.
     */
    public static final String DEFAULT_PIN = "0000";
    public static final String NEW_PIN = "0001";

    protected final String logTag = "InBlueC." + getClass().getSimpleName();
    /** The name the pairing and session controllers log under. */
    protected final String TAG = logTag;

    /**
     * Key slot sent with every challenge-response request. connect sets it from the first data
     * byte, or to DEFAULT_INDEX when the data is empty.
     */
    protected byte keyIndex = DEFAULT_INDEX;

    public final BleTransport transportProtocol;
    protected final BleConnection bleConnection;
    private Credential credential;

    /**
     * Held in an AtomicReference so that two callers racing to start an operation cannot both
     * leave IDLE.
     */
    private AtomicReference<Operation> currentOperation = new AtomicReference<>(Operation.IDLE);
    private DeviceScanner sessionListener;
    protected InBlueConnection connection;
    protected InBlueDevice currentDevice;
    /**
     * Device id as a hex string. connectToDevice sets it, and it is turned into bytes for each
     * credential request.
     */
    String cidpu;
    String pairingPin;
    protected InBlueDevice pairingDevice;

    private int connectionCount;
    /**
     * connect resets it to 0, and each reconnect in retryConnection raises it by one.
     */
    protected int retryCount = 0;
    /**
     * Bound to the main looper. Every timeout is posted here, and stopTimeout clears everything
     * queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    protected InBlueComLib.ApplicationId applicationId = InBlueComLib.ApplicationId.ACCESS;
    /**
     * Private and never reassigned in this class, so challenge responses are always computed with
     * DEFAULT_PIN.
     */
    private String pinCode = DEFAULT_PIN;

    private Disposable eventDisposable;
    private Disposable dataDisposable;

    /**
     * A PublishSubject only delivers items emitted after a subscriber joins and replays nothing,
     * so an error or event emitted with no subscriber is lost.
     */
    private final PublishSubject<InBlueConnection> connectionSubject;
    private final PublishSubject<ConnectionState> appDataSubject;
    private final PublishSubject<InBlueComLib.Error> errorSubject;
    private final PublishSubject<PairingSession> pairingSubject;

    public BaseConnection(DeviceScanner listener, BleConnection bleConnection, Credential credential, boolean secureConnection) {
        this.credential = credential;
        // initialize TransportProtocol layer
        transportProtocol = new BleTransport(bleConnection, secureConnection);
        this.bleConnection = bleConnection;

        // initialize observers and subscribe to event and data
        errorSubject = PublishSubject.create();
        connectionSubject = PublishSubject.create();
        appDataSubject = PublishSubject.create();
        pairingSubject = PublishSubject.create();
        // Field initializers run before this constructor body, so both observers already exist
        // here. Their onSubscribe stores the disposables that finalize later releases.
        transportProtocol.observeEvents().subscribe(transportEventObserver);
        transportProtocol.observePackets().subscribe(dataObserver);

        connectionCount = 0;
        sessionListener = listener;
    }

    /**
     * Maps a request mode to the auth mode sent to Credential. Modes 2 and 3 give 1; mode 4 gives
     * 2 with DEFAULT_PIN and 3 otherwise; any other mode gives 3. Example:
     * requestDerivationParameters with mode 4 passes NEW_PIN and gets 3, while
     * requestChallengeResponse with mode 4 passes pinCode, which is DEFAULT_PIN, and gets 2.
     */
    private byte selectProtocolMode(byte mode, String pin) {
        switch (mode) {
            case 2:
            case 3:
                return 1;

            case 4:
                if (pin.equals(DEFAULT_PIN)) {
                    return 2;
                } else if (pin.equals(NEW_PIN)) {
                    return 3;
                }

                return 3;
            default:
                return 3;
        }
    }

    /**
     * Gives each transport event to the subclass first and then to the current connection. The
     * connection is read once into a local, so the same object is checked and used.
     */
    private final Observer<InBlueConnection.TransportProtocolEvent> transportEventObserver = new Observer<InBlueConnection.TransportProtocolEvent>() {
        @Override
        public void onSubscribe(Disposable d) {
            eventDisposable = d;
        }

        @Override
        public void onNext(InBlueConnection.TransportProtocolEvent event) {
            onTransportEvent(event);
            InBlueConnection connection = BaseConnection.this.connection;
            if (connection != null) {
                connection.updateEvent(event);
            }
        }

        // After onError the transport event stream has ended, so no further events reach
        // onTransportEvent.
        @Override
        public void onError(Throwable e) {
            LogManager.e(logTag, "mTransportProtocolEventObserver: Error on TP: " + e.getMessage());
            e.printStackTrace();
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Forwards each packet from the transport unchanged to onDataReceived.
     */
    private final Observer<byte[]> dataObserver = new Observer<byte[]>() {
        @Override
        public void onSubscribe(Disposable d) {
            dataDisposable = d;
        }

        @Override
        public void onNext(byte[] packet) {
            handleData(packet);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(logTag, "onError in TransportProtocol message: ", e);
        }

        @Override
        public void onComplete() {
            LogManager.w(logTag, "mTransportProtocolNewDataAvailable shouldn't complete");
        }

        private void handleData(byte[] packet) {
            onDataReceived(packet);
        }
    };

    private boolean compareAndSetOperation(Operation expected, Operation newValue) {
        return currentOperation.compareAndSet(expected, newValue);
    }

    public abstract void onTransportEvent(InBlueConnection.TransportProtocolEvent event);

    public abstract void onDataReceived(byte[] data);

    /**
     * Below MAX_RETRIES it counts the attempt, arms a RETRY_DELAY_MS timeout, blocks the calling
     * thread for delay ms and reconnects to currentDevice. At the limit it emits
     * OS_CONNECTION_ERROR, returns to IDLE and cancels timeouts. Example: with retryCount 9 a call
     * raises it to 10 and reconnects; the next call finds 10 and gives up.
     */
    private void retryConnection(int delay) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTimeout(RETRY_DELAY_MS);

            LogManager.w(logTag, "Retry connection after " + delay + " ms (attempt: " + retryCount + ")");
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            connectToDevice(currentDevice);

        } else {
            emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
            setCurrentOperation(Operation.IDLE);
            stopTimeout();
        }
    }

    /**
     * Retries after POLL_DELAY_MS, 50 ms, and shares the retry budget that connect resets.
     */
    public void scheduleReconnect() {
        retryConnection(POLL_DELAY_MS);
    }

    /**
     * Reads the device id first. If the device rejects that with IllegalArgumentException, the
     * method returns before scanning restarts or the transport is called, and currentOperation is
     * left as it was.
     */
    private void connectToDevice(final InBlueDevice device) {
        try {
            cidpu = device.getCidpu();
        } catch (IllegalArgumentException e) {
            // this should never happen
            LogManager.e(logTag, "connect to device shouldn't be called", e);
            return;
        }

        // Scanning is restarted before the transport connect starts.
        beginSession();

        // defer calls transport connect again on every subscription. retry(MAX_RETRIES)
        // resubscribes up to 10 times when it returns false, so there are at most 11 attempts, all
        // on the main thread. A final failure emits OS_CONNECTION_ERROR and returns to IDLE.
        Observable.defer(new Callable() {
            // A false result from the transport is turned into an exception so that retry
            // resubscribes and defer calls connect again.
            Observable attempt() {
                boolean success = transportProtocol.connect(device.getMacAddress());
                if (!success) {
                    throw new RuntimeException("Connection Error");
                }
                return Observable.just(success);
            }

            @Override
            public Object call() throws Exception {
                return attempt();
            }
        })
        .retry(MAX_RETRIES)
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Boolean connected) {
                LogManager.d(logTag, "connectToDevice(): onNext, connection success");
            }

            // Reached only after every attempt has failed. Dropping back to IDLE also restarts
            // scanning through setCurrentOperation.
            @Override
            public void onError(Throwable e) {
                LogManager.d(logTag, "connectToDevice(): onError" + e.getMessage());
                emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                setCurrentOperation(Operation.IDLE);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Claims SENDING_COMMAND and records the application id, device and key index. It then creates
     * a new InBlueConnection, resets the retry budget and connects. When busy it emits
     * CONNECTION_BUSY and returns whatever connection the session already holds. Example: data {3}
     * sets keyIndex to 3, and empty data sets it to 0.
     */
    public InBlueConnection connect(final InBlueComLib.ApplicationId appId, final InBlueDevice device, byte[] data) {
        if (compareAndSetOperation(Operation.IDLE, Operation.SENDING_COMMAND)) {
            LogManager.i(logTag, "Preparing the connection to the device...");

            applicationId = appId;

            currentDevice = device;
            connection = new InBlueConnection(device, InBlueComLib.CommunicationType.BLE);

            if (data.length > 0) {
                keyIndex = data[0];
            } else {
                keyIndex = DEFAULT_INDEX;
            }
            retryCount = 0;
            connectToDevice(device);
        } else {
            LogManager.w(logTag, "Connection impossible, current operation is: " + getCurrentOperation().name());
            emitError(InBlueComLib.Error.CONNECTION_BUSY);
        }

        return connection;
    }

    /**
     * Follows the connect flow but claims PAIRING_RUNNING. It keeps pairingDevice and pairingPin
     * for the subclass and calls the transport's pair with the PIN.
     */
    public void pair(final InBlueDevice device, final String pin) {
        if (compareAndSetOperation(Operation.IDLE, Operation.PAIRING_RUNNING)) {

            LogManager.i(logTag, "startPairing() device=" + device);
            currentDevice = device;
            connection = new InBlueConnection(device, InBlueComLib.CommunicationType.BLE);
            pairingDevice = device;
            pairingPin = pin;
            beginSession();

            Observable.defer(new Callable() {
                Observable attempt() {
                    boolean success = transportProtocol.pair(device.getMacAddress(), pin);
                    if (!success) {
                        throw new RuntimeException("Connection Error");
                    }
                    return Observable.just(success);
                }

                @Override
                public Object call() throws Exception {
                    return attempt();
                }
            })
            .retry(Integer.parseInt(String.valueOf(MAX_RETRIES)))
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    LogManager.d(logTag, "pairToDevice(): onSubscribe");
                }

                @Override
                public void onNext(Boolean connected) {
                    LogManager.d(logTag, "pairToDevice(): onNext, connection success");
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.d(logTag, "pairToDevice(): onError" + e.getMessage());
                    emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                    setCurrentOperation(Operation.IDLE);
                }

                @Override
                public void onComplete() {
                    LogManager.d(logTag, "pairToDevice(): onComplete");
                }
            });

        } else {
            LogManager.w(logTag, "Starting pairing impossible, current operation is: " + getCurrentOperation().name());
            emitError(InBlueComLib.Error.CONNECTION_BUSY);
        }
    }

    /**
     * Ignored unless device equals the current device. Pending timeouts are cancelled before the
     * subclass hook runs, and the transport is then given the delay value.
     */
    public void disconnect(final InBlueDevice device, int delay) {
        if (device != null && device.equals(currentDevice)) {
            stopTimeout();
            onDisconnected();
            transportProtocol.postDisconnectDelayed(delay);
        } else {
            LogManager.w(logTag, "Cannot disconnect from device: " + device + ", not current connected device !");
        }
    }

    /**
     * Same checks as disconnect, but the transport is closed at once rather than after a delay.
     */
    public void disconnectNow(final InBlueDevice device) {
        if (device != null && device.equals(currentDevice)) {
            stopTimeout();
            onDisconnected();
            transportProtocol.close();
        } else {
            LogManager.w(logTag, "Cannot disconnect from device: " + device + ", not current connected device !");
        }
    }

    public abstract void onDisconnected();

    /**
     * Claims UNPAIRING_RUNNING and restarts scanning. With a null device the operation is still
     * claimed, but the transport is not called.
     */
    public void unpair(InBlueDevice deviceToUnpair) {
        if (compareAndSetOperation(Operation.IDLE, Operation.UNPAIRING_RUNNING)) {

            LogManager.i(logTag, "unpair()");
            beginSession();
            if (deviceToUnpair != null) {
                transportProtocol.unpair(deviceToUnpair.getMacAddress());
            }
        } else {
            LogManager.w(logTag, "Unpairing impossible, current operation is: " + getCurrentOperation().name());
            emitError(InBlueComLib.Error.CONNECTION_BUSY);
        }
    }

    /**
     * Mode 2 maps to auth mode 1 in selectProtocolMode.
     */
    public void startDerivationFlow() {
        requestDerivationParameters((byte) 2);
    }

    public static final int PAIRING_TIMEOUT_MS = 15000;
    /**
     * Timeout armed once derivation parameters have been handed to the subclass.
     */
    public static final int DERIVATION_DELAY_MS = 750;

    // Start transaction
    public void requestDerivationParameters(byte mode) {
        LogManager.i(logTag, "sendTrans()");
        final byte authMode = selectProtocolMode(mode, NEW_PIN);

        credential.getDerivationParameters(Utils.hexStringToByteArray(cidpu), authMode)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] derivationParameters) {
                        LogManager.d(logTag, "sendTrans(), derivationParameters= " + Utils.byteArrayToHexString(derivationParameters));
                        onDerivationParameters(derivationParameters);
                        // The timeout is added, not restarted, so any earlier pending timeout
                        // still fires; requestChallengeResponse later cancels them all.
                        startTimeout(DERIVATION_DELAY_MS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(logTag, "onError in getting the derivation parameters : ", e);
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(logTag, "DerivationParameters: onCompleted() shouldn't be called");
                    }
                });
    }

    abstract public void onDerivationParameters(byte[] derivationParameters);

    /**
     * Uses mode 2, which selects auth mode 1, and cause 0.
     */
    public void requestChallenge(byte[] powChallenge, byte challengeExpiryWindow) {
        requestChallengeResponse(powChallenge, challengeExpiryWindow, (byte) 2, (byte) 0);
    }

    /**
     * Cancels pending timeouts first, then asks the credential to answer the challenge with the
     * current key index. On success it hands the answer to onChallengeResponse and re-arms a
     * CHALLENGE_DELAY_MS timeout. On failure it closes the transport and emits
     * INVALID_CREDENTIALS.
     */
    public void requestChallengeResponse(final byte[] powChallenge, final byte challengeExpiryWindow, byte mode, byte causeDerivationFailed) {
        stopTimeout();
        final byte authMode = selectProtocolMode(mode, pinCode);

        credential.getChallengeResponse(Utils.hexStringToByteArray(cidpu), authMode, powChallenge, keyIndex, mode, causeDerivationFailed)
                // The TA answers on its own thread; the response is written, and the state moved
                // on, on the main looper, where the vehicle's next packet is handled.
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] challengeResponse) {
                        LogManager.d(logTag, "ChallengeResponse: onNext(), challengeResponse = " + Utils.byteArrayToHexString(challengeResponse));
                        onChallengeResponse(challengeResponse, challengeExpiryWindow);
                        restartTimeout(CHALLENGE_DELAY_MS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(logTag, "onError in getting the ChallengeResponse : ", e);
                        transportProtocol.close();
                        emitError(InBlueComLib.Error.INVALID_CREDENTIALS);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends the acknowledgement to the credential without waiting. Completion is ignored and a
     * failure is only logged.
     */
    public void acknowledgeChallenge(byte[] ackData) {
        credential.acknowledgeChallengeResponse(ackData)
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(logTag, "onError in acknowledgeChallengeResponse");
                    }
                });
    }

    abstract public void onChallengeResponse(byte[] response, byte challengeExpiryWindow);

    /**
     * Serves only the current device. The payload passes through the subclass's encodeData before
     * writeAppData sends it.
     */
    public void sendAppData(InBlueComLib.ApplicationId appId, InBlueDevice device, byte[] data) {
        if (device != null && device.equals(currentDevice)) {
            byte[] appData = encodeData(data);
            writeAppData(appId, appData);
        } else {
            LogManager.w(logTag, "Cannot send data to device: " + device + ", not current connected device !");
        }
    }

    public abstract void writeAppData(final InBlueComLib.ApplicationId appId, byte[] appData);

    /**
     * Wraps received data with the current connection and app id and publishes it on
     * connections(). Data that arrives while there is no connection is dropped.
     */
    public void dispatchAppData(final InBlueComLib.ApplicationId appId, byte[] appData) {
        InBlueConnection connection = this.connection;
        if (connection != null) {
            ConnectionState connectionState = new ConnectionState(connection, appId, appData);
            LogManager.d(logTag, "onReceivedAppData() " + connectionState);
            appDataSubject.onNext(connectionState);
        }
    }

    abstract public byte[] encodeData(byte[] data);

    /**
     * Stores the status on the connection and republishes that same connection object on events().
     */
    public void onConnectionStatusChanged(InBlueComLib.ConnectionStatus status) {
        InBlueConnection connection = this.connection;
        if (connection != null) {
            LogManager.d(logTag, "onConnectionStatusChange() : " + status);
            connection.setConnectionStatus(status);
            connectionSubject.onNext(connection);

            switch (status) {
                case CONNECTED:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Published on errors(); only subscribers present at that moment see it.
     */
    public void emitError(InBlueComLib.Error error) {
        errorSubject.onNext(error);
    }

    /**
     * Adds the transport's current device address to the event. Nothing is sent while there is no
     * connection.
     */
    public void emitPairingEvent(InBlueComLib.PairingEvent event) {
        InBlueConnection connection = this.connection;
        if (connection != null) {
            pairingSubject.onNext(new PairingSession(connection, transportProtocol.getDeviceAddress(), event));
        }
    }

    //*****************************************************************************
    // Timeout handling
    //*****************************************************************************
    public abstract void onTimeout();

    /**
     * Each call posts a separate runnable, so several timeouts can be pending at once, and each
     * one calls onTimeout on the main thread.
     */
    public void startTimeout(int delay) {
        LogManager.i(logTag, "Starting Timeout: " + Integer.toString(delay));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        }, delay);
    }

    /**
     * Cancelling first leaves exactly one pending timeout.
     */
    public void restartTimeout(int delay) {
        stopTimeout();
        startTimeout(delay);
    }

    /**
     * Passing null removes every callback and message on this handler, which covers all pending
     * timeouts.
     */
    public void stopTimeout() {
        LogManager.i(logTag, "Stopping Timeout");
        handler.removeCallbacksAndMessages(null);
    }

    //*****************************************************************************
    // Session handling
    //*****************************************************************************
    public void beginSession() {
        // Scanning restarts when a session starts, and endSession starts it again when the
        // operation returns to IDLE.
        sessionListener.restartScanning();
    }

    public void endSession() {
        sessionListener.startScanning();
    }

    //*****************************************************************************
    // Getter & Setter
    //*****************************************************************************

    public Observable<InBlueConnection> events() {
        // Connection status changes from onConnectionStatusChanged. connections() carries received
        // app data, and statusUpdates() carries pairing events.
        return connectionSubject;
    }

    public Observable<ConnectionState> connections() {
        return appDataSubject;
    }

    public Observable<PairingSession> statusUpdates() {
        return pairingSubject;
    }

    public Operation getCurrentOperation() {
        return currentOperation.get();
    }

    public Observable<InBlueComLib.Error> errors() {
        return errorSubject;
    }

    /**
     * Does nothing if the operation is already set. Moving to IDLE from another operation ends the
     * session, which starts scanning again.
     */
    public void setCurrentOperation(Operation operation) {
        LogManager.i(logTag, "setCurrentOperation to: " + operation.name());
        if (currentOperation.get() != operation) {
            currentOperation.set(operation);
            if (operation.equals(Operation.IDLE)) {
                endSession();
            }
        }
    }

    /**
     * Releases both transport subscriptions when the object is collected. The garbage collector
     * decides whether and when finalize runs.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            if (dataDisposable != null) dataDisposable.dispose();
            if (eventDisposable != null) eventDisposable.dispose();
        } finally {
            super.finalize();
        }
    }

}
