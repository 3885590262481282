/*
 * Connects a phone over Bluetooth to the vehicles its keys open. It keeps one InternalVehicle per
 * key cidpu, built from the credentials manager's key list, and drives access commands, pairing,
 * localization and calibration for them. Scan, status and connection events from the communication
 * library update the matching vehicle and can trigger WELCOME, UNLOCK or NO_ACTION commands
 * through VehicleRouter. Each vehicle's status stream runs a TRX synchronization state machine: it
 * fetches sync data from the server and writes it to the device once a connection authenticates,
 * guarded by the shared syncInProgress flag. Results and errors reach callers through RxJava
 * subjects, and start() must run before the vehicle-list or key-status streams are used.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import static com.jallazo.inblue.sdk.InBlueLib.KeyStatus.FINISH_INSTALLATION_KEYS;
import static com.jallazo.inblue.sdk.InBlueLib.KeyStatus.START_INSTALLATION_KEYS;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.CONNECTION_INTERRUPTED_BLE;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.INVALID_CREDENTIALS;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.NB_COMMAND_MAX_REACHED;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.NO_ERROR;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.OS_CONNECTION_ERROR;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.REBOOT_NEEDED;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.SCANNING_FAILED;
import static com.jallazo.inblue.sdk.lib.InBlueLibError.TIMEOUT_OCCURRED;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.GET_PAIRED_LIST;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.GET_TRX_INFO;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.LOCK;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.LOCK_UNLOCK_TRUNK;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.LOCK_WINDOW_UP;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.NO_ACTION;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.OPEN_CLOSE_TRUNK;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.PANIC;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.POWER_WINDOW_DOWN;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.POWER_WINDOW_UP;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.PRE_AUTHENTICATION;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.RF_TEST;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.UNLOCK;
import static com.jallazo.inblue.sdk.vehiclemanager.access.Command.WELCOME;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.ConnectionStatus;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.PairingEvent;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib.KeyStatus;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.Vehicle.CalibrationStatus;
import com.jallazo.inblue.sdk.Vehicle.CommunicationStatus;
import com.jallazo.inblue.sdk.Vehicle.TrxSynchronizationState;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.SdkState;
import com.jallazo.inblue.sdk.serverManager.platform.PlatformManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.VehicleRouter;
import com.jallazo.inblue.sdk.vehiclemanager.access.Command;
import com.jallazo.inblue.sdk.vehiclemanager.handler.RequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessEvent;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandInfoTracker;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingPayload;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingStatus;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.VehiclePairingController;
import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.PinRequest;
import com.jallazo.inblue.sdk.virtualkeymanager.ServerSyncData;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncRequestFactory;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleCid;
import com.jallazo.inblue.splocalization.sdk.LocDevice;
import com.jallazo.inblue.splocalization.sdk.LocDevice.SpPosition;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLib;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLib.AlgorithmType;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLib.CalibrationEvent;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLibListener;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements both the public VehicleManager calls and RequestMessage. Most mutable fields below
 * are read and written both by callers and by callbacks on RxJava io threads or the communication
 * library's threads, so the order in which methods set them matters.
 */
public final class VehicleManagerImpl
                                                                implements RequestMessage, VehicleManager {
    public static final String TAG = "InBlue.VehicleManager";
    /**
     * Attempt count used in this class only for WELCOME, paired with COMMAND_TIMEOUT_MS as the
     * wait for each attempt's reply that is passed to VehicleRouter.startAccess.
     */
    public static final int MAX_RETRIES = 3;
    public static final int COMMAND_TIMEOUT_MS = 5000;
    /**
     * Seconds that scheduleSyncFlagReset waits after SYNCHRONIZATION_DONE before clearing
     * syncInProgress. During that time a vehicle in TRX_ASK_FOR_SYNCHRONIZATION stays where it is.
     */
    public static final long SYNC_RESET_DELAY_S = 10L;
    public final CredentialsManager credentialsManager;
    public final InBlueComLib comLib;
    public final VehiclePairingController syncManager;
    public final SpLocalizationLib localizationLib;
    /**
     * Vehicles keyed by cidpu string. syncKeys writes it when the key list changes, and callbacks
     * on other threads read it. ConcurrentHashMap iterators tolerate the removals syncKeys makes
     * while iterating.
     */
    public final ConcurrentHashMap<String, InternalVehicle> vehiclesByCidpu;
    /**
     * Tracks command progress. It is told when a command is sent, when authentication starts and
     * completes, and when a result counts as success. Its last info is copied onto a vehicle when
     * that vehicle's connection drops.
     */
    public final CommandInfoTracker commandRunner;
    /**
     * Builds and starts access commands and exposes the response, error, data and pairing streams
     * that subscribeAccessStreams wires to the observers below.
     */
    public final VehicleRouter accessCommandBuilder;
    public final PublishSubject<SdkState> vehicleStatusSubject;
    /**
     * Emits one PinRequest for each device message that comes from VehicleRouter.observeMessages()
     * with a device attached.
     */
    public final PublishSubject<PinRequest> pinRequestSubject;
    /**
     * Caller-facing error stream, merged with pairing errors in getAccessErrors. While
     * currentCommand is PRE_AUTHENTICATION, errors are kept off this stream.
     */
    public final PublishSubject<InBlueLibError> accessErrorSubject;
    /**
     * Emits a fresh VehicleView each time any vehicle's communication updates fire.
     */
    public final PublishSubject<VehicleView> vehicleViewSubject;
    /**
     * Vehicle targeted by the last sendCommand or sendCommandWithRetries. accessErrorsObserver
     * reads it to check remote-diagnostic rights.
     */
    public InternalVehicle commandVehicle;
    /**
     * Vehicle whose sync payload is waiting to be written. The RETRIEVING_DATAS_FROM_SERVER_DONE
     * step sets it, and so does accessErrorsObserver. sendSyncData consumes and clears it on the
     * next authenticated connection to that vehicle's device.
     */
    public InternalVehicle syncVehicle;
    /**
     * Last command sent; it starts as NO_ACTION. When it is PRE_AUTHENTICATION, errors are routed
     * to the vehicle instead of published. When it is WELCOME, authentication marks the welcome as
     * acknowledged.
     */
    public Command currentCommand;
    /**
     * Created by start() and null until then. Each start() creates new subjects, so subscribers to
     * the previous ones stop receiving.
     */
    public PublishSubject<List<VehicleView>> vehiclesSubject;
    public PublishSubject<KeyStatus> keyStatusSubject;
    /**
     * One sync lock shared by all vehicles. While it is true, a vehicle in
     * TRX_ASK_FOR_SYNCHRONIZATION does not start its own sync and waits for a later status update.
     */
    public boolean syncInProgress = false;
    /**
     * Vehicle that last took the sync lock.
     */
    private InternalVehicle syncOwner;
    /**
     * When true, a vehicle whose TRX asks for sync goes straight to NETWORK_FOUND and takes the
     * lock. When false, it waits in SEARCHING_NETWORK.
     */
    public boolean searchAllowed = false;
    /**
     * When set and the next fetched key list is non-empty, fetchKeyList brackets the
     * reconciliation with START and FINISH installation events and then clears the flag.
     */
    public boolean installingKeys;
    /**
     * OEM filter id kept for comLib.setScanFilter. It is applied together with the current cidpus
     * at the end of every syncKeys.
     */
    public String scanFilterId;
    /**
     * One-shot permission for a single vehicle waiting in SEARCHING_NETWORK to proceed. The first
     * vehicle that uses it clears it.
     */
    public boolean networkSearchRequested = false;
    /**
     * Views last emitted on vehiclesSubject. notifyVehicleListChange compares against it to skip
     * emitting an unchanged list.
     */
    public List<VehicleView> lastVehicleViews;

    /**
     * Builds the communication stack in dependency order: comLib first, then the router and
     * localization library that wrap it, then the pairing controller that needs both.
     * localizationListener is already assigned here, because Java runs field initializers before
     * the constructor body. No listener is registered and no stream is subscribed until start().
     */
    public VehicleManagerImpl(Context context, CredentialsManager credentialsManager) {
        currentCommand = NO_ACTION;
        lastVehicleViews = new ArrayList<>();

        comLib = new InBlueComLib(context, new VirtualKeyCredential(credentialsManager));
        accessCommandBuilder = new VehicleRouter(comLib);
        commandRunner = new CommandInfoTracker();
        this.credentialsManager = credentialsManager;
        this.vehiclesByCidpu = new ConcurrentHashMap<>();
        localizationLib = new SpLocalizationLib(context, localizationListener, comLib,
                                                AlgorithmType.INBLUE);
        syncManager = new VehiclePairingController(comLib, credentialsManager, localizationLib);
        vehicleViewSubject = PublishSubject.create();
        vehicleStatusSubject = PublishSubject.create();
        pinRequestSubject = PublishSubject.create();
        accessErrorSubject = PublishSubject.create();
    }

    /**
     * Maps a communication-library error to the SDK error with the same meaning. For example,
     * CONNECTION_INTERRUPTED becomes CONNECTION_INTERRUPTED_BLE, CONNECTION_MAX_REACHED becomes
     * NB_COMMAND_MAX_REACHED, and BLE_SCAN_FAIL_ERROR becomes SCANNING_FAILED. Any value not
     * listed falls to the default branch and yields NO_ERROR.
     */
    private InBlueLibError translateError(InBlueComLib.Error error) {
        InBlueLibError libError = NO_ERROR;

        switch (error) {
            case INVALID_CREDENTIALS:
                libError = INVALID_CREDENTIALS;
                break;
            case OS_CONNECTION_ERROR:
                libError = OS_CONNECTION_ERROR;
                break;
            case RECEIVED_PACKET_WITH_WRONG_FORMAT:
                libError = RECEIVED_PACKET_WITH_WRONG_FORMAT;
                break;
            case CONNECTION_INTERRUPTED:
                libError = CONNECTION_INTERRUPTED_BLE;
                break;
            case TIMEOUT_OCCURRED:
                libError = TIMEOUT_OCCURRED;
                break;
            case CONNECTION_MAX_REACHED:
                libError = NB_COMMAND_MAX_REACHED;
                break;
            case REBOOT_NEEDED:
                libError = REBOOT_NEEDED;
                break;
            case NO_ERROR:
                libError = NO_ERROR;
                break;
            case BLE_SCAN_FAIL_ERROR:
                libError = SCANNING_FAILED;
                break;
            default:
                break;
        }
        return libError;
    }

    /**
     * Turns a response stream into one that yields at most one response. The first non-null result
     * is emitted and the output then completes. A null result or an upstream error becomes an
     * error on the output.
     */
    private Observable<DeviceResult<byte[]>> wrapTrxSynchronization(
            final Observable<DeviceResult<byte[]>> source) {
        return Observable.create(new ObservableOnSubscribe<DeviceResult<byte[]>>() {
            @Override
            public void subscribe(final ObservableEmitter<DeviceResult<byte[]>> emitter) throws Exception {

                source.subscribe(new Observer<DeviceResult<byte[]>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Handing the upstream Disposable to the emitter means that disposing the
                        // wrapper also disposes the source subscription.
                        emitter.setDisposable(disposable);
                    }

                    @Override
                    public void onNext(DeviceResult<byte[]> result) {
                        if (emitter != null) {
                            // A null response is reported as a TRX-side error, not passed on as a
                            // value.
                            if (result == null) {
                                emitter.onError(new Throwable("packet is null: TRX has sent an "
                                                                      + "error."));
                            } else {
                                emitter.onNext(result);
                                // Completing right after the first value means the sync observer
                                // reacts only once. Values that arrive later are dropped by the
                                // already completed emitter.
                                emitter.onComplete();
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogManager
                                .e(TAG, "onError() onTrxSynchronizationObserver : " + throwable);
                        if (emitter != null) {
                            emitter.onError(throwable);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (emitter != null) {
                            emitter.onComplete();
                        }
                    }
                });

            }
        });
    }

    /**
     * Writes pending sync data only when it belongs to this connection's device. The router
     * derives one or more packets from the stored payload, and they are sent on the ACCESS channel
     * in the order it returns them.
     */
    private void sendSyncData(InBlueConnection connection) {
        if (syncVehicle != null && syncVehicle.getSyncPayload() != null
                && connection.getDevice().equals(syncVehicle.getDevice())) {
            LogManager.d(TAG, "sending sync Data to device: " + connection.getDevice());
            byte[][] payloads =
                    accessCommandBuilder.deriveKeys(connection, syncVehicle.getSyncPayload());

            for (byte[] data : payloads) {
                comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, data);
            }

            // Clearing syncVehicle means the write happens once. Later authenticated connections
            // send nothing until a sync step or an access result sets syncVehicle again.
            syncVehicle = null;
        }
    }

    private void disconnectConnection(InBlueConnection connection, int delay) {
        if (connection != null &&
                connection.getConnectionStatus() != InBlueComLib.ConnectionStatus.DISCONNECTED) {
            LogManager.d(TAG, "disconnect()");
            comLib.disconnect(connection, delay);
        }
    }

    /**
     * Passes a pairing event to the pairing controller first. That call runs before processPairing
     * reads syncManager.getPairingKey(), so the read sees whatever the controller stored for this
     * event. The router's reply, if any, is then sent.
     */
    private void handlePairingEvent(InBlueConnection connection,
                                    String cidpu,
                                    InBlueComLib.PairingEvent event) {

        LogManager.d(TAG, "handlePairingEvent(), " + "device: " + connection.getDevice() +
                "event: " + event.name());

        syncManager.handlePairingEvent(connection, event);

        byte[] payload = accessCommandBuilder.processPairing(connection,
                                                                  cidpu,
                                                                  event,
                                                                  syncManager.getPairingKey());

        // An empty payload means the router has no reply for this event, so nothing is sent.
        if (payload.length > 0) {
            comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, payload);
        }
    }

    /**
     * Reacts to a connection status change after comLibListener has copied the status onto the
     * vehicle. On AUTHENTICATED, the tracker is updated and pending sync data is written before
     * the welcome check.
     */
    private void onConnectionStatus(InBlueConnection connection) {
        switch (connection.getConnectionStatus()) {
            case AUTHENTICATING:
                commandRunner.onAuthenticating();
                break;

            case AUTHENTICATED:
                commandRunner.onAuthenticated();
                sendSyncData(connection);

                // A WELCOME counts as acknowledged once a connection authenticates while it is
                // still the current command.
                if (currentCommand.equals(WELCOME)) {
                    VehicleCid vehicleKey = VehicleCid.of(connection.getDevice().getCidpu());
                    InternalVehicle vehicle = findVehicleByKey(vehicleKey);
                    vehicle.setWelcomeAcknowledged(true);
                }

                break;
            case DISCONNECTED:
                // The command result is stored on the vehicle before the router handles the
                // disconnect itself.
                onDeviceDisconnected(connection.getDevice());
                accessCommandBuilder.handleConnectionEvent(connection);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the tracker's last info to the vehicle that owns this device, so the outcome of the
     * command that used the connection stays with that vehicle. An unknown or null device changes
     * nothing.
     */
    private void onDeviceDisconnected(InBlueDevice device) {
        if (device != null) {
            InternalVehicle vehicle = findVehicle(device);

            if (vehicle != null) {
                vehicle.setCommandResult(commandRunner.getLastInfo());
            }
        }
    }

    /**
     * True when a vehicle with the same key cidpu is already stored. syncKeys uses it to choose
     * between updating a stored vehicle and adding a new one.
     */
    private boolean containsVehicle(InternalVehicle vehicle) {
        InternalVehicle internalVehicle = vehiclesByCidpu.get(vehicle.getVirtualKey().getCidpu());
        return internalVehicle != null;
    }

    private void putVehicle(InternalVehicle vehicle) {
        vehiclesByCidpu.put(vehicle.getCidpu(), vehicle);
    }

    /**
     * Registers the communication listener, creates the list and key-status subjects, subscribes
     * the router and credential streams, then loads the key list. The subjects must exist before
     * fetchKeyList runs, because syncKeys emits on vehiclesSubject and fetchKeyList may emit on
     * keyStatusSubject.
     */
    public void start() {
        comLib.addListener(comLibListener);
        vehiclesSubject = PublishSubject.create();
        keyStatusSubject = PublishSubject.create();
        subscribeAccessStreams();
        subscribeSyncRequests();
        fetchKeyList();
        LogManager.i(TAG, "IVehicle Manager Initialized");
    }

    public void stop(Context context) {
        comLib.finalize(context);
    }

    // region Commands

    @Override public void getTrxInfo(Vehicle vehicle) {
        // As in each command below, the vehicle is looked up by its key cidpu, and the command is
        // sent only while the stored vehicle is IN_RANGE. Otherwise the call is only logged. The
        // device's reply arrives later through trxInfoObserver.
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            sendCommand(GET_TRX_INFO, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL");
        }
    }

    /**
     * The stored paired list is cleared first and stays null until spPairedListObserver stores the
     * device's reply. A reader can therefore tell a pending request from an earlier answer.
     */
    @Override public void getPairedList(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            internalVehicle.setPairedList((ArrayList<byte[]>) null);
            sendCommand(GET_PAIRED_LIST, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL");
        }
    }

    /**
     * LOCK needs both door unlock rights on the caller's Vehicle key, the same test unlock uses.
     * Without them nothing is sent and nothing is logged.
     */
    @Override public void lock(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockDriverDoor() &&
                    vehicle.getVirtualKey().isAuthorizedToUnlockOtherDoors()) {
                sendCommand(LOCK, internalVehicle);
            }
        } else {
            LogManager.e(TAG,
                         "Input IVehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    @Override public void unlock(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            // Rights are read from the Vehicle the caller passed in, not from the stored
            // InternalVehicle's key.
            if (vehicle.getVirtualKey().isAuthorizedToUnlockDriverDoor() &&
                    vehicle.getVirtualKey().isAuthorizedToUnlockOtherDoors()) {
                sendCommand(UNLOCK, internalVehicle);
            }
        } else {
            LogManager.e(TAG,
                         "Input IVehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    /**
     * Trunk commands need only the trunk unlock right. If it is missing, nothing is sent and
     * nothing is logged.
     */
    @Override public void openTrunk(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
                sendCommand(OPEN_CLOSE_TRUNK, internalVehicle);
            }
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    /**
     * Unlike lock or openTrunk, an unknown or unreachable vehicle makes this method throw
     * RuntimeException after logging. Callers must check availability first or catch the
     * exception.
     */
    @Override public void lockUnlockTrunk(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
                sendCommand(LOCK_UNLOCK_TRUNK, internalVehicle);
            }
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
            throw new RuntimeException(
                    "Input Vehicle is NULL or not available (not in range or in " + "connection)");
        }
    }

    /**
     * PANIC, the window commands and RF_TEST check no key rights, only that the stored vehicle is
     * IN_RANGE.
     */
    @Override public void panic(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            sendCommand(PANIC, internalVehicle);
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    @Override public void lockWindowUp(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockDriverDoor() &&
                    vehicle.getVirtualKey().isAuthorizedToUnlockOtherDoors()) {
                sendCommand(LOCK_WINDOW_UP, internalVehicle);
            }
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    /**
     * Throws RuntimeException when the vehicle is unknown or not IN_RANGE, the same way
     * lockUnlockTrunk does.
     */
    @Override public void rfTest(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            sendCommand(RF_TEST, internalVehicle);
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
            throw new RuntimeException(
                    "Input Vehicle is NULL or not available (not in range or in " + "connection)");
        }
    }

    @Override public void powerWindowUp(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            sendCommand(POWER_WINDOW_UP, internalVehicle);
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    @Override public void powerWindowDown(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            sendCommand(POWER_WINDOW_DOWN, internalVehicle);
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
        }
    }

    /**
     * Besides IN_RANGE, this needs the start right and a calibration in the DONE state; the key's
     * date window is then checked. A failed date test or an unavailable vehicle is logged. Missing
     * rights or an unfinished calibration leave error null and log nothing. Communication errors
     * during this command are stored on the vehicle by comLibListener.onError.
     */
    @Override public void preAuthenticate(Vehicle vehicle) {
        String error = null;
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            LogManager.e(TAG, "preAuthentication: " + internalVehicle.getCalibrationStatus());

            if (internalVehicle.getVirtualKey().isAuthorizedToStart() &&
                    internalVehicle.getCalibrationStatus() == CalibrationStatus.DONE) {
                if (!isNotExpired(internalVehicle.getVirtualKey().getStartDate()) &&
                        !hasStarted(internalVehicle.getVirtualKey().getEndDate())) {
                    sendCommand(PRE_AUTHENTICATION, internalVehicle);
                } else {
                    error = "preAuthentication: key date not valid";
                }
            }
        } else {
            error = "Input IVehicle is NULL or not available (not in range or in connection)";
        }
        if (error != null) {
            LogManager.e(TAG, error);
        }
    }

    @Override public void refreshVehicle(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));
    }

    /**
     * Calibration starts for any communication status other than NOT_IN_RANGE and UNAVAILABLE. Any
     * old calibration for the cidpu is removed before the new one starts. The status stays
     * IN_PROGRESS until localizationListener.onCalibrationEvent reports the result. An unreachable
     * but known vehicle is marked NOT_DONE.
     */
    @Override public void calibrate(Vehicle vehicle) {
        LogManager.i(TAG, "startVehicleCalibration : " + vehicle.getVirtualKey().getCidpu());

        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null
                && !(internalVehicle.getCommunicationStatus().equals(CommunicationStatus.NOT_IN_RANGE))
                && !(internalVehicle.getCommunicationStatus().equals(CommunicationStatus.UNAVAILABLE))) {

            internalVehicle.setCalibrationStatus(CalibrationStatus.IN_PROGRESS);
            localizationLib.removeCalibration(internalVehicle.getVirtualKey().getCidpu());
            localizationLib.calibrateWith(internalVehicle.getVirtualKey().getCidpu());
        } else {
            LogManager.e(TAG, "startVehicleCalibration() : Input IVehicle is NULL");
            if (internalVehicle != null) {
                internalVehicle.setCalibrationStatus(CalibrationStatus.NOT_DONE);
            }
        }
    }
    // endregion

    // region Observables

    public PublishSubject<KeyStatus> getKeyStatus() {
        // Returns null before start(). Each start() replaces this subject, so callers must fetch
        // it again afterwards.
        return keyStatusSubject;
    }

    public Observable<DeviceResult<DiagnosticData>> getDiagnosticDataObservable() {
        // Returns the router's diagnostic stream directly. diagnosticDataObserver subscribes to
        // the same stream separately.
        return accessCommandBuilder.observeDiagnosticData();
    }

    public Observable<InBlueLibError> getAccessErrors() {
        // Merges errors from access commands with errors from the pairing controller into one
        // caller-facing stream.
        return accessErrorSubject.mergeWith(syncManager.getErrors());
    }

    public Observable<PairingStatus> getSyncStatus() {
        return syncManager.getEvents();
    }

    // endregion

    public void searchAllowed(boolean active) {
        // The sync state machine reads this flag on the next status update of a vehicle that is
        // asking for sync or waiting in SEARCHING_NETWORK.
        this.searchAllowed = active;
    }

    public void requestNetworkSearch() {
        // Lets one vehicle waiting in SEARCHING_NETWORK proceed even while searching is not
        // allowed. The first vehicle that sees the flag clears it.
        this.networkSearchRequested = true;
    }

    public boolean isScanning() {
        return comLib.isScanning();
    }

    // Sync
    public void setAccessKeyId(String qrCode) {
        syncManager.processQrCode(qrCode);
    }

    /**
     * Gives the stored vehicle's current device to the pairing controller as the selected device.
     * An unknown vehicle is ignored.
     */
    public void bindDevice(Vehicle vehicle) {
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null) {
            syncManager.updateSelectedDevice(vehicle.getVirtualKey().getCidpu(),
                                             internalVehicle.getDevice());
        }
    }

    public Observable<VehicleView> getVehicleViewObservable() {
        return vehicleViewSubject;
    }

    public Observable<List<VehicleView>> getVehicleListObservable() {
        // Throws NullPointerException if called before start(), because vehiclesSubject is only
        // created there. Errors are logged before they reach each subscriber.
        return vehiclesSubject.doOnError(new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
                LogManager.e(TAG, "Error in vehicles observable");
            }
        });
    }

    public Observable<SdkState> getVehicleStatus() {
        return vehicleStatusSubject;
    }

    /**
     * Used by the next fetchKeyList that receives a non-empty key list, which then clears it.
     */
    public void setInstallingKeys(boolean isInstallingKeys) {
        this.installingKeys = isInstallingKeys;
    }

    private void sendWelcome(Vehicle vehicle) {
        LogManager.i(TAG, "sendWelcome()");
        InternalVehicle internalVehicle =
                findVehicleByKey(VehicleCid.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null &&
                internalVehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            internalVehicle.setWelcomeSent(true);
            sendCommandWithRetries(WELCOME, internalVehicle, MAX_RETRIES, COMMAND_TIMEOUT_MS);
        } else {
            LogManager.e(TAG,
                         "Input Vehicle is NULL or not available (not in range or in "
                                 + "connection)");
            throw new RuntimeException(
                    "Input Vehicle is NULL or not available (not in range or in " + "connection)");
        }
    }

    /**
     * Subscribes each router stream to its observer, with subscription and delivery both on the io
     * scheduler. The observers below therefore run off the caller's thread and can run at the same
     * time as each other.
     */
    private void subscribeAccessStreams() {
        accessCommandBuilder.observeErrors()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(accessErrorsObserver);

        accessCommandBuilder.observeMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(pinRequestsObserver);

        accessCommandBuilder.observeInsyncData()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(insyncDataObserver);

        accessCommandBuilder.observeDiagnosticData()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(diagnosticDataObserver);

        accessCommandBuilder.observePairedList()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(spPairedListObserver);

        accessCommandBuilder.observePairingPayloads()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(pairingDataObserver);

        accessCommandBuilder.observeTrxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(trxInfoObserver);
    }

    /**
     * Clears syncInProgress once, SYNC_RESET_DELAY_S seconds from now. RxJava's timer runs on its
     * computation scheduler, so the write comes from another thread. The Disposable is not kept,
     * so a reset that has been scheduled always fires.
     */
    private void scheduleSyncFlagReset() {
        Observable.timer(SYNC_RESET_DELAY_S, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
            @Override public void onSubscribe(Disposable d) {
            }

            @Override public void onNext(Long aLong) {
                syncInProgress = false;
            }

            @Override public void onError(Throwable e) {
            }

            @Override public void onComplete() {
            }
        });
    }

    public void reloadKeys() {
        fetchKeyList();
    }

    public void startScan() {
        comLib.startScan();
    }

    public void stopScan() {
        comLib.stopScan();
    }

    /**
     * Cancelling is done by restarting the pairing controller in its mode without a QR code.
     */
    public void cancelSync() {
        syncManager.startPairingWithoutQrCode();
    }

    /**
     * The new id reaches the pairing controller at once. It reaches comLib's scan filter only at
     * the end of the next syncKeys.
     */
    public void setScanFilter(String id) {
        this.scanFilterId = id;
        syncManager.setOemId(id);
    }

    /**
     * Builds a fresh snapshot with one VehicleView per stored vehicle, in the map's iteration
     * order.
     */
    public synchronized List<VehicleView> getVehicleViews() {
        ArrayList<VehicleView> views = new ArrayList<>();

        for (InternalVehicle vehicle : vehiclesByCidpu.values()) {
            views.add(new VehicleView(vehicle));
        }

        return views;
    }

    /**
     * Emits the vehicle list only when it differs from the last emitted one, compared position by
     * position with VehicleView.equals. Because order is part of the comparison, the same views in
     * a different order count as a change. The lock on this is reentrant, so the nested
     * synchronized calls to getVehicleViews do not block.
     */
    private void notifyVehicleListChange() {
        synchronized (this) {
            if (!Arrays.equals(lastVehicleViews.toArray(), getVehicleViews().toArray())) {
                vehiclesSubject.onNext(getVehicleViews());
                lastVehicleViews = getVehicleViews();
            }
        }
    }

    /**
     * Reads the current key list and reconciles the stored vehicles with it. No scheduler is set,
     * so onNext runs on whatever thread the credentials manager emits from. With installingKeys
     * set and a non-empty list, START and FINISH events bracket syncKeys and the flag is cleared,
     * so one setInstallingKeys(true) yields one pair. An empty list leaves the flag set.
     */
    private void fetchKeyList() {
        credentialsManager.getCidpus().subscribe(new Observer<List<KeyMetaData>>() {
            @Override public void onSubscribe(Disposable d) {
            }

            @Override public void onNext(List<KeyMetaData> keyMetaData) {
                LogManager.e(TAG, "Size keyMetaData " + keyMetaData.size());
                LogManager.e(TAG, "Size mVehicles " + vehiclesByCidpu.size());
                LogManager.e(TAG, "Size Notify " + installingKeys);
                if (!keyMetaData.isEmpty() && installingKeys) {
                    keyStatusSubject.onNext(START_INSTALLATION_KEYS);
                }
                syncKeys(keyMetaData);

                if (!keyMetaData.isEmpty() && installingKeys) {
                    keyStatusSubject.onNext(FINISH_INSTALLATION_KEYS);
                    installingKeys = false;
                }
            }

            @Override public void onError(Throwable e) {
                LogManager.e(TAG, "getCidpuList onError()" + e);
            }

            @Override public void onComplete() {

            }
        });
    }

    /**
     * Each credential state change triggers a fresh key-list fetch on an io thread, whatever its
     * Boolean value.
     */
    private void subscribeSyncRequests() {
        credentialsManager.observeStateChanges()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean aBoolean) throws Exception {
                        fetchKeyList();
                    }
                });
    }

    private void updateKey(KeyMetaData keyMetaData) {
        vehiclesByCidpu.get(keyMetaData.getCidpu()).updateKey(keyMetaData);
    }

    /**
     * Reconciles the map with the key list in two passes. First, each listed key updates its
     * stored vehicle or creates a new one. Then each stored vehicle that is not listed is released
     * and removed. A new vehicle has localization started, takes its calibration status from the
     * localization library and has its streams subscribed before it is stored. An empty list
     * therefore removes every vehicle.
     */
    private void syncKeys(List<KeyMetaData> keyMetaData) {
        if (vehiclesByCidpu != null) {
            for (KeyMetaData keyMetaData1 : keyMetaData) {
                InternalVehicle newVehicle = new InternalVehicle(keyMetaData1);
                boolean newVehicleInList = containsVehicle(newVehicle);
                if (newVehicleInList) {
                    updateKey(keyMetaData1);
                } else {
                    // key does not exist in map already
                    localizationLib.start(newVehicle.getCidpu(), true);
                    newVehicle.setCalibrationStatus(
                            localizationLib.isCalibrated(keyMetaData1.getCidpu()) ?
                                    CalibrationStatus.DONE : CalibrationStatus.NOT_DONE);
                    subscribeVehicle(newVehicle);
                    new AccessEvent(this, newVehicle);
                    putVehicle(newVehicle);
                }
            }

            // Remove keys that are no longer listed
            for (final Map.Entry<String, InternalVehicle> entryKey : vehiclesByCidpu.entrySet()) {
                InternalVehicle mapInternalVehicle = entryKey.getValue();
                boolean found = false;
                if (mapInternalVehicle != null) {
                    for (KeyMetaData keyMetaData1 : keyMetaData) {
                        // A vehicle whose key cidpu is empty never matches a listed key, so the
                        // second pass always removes it.
                        if (mapInternalVehicle.getVirtualKey().getCidpu().equals("")) {
                            continue;
                        }
                        if (mapInternalVehicle.getVirtualKey()
                                .getCidpu()
                                .equals(keyMetaData1.getCidpu())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // The vehicle is released before it leaves the map. Removing entries while
                        // iterating is allowed on a ConcurrentHashMap.
                        mapInternalVehicle.release();
                        vehiclesByCidpu.remove(mapInternalVehicle.getCidpu());
                    }
                }
            }
            notifyVehicleListChange();
            // The scan filter is reset to every cidpu still stored. For example, two remaining
            // vehicles give a two-item list passed with scanFilterId.
            comLib.setScanFilter(scanFilterId, new ArrayList<>(
                    ((AbstractMap<String, InternalVehicle>) vehiclesByCidpu).keySet()));
        }
    }

    /**
     * Attaches three listeners to a new vehicle. Its status stream drives the TRX sync state
     * machine on io threads, its communication updates push a VehicleView, and its TRX updates
     * republish the list. Each status update handles the state left by earlier updates once, so
     * the sync moves forward one case per update.
     */
    private synchronized void subscribeVehicle(final InternalVehicle vehicle) {
        vehicle.getStatusUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean aBoolean) throws Exception {
                        LogManager.d(TAG,
                                     "vehicle onStatusUpdate: " +
                                             vehicle.getCommunicationStatus().name());
                        switch (vehicle.getCommunicationStatus()) {
                            case IN_RANGE:
                                switch (vehicle.getTrxSynchronizationState()) {
                                    // A vehicle leaves idle only when its scan mode reports that
                                    // the TRX asks for a time-count sync.
                                    case NOT_SYNCHRONIZING:
                                        boolean tCountSyncAsked =
                                                vehicle.getScanMode().isTCountSyncAsked();
                                        if (tCountSyncAsked) {
                                            vehicle.setTrxSynchronizationState(
                                                    TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION);
                                            notifyVehicleListChange();
                                        }
                                        break;
                                    case TRX_ASK_FOR_SYNCHRONIZATION:
                                        LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION" +
                                                (syncInProgress ? " is in Progress"
                                                        : " not in Progress"));
                                        // The check and the take of syncInProgress run under the
                                        // manager's lock, so two vehicles running this branch at
                                        // the same time cannot both find the lock free.
                                        synchronized (VehicleManagerImpl.this) {
                                        if (!syncInProgress) {
                                            LogManager.d(TAG,
                                                         "onStatusUpdate: TRX_ASK_FOR_SYNCHRONIZATION: " +
                                                                 vehicle.getVirtualKey()
                                                                         .getCidpu());
                                            // If the TRX stopped asking in the meantime, the
                                            // vehicle returns to idle.
                                            if (!vehicle.getScanMode().isTCountSyncAsked()) {
                                                vehicle.setTrxSynchronizationState(
                                                        TrxSynchronizationState.NOT_SYNCHRONIZING);
                                                notifyVehicleListChange();
                                                syncInProgress = false;
                                                break;
                                            }
                                            // With searching allowed, this vehicle takes the lock
                                            // and records itself as syncOwner so that leaving
                                            // range can release it. Otherwise it waits in
                                            // SEARCHING_NETWORK without holding the lock.
                                            if (searchAllowed) {
                                                syncInProgress = true;
                                                syncOwner = vehicle;
                                                vehicle.setTrxSynchronizationState(
                                                        TrxSynchronizationState.NETWORK_FOUND);
                                            } else {
                                                syncInProgress = false;
                                                vehicle.setTrxSynchronizationState(
                                                        TrxSynchronizationState.SEARCHING_NETWORK);
                                            }
                                            notifyVehicleListChange();
                                        }
                                        }
                                        break;
                                    case SEARCHING_NETWORK:
                                        LogManager.d(TAG, "onStatusUpdate: SEARCHING_NETWORK");
                                        // This branch proceeds when searching is allowed or a
                                        // network search was requested. It clears the request so
                                        // it serves only this vehicle, then takes the lock and
                                        // records the owner.
                                        if (vehicle.getScanMode().isTCountSyncAsked()) {
                                            if (searchAllowed || networkSearchRequested) {
                                                networkSearchRequested = false;
                                                syncInProgress = true;
                                                syncOwner = vehicle;
                                                vehicle.setTrxSynchronizationState(
                                                        TrxSynchronizationState.NETWORK_FOUND);
                                                notifyVehicleListChange();
                                            }
                                        } else {
                                            // If the TRX no longer asks, the wait ends, the
                                            // vehicle returns to idle and the lock flag is
                                            // cleared.
                                            vehicle.setTrxSynchronizationState(
                                                    TrxSynchronizationState.NOT_SYNCHRONIZING);
                                            notifyVehicleListChange();
                                            syncInProgress = false;
                                        }
                                        break;

                                    case NETWORK_FOUND:
                                        LogManager.d(TAG, "onStatusUpdate: NETWORK_FOUND");
                                        // The response observer is attached before NO_ACTION is
                                        // sent below, so it is already in place when that exchange
                                        // produces a response. wrapTrxSynchronization makes sure
                                        // only the first response is used.
                                        wrapTrxSynchronization(
                                                accessCommandBuilder.observeResponses())
                                                .subscribe(new Observer<DeviceResult<byte[]>>() {
                                                    @Override
                                                    public void onSubscribe(Disposable disposable) {
                                                        LogManager
                                                                .i(TAG,
                                                                   "onSubscribe() onTrxSynchronizationObserver");
                                                    }

                                                    @Override
                                                    public void onNext(DeviceResult<byte[]> result) {
                                                        LogManager.d(TAG,
                                                                     "onNext() onTrxSynchronizationObserver");
                                                        // If the server is not reachable, this response is
                                                        // ignored and the vehicle's sync state is left
                                                        // unchanged.
                                                        if (PlatformManager.isServerAvailable()) {
                                                            vehicle.setTrxSynchronizationState(
                                                                    TrxSynchronizationState.RETRIEVING_DATAS_FROM_SERVER);
                                                            notifyVehicleListChange();
                                                            // The TRX response bytes become the server sync
                                                            // request. delay makes the server reply arrive here
                                                            // 1000 ms after it is emitted.
                                                            credentialsManager
                                                                    .getSSync(VehicleCid.of(
                                                                            vehicle.getVirtualKey()
                                                                                    .getCidpu()),
                                                                       SyncRequestFactory.create(
                                                                               result.getValue()))
                                                                    .delay(1000L, TimeUnit.MILLISECONDS)
                                                                    .subscribe(new Observer<ServerSyncData>() {
                                                                        @Override
                                                                        public void onSubscribe(
                                                                                Disposable disposable) {
                                                                            LogManager
                                                                                    .i(TAG,
                                                                                       "onSubscribe() mSSyncDataObservable");
                                                                        }

                                                                        @Override
                                                                        public void onNext(
                                                                                ServerSyncData syncData) {
                                                                            LogManager
                                                                                    .d(TAG,
                                                                                       "onNext() mSSyncDataObservable");
                                                                            vehicle.setTrxSynchronizationState(
                                                                                    TrxSynchronizationState.RETRIEVING_DATAS_FROM_SERVER_DONE);
                                                                            notifyVehicleListChange();
                                                                            vehicle.setSyncData(
                                                                                    syncData);
                                                                        }

                                                                        @Override
                                                                        public void onError(
                                                                                Throwable throwable) {
                                                                            LogManager
                                                                                    .e(TAG,
                                                                                       "onError() mSSyncDataObservable : " +
                                                                                               throwable);
                                                                            // A failed server request ends in
                                                                            // SYNCHRONIZATION_INTERRUPTED. The default branch
                                                                            // turns this into NOT_SYNCHRONIZING and clears the
                                                                            // lock on a later update.
                                                                            vehicle.setTrxSynchronizationState(
                                                                                    TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
                                                                            notifyVehicleListChange();
                                                                        }

                                                                        @Override
                                                                        public void onComplete() {
                                                                            LogManager
                                                                                    .d(TAG,
                                                                                       "onComplete() mSSyncDataObservable : shouldn't be called");
                                                                        }
                                                                    });
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable throwable) {
                                                        LogManager
                                                                .e(TAG,
                                                                   "onError() onTrxSynchronizationObserver : " +
                                                                           throwable);
                                                        vehicle.setTrxSynchronizationState(
                                                                TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
                                                        notifyVehicleListChange();
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        LogManager.d(TAG,
                                                                     "onComplete() : onTrxSynchronizationObserver");
                                                    }
                                                });
                                        // NO_ACTION starts an access exchange that performs no
                                        // vehicle action. Its response is what the observer above
                                        // waits for.
                                        vehicle.setTrxSynchronizationState(
                                                TrxSynchronizationState.SYNCHRONIZATION_STARTED);
                                        notifyVehicleListChange();
                                        sendCommand(NO_ACTION, vehicle);
                                        break;
                                    case SYNCHRONIZATION_STARTED:
                                        // Keeps the lock held while the exchange runs. If the TRX
                                        // no longer asks, the vehicle returns to idle.
                                        syncInProgress = true;
                                        LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION_STARTED");
                                        if (!vehicle.getScanMode().isTCountSyncAsked()) {
                                            vehicle.setTrxSynchronizationState(
                                                    TrxSynchronizationState.NOT_SYNCHRONIZING);
                                            notifyVehicleListChange();
                                        }
                                        break;
                                    case RETRIEVING_DATAS_FROM_SERVER:
                                        syncInProgress = true;
                                        LogManager.d(TAG,
                                                     "onStatusUpdate: RETRIEVING_DATAS_FROM_SERVER");
                                        break;
                                    case RETRIEVING_DATAS_FROM_SERVER_DONE:
                                        syncInProgress = true;
                                        LogManager.d(TAG,
                                                     "onStatusUpdate: RETRIEVING_DATAS_FROM_SERVER_DONE");
                                        // syncVehicle is set
                                        syncVehicle = vehicle;
                                        // A second NO_ACTION leads to another authenticated
                                        // connection. On AUTHENTICATED, sendSyncData writes the
                                        // payload for the vehicle just stored in syncVehicle.
                                        sendCommand(NO_ACTION, vehicle);
                                        vehicle.setTrxSynchronizationState(
                                                TrxSynchronizationState.SENDING_DATAS_TO_TRX);
                                        notifyVehicleListChange();
                                        break;
                                    case SENDING_DATAS_TO_TRX:
                                        LogManager.d(TAG, "onStatusUpdate: SENDING_DATAS_TO_TRX");
                                        // For an RKE scan mode the write counts as finished.
                                        // Otherwise only the lock flag is cleared and the state
                                        // stays SENDING_DATAS_TO_TRX.
                                        if (vehicle.getScanMode().isRKE()) {
                                            vehicle.setTrxSynchronizationState(
                                                    TrxSynchronizationState.SYNCHRONIZATION_DONE);
                                            notifyVehicleListChange();
                                        } else {
                                            syncInProgress = false;
                                        }
                                        break;
                                    case SYNCHRONIZATION_DONE:
                                        LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION_DONE");
                                        vehicle.setTrxSynchronizationState(
                                                TrxSynchronizationState.NOT_SYNCHRONIZING);
                                        notifyVehicleListChange();
                                        // The lock stays set for another SYNC_RESET_DELAY_S
                                        // seconds, so no other vehicle can take it through
                                        // TRX_ASK_FOR_SYNCHRONIZATION right away.
                                        scheduleSyncFlagReset();
                                        break;
                                    case SYNCHRONIZATION_INTERRUPTED:
                                        LogManager.d(TAG,
                                                     "onStatusUpdate: SYNCHRONIZATION_INTERRUPTED");
                                        syncInProgress = false;
                                        // falls through
                                    default:
                                        // Any other state, including an interrupted sync, returns
                                        // to idle and clears the lock.
                                        syncInProgress = false;
                                        LogManager.d(TAG, "onStatusUpdate: default");
                                        vehicle.setTrxSynchronizationState(
                                                TrxSynchronizationState.NOT_SYNCHRONIZING);
                                        notifyVehicleListChange();
                                }
                                break;
                            // Leaving range cancels any sync state and releases the lock when
                            // this vehicle is the one that took it.
                            case UNAVAILABLE:
                            case NOT_IN_RANGE:
                                if (syncOwner == vehicle) {
                                    syncInProgress = false;
                                }
                                vehicle.setTrxSynchronizationState(
                                        TrxSynchronizationState.NOT_SYNCHRONIZING);
                                break;
                            default:
                                break;
                        }
                        // The list is republished after every status update;
                        // notifyVehicleListChange drops it if nothing changed.
                        notifyVehicleListChange();
                    }
                });

        // No scheduler is set, so communication and TRX updates are handled on whatever thread
        // emits them.
        vehicle.getCommunicationUpdates()
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean aBoolean) throws Exception {
                        vehicleViewSubject.onNext(new VehicleView(vehicle));
                    }
                });
        vehicle.getTrxUpdates()
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean aBoolean) throws Exception {
                        notifyVehicleListChange();
                    }
                });
    }

    /**
     * Scan hits pass true to updateDeviceVehicle, while status events pass false. The pairing
     * controller then sees every scanned device, whether or not it belongs to a stored vehicle.
     */
    private void onDeviceDetected(InBlueDevice device) {
        updateDeviceVehicle(device, true);
        syncManager.handleNewDevice(device);
    }

    /**
     * Linear search that matches either the stored device itself or, when the vehicle's key cidpu
     * is non-empty, a device with the same cidpu. The first match in map order is returned. A
     * vehicle with an empty cidpu can only match by device equality.
     */
    @Nullable public InternalVehicle findVehicle(InBlueDevice device) {
        for (Map.Entry<String, InternalVehicle> entryKey : vehiclesByCidpu.entrySet()) {
            InternalVehicle mapInternalVehicle = entryKey.getValue();
            boolean isSameDevice =
                    (mapInternalVehicle.getDevice() != null &&
                            mapInternalVehicle.getDevice().equals(device));
            boolean isDeviceSameCidpu = (mapInternalVehicle.getVirtualKey() != null &&
                    (device != null && !TextUtils.isEmpty(
                            mapInternalVehicle.getVirtualKey().getCidpu())) &&
                    (mapInternalVehicle.getVirtualKey().getCidpu().equals(device.getCidpu())));

            if (isSameDevice || isDeviceSameCidpu) {
                return mapInternalVehicle;
            }
        }

        return null;
    }

    /**
     * Uses key.toString() as the map key, so a lookup succeeds only when that string equals the
     * cidpu that putVehicle stored. A null key returns null.
     */
    @Nullable public InternalVehicle findVehicleByKey(VehicleCid key) {
        if (key != null) {
            return vehiclesByCidpu.get(key.toString());
        } else {
            return null;
        }
    }

    public LocSettings getLocSettings(String cidpu) {
        if (localizationLib != null) {
            return localizationLib.getSettings(cidpu);
        } else {
            LogManager.e(TAG, "getLocSettings: mSpLocalizationLib is null");
            return null;
        }
    }

    public void setLocSettings(String cidpu, LocSettings locSettings) {
        if (localizationLib != null) {
            localizationLib.setSettings(cidpu, locSettings);
        } else {
            LogManager.e(TAG, "setLocSettings: mSpLocalizationLib is null");
        }
    }

    @Override public Observable<PinRequest> getPinRequests() {
        return pinRequestSubject;
    }

    /**
     * True for the four AROUND_ positions. INSIDE and any other position do not count.
     */
    private boolean isAround(LocDevice locDevice) {
        return locDevice.getSpPosition().equals(SpPosition.AROUND_BACK) ||
                locDevice.getSpPosition().equals(SpPosition.AROUND_LEFT) ||
                locDevice.getSpPosition().equals(SpPosition.AROUND_FRONT) ||
                locDevice.getSpPosition().equals(SpPosition.AROUND_RIGHT);
    }

    /**
     * A null date or the epoch-zero date counts as unset and gives false. Otherwise the result is
     * true while now is not after the date. For example, a date one hour ahead gives true and one
     * an hour ago gives false.
     */
    private boolean isNotExpired(Date date) {
        Date now = new Date();
        if (date == null) {
            return false;
        }
        if (date.getTime() == 0) {
            return false;
        }
        return !now.after(date);
    }

    /**
     * Uses the same rule for unset dates. Otherwise the result is true once now is at or after the
     * date. For example, a date an hour ago gives true and one an hour ahead gives false.
     */
    private boolean hasStarted(Date date) {
        Date now = new Date();
        if (date == null) {
            return false;
        }
        if (date.getTime() == 0) {
            return false;
        }
        return !now.before(date);
    }

    /**
     * Applies the effects of a device update in a fixed order: the welcome flag, sync
     * interruption, automatic commands, and finally idle on leaving range.
     */
    private void updateVehicleState(InternalVehicle vehicle) {
        // Change of welcomeSent state
        if ((vehicle.getCommunicationStatus().equals(CommunicationStatus.NOT_IN_RANGE) ||
                vehicle.getCommunicationStatus().equals(CommunicationStatus.UNAVAILABLE)) &&
                vehicle.isWelcomeSent()) {
            // Clearing the flag on leaving range lets WELCOME be sent again on the next return to
            // IN_RANGE.
            vehicle.setWelcomeSent(false);
            LogManager.i(TAG, "setIsWelcomeSent to false");
        } else if ((vehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) &&
                !vehicle.isWelcomeSent()) {
            // WELCOME goes only to a bonded device, at most once per stay in range, with
            // MAX_RETRIES attempts and COMMAND_TIMEOUT_MS for each.
            if (vehicle.getDevice().isBonded()) {
                vehicle.setWelcomeSent(true);
                sendCommandWithRetries(WELCOME, vehicle, MAX_RETRIES, COMMAND_TIMEOUT_MS);
            }
        }
        // Change of synchronization state
        if (vehicle.getTrxSynchronizationState() != TrxSynchronizationState.NOT_SYNCHRONIZING &&
                (vehicle.getCommunicationStatus().equals(CommunicationStatus.NOT_IN_RANGE) ||
                vehicle.getCommunicationStatus().equals(CommunicationStatus.UNAVAILABLE))) {
            // For NOT_IN_RANGE, this interrupted state is replaced by NOT_SYNCHRONIZING at the end
            // of the method. For UNAVAILABLE it remains, and the status stream's own UNAVAILABLE
            // case handles it.
            vehicle.setTrxSynchronizationState(
                    TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
        }

        // Launch actions on device detection
        ScanMode scanMode = vehicle.getScanMode();
        // Passive entry takes precedence, so a scan mode reporting both passive entry and passive
        // start sends only UNLOCK. These commands go out on every in-range update. Each one
        // overwrites currentCommand and commandVehicle, so after a WELCOME above, currentCommand
        // holds the later command.
        if (scanMode != null && vehicle.getCommunicationStatus().equals(CommunicationStatus.IN_RANGE)) {
            if (scanMode.isPassiveEntry()) {
                sendCommand(UNLOCK, vehicle);
            } else if (scanMode.isPassiveStart()) {
                sendCommand(NO_ACTION, vehicle);
            }
        }

        // Leaving range always ends in NOT_SYNCHRONIZING, whatever the earlier steps set.
        if (vehicle.getCommunicationStatus().equals(CommunicationStatus.NOT_IN_RANGE)) {
            vehicle.setTrxSynchronizationState(TrxSynchronizationState.NOT_SYNCHRONIZING);
        }
    }

    /**
     * Unknown devices are ignored. The inRange flag is passed to the vehicle unchanged.
     */
    private void updateDeviceVehicle(InBlueDevice device, boolean inRange) {
        // Update device
        InternalVehicle vehicle = findVehicle(device);

        if (vehicle != null) {
            vehicle.updateDevice(device, inRange);
            updateVehicleState(vehicle);
        }
    }

    /**
     * Records the command and its target before starting access, because authentication and error
     * callbacks read currentCommand and commandVehicle. The tracker is told afterwards that a
     * command went out.
     */
    private void sendCommand(Command command, InternalVehicle vehicle) {
        if (comLib != null && vehicle != null) {
            LogManager.d(TAG, "sendCommand(), command " + command.name() + ", vehicle: " + vehicle);
            currentCommand = command;
            commandVehicle = vehicle;
            accessCommandBuilder.startAccess(command, vehicle.getDevice());
            commandRunner.onCommandSent();
        }
    }

    /**
     * Works like sendCommand, but the router may retry up to maxRetries times and waits
     * responseWaitingTime ms for each reply.
     */
    private void sendCommandWithRetries(Command command, InternalVehicle vehicle,
                                        int maxRetries, int responseWaitingTime) {
        if (comLib != null && vehicle != null) {
            LogManager.d(TAG, "sendCommand(), command " + command.name() + ", vehicle: " + vehicle
                    + ", retries: " + maxRetries);
            currentCommand = command;
            commandVehicle = vehicle;
            accessCommandBuilder.startAccess(command, vehicle.getDevice(), maxRetries,
                    responseWaitingTime);
            commandRunner.onCommandSent();
        }
    }

    private void disconnectConnection(InBlueConnection connection) {
        if (connection != null &&
                connection.getConnectionStatus() != ConnectionStatus.DISCONNECTED) {
            LogManager.d(TAG, "disconnect()");
            comLib.disconnect(connection);
        }
    }

    /**
     * Like the insync, diagnostic and paired-list observers below, this drops a result that has no
     * device. It finds the vehicle by the device's cidpu, stores the value and republishes the
     * list, so a result for an unknown cidpu changes nothing.
     */
    public Observer<DeviceResult<TrxInfo>> trxInfoObserver = new Observer<DeviceResult<TrxInfo>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(DeviceResult<TrxInfo> result) {
            LogManager.i(TAG, "onNext() : mTrxInfoObserver");
            if (result.getDevice() != null) {
                VehicleCid vehicleKey = VehicleCid.of(result.getDevice().getCidpu());
                InternalVehicle vehicle = findVehicleByKey(vehicleKey);
                if (vehicle != null) {
                    vehicle.setTrxInfo(result.getValue());
                    notifyVehicleListChange();
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() : mTrxInfoObserver: " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Stores insync data from the router on the vehicle whose cidpu matches the result's device.
     */
    public Observer<DeviceResult<InsyncData>> insyncDataObserver = new Observer<DeviceResult<InsyncData>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(DeviceResult<InsyncData> result) {
            LogManager.i(TAG, "onNext() : mInsyncDataObserver");
            if (result.getDevice() != null) {
                VehicleCid vehicleKey = VehicleCid.of(result.getDevice().getCidpu());
                InternalVehicle vehicle = findVehicleByKey(vehicleKey);
                if (vehicle != null) {
                    vehicle.setInsyncData(result.getValue());
                    notifyVehicleListChange();
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() mInsyncDataObserver : " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Stores diagnostic data on the matching vehicle. getDiagnosticDataObservable also hands
     * callers the raw stream.
     */
    public Observer<DeviceResult<DiagnosticData>> diagnosticDataObserver = new Observer<DeviceResult<DiagnosticData>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(DeviceResult<DiagnosticData> result) {
            LogManager.i(TAG, "onNext() : mDiagnosticDataObserver");
            if (result.getDevice() != null) {
                VehicleCid vehicleKey = VehicleCid.of(result.getDevice().getCidpu());
                InternalVehicle vehicle = findVehicleByKey(vehicleKey);
                if (vehicle != null) {
                    vehicle.setDiagnosticData(result.getValue());
                    notifyVehicleListChange();
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() mDiagnosticDataObserver : " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Storing the reply replaces the null that getPairedList set, which marks the request as
     * answered.
     */
    public Observer<DeviceResult<ArrayList<byte[]>>> spPairedListObserver = new Observer<DeviceResult<ArrayList<byte[]>>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(DeviceResult<ArrayList<byte[]>> result) {
            LogManager.i(TAG, "onNext() : mSpPairedListObserver");
            if (result.getDevice() != null) {
                VehicleCid vehicleKey = VehicleCid.of(result.getDevice().getCidpu());
                InternalVehicle vehicle = findVehicleByKey(vehicleKey);
                if (vehicle != null) {
                    vehicle.setPairedList(result.getValue());
                    notifyVehicleListChange();
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() mSpPairedListObserver : " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Pairing payloads from the router go straight to the pairing controller, which keeps all
     * pairing state.
     */
    public Observer<PairingPayload> pairingDataObserver = new Observer<PairingPayload>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(PairingPayload pairingData) {
            LogManager.i(TAG, "onNext() : mPairingDataObserver");
            syncManager.processPairingData(pairingData);
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() mPairingDataObserver : " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Turns router results into tracker successes and caller-facing errors, and points syncVehicle
     * at the device that produced the result.
     */
    public Observer<DeviceResult<InBlueLibError>> accessErrorsObserver = new Observer<DeviceResult<InBlueLibError>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(DeviceResult<InBlueLibError> result) {
            LogManager.i(TAG, "onNext() : mAccessErrorsObserver");
            InternalVehicle vehicle = commandVehicle;
            // For a key with remote-diagnostic rights, CHECK_FOR_REMOTE_DIAGNOSTIC counts as
            // success and handling stops here. It is not published and syncVehicle is left
            // unchanged.
            if (vehicle != null && vehicle.getVirtualKey().isAuthorizedForRemoteDiagnostic()
                    && InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC.equals(result.getValue())) {
                commandRunner.onCommandSuccess();
                return;
            }
            else if (InBlueLibError.NO_ERROR.equals(result.getValue())
                    || InBlueLibError.INSYNC_NOT_RECEIVED.equals(result.getValue())
                    || InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED.equals(result.getValue())) {
                // These three values count as success for the tracker, but they are still
                // published below.
                commandRunner.onCommandSuccess();
            }
            // syncVehicle becomes the vehicle of this result's device, or null when no vehicle
            // matches.
            syncVehicle = findVehicle(result.getDevice());
            // Results are not published while PRE_AUTHENTICATION is the current command. In that
            // case, communication errors are stored on the vehicle by comLibListener.onError.
            if (!currentCommand.equals(PRE_AUTHENTICATION)) {
                accessErrorSubject.onNext(result.getValue());
            }
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() mAccessErrorsObserver : " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    /**
     * Wraps each device message as a PinRequest for callers. A message without a device is
     * dropped.
     */
    public Observer<DeviceResult<byte[]>> pinRequestsObserver = new Observer<DeviceResult<byte[]>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
        }

        @Override
        public void onNext(DeviceResult<byte[]> result) {
            LogManager.i(TAG, "onNext() : mPinRequestsObserver");
            if (result.getDevice() != null) {
                pinRequestSubject.onNext(new PinRequest(result.getDevice(), result.getValue()));
            }
        }

        @Override
        public void onError(Throwable throwable) {
            LogManager.e(TAG, "onError() mPinRequestsObserver : " + throwable);
        }

        @Override
        public void onComplete() {
        }
    };

    // region Observers

    public InBlueComLibListener comLibListener = new InBlueComLibListener() {
        @Override
        public void onScanEvent(InBlueDevice device) {
            // Scan hits and status events both go through updateDeviceVehicle. Only scan hits mark
            // the device in range and reach the pairing controller.
            onDeviceDetected(device);
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice inBlueDevice) {
            updateDeviceVehicle(inBlueDevice, false);
        }

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
            // The vehicle's connection status is set before onConnectionStatus runs, so those
            // handlers see the new status on the vehicle.
            InternalVehicle vehicle = findVehicle(connection.getDevice());

            if (vehicle != null) {
                vehicle.setConnectionStatus(connection.getConnectionStatus());
            }

            onConnectionStatus(connection);
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId appID,
                byte[] data) {

        }

        @Override
        public void onError(InBlueComLib.Error error) {
            // onError receives no connection, so the vehicle is taken from the router's pending
            // device, the one the last command was built for.
            InternalVehicle vehicle = findVehicle(accessCommandBuilder.getPendingDevice());

            if (currentCommand.equals(PRE_AUTHENTICATION)) {
                if (vehicle != null) {
                    // During PRE_AUTHENTICATION the translated error is stored on the vehicle
                    // instead of being published. If no vehicle matches, it is dropped.
                    vehicle.setAccessError(translateError(error));
                }
            } else {
                accessErrorSubject.onNext(translateError(error));
            }
            // Any communication error during a sync releases the sync lock and marks the vehicle
            // interrupted. The vehicle is the one of the last built command, found through
            // accessCommandBuilder.getPendingDevice().
            if (syncInProgress && vehicle != null) {
                syncInProgress = false;
                vehicle.setTrxSynchronizationState(
                        TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
            }
        }

        @Override
        public void onPairingEvent(InBlueConnection connection, String cidpu, PairingEvent event) {
            handlePairingEvent(connection, cidpu, event);
        }
    };

    /**
     * Receives positions and calibration results from the localization library. A position is
     * ignored until the vehicle's calibration is DONE.
     */
    public SpLocalizationLibListener localizationListener = new SpLocalizationLibListener() {

        @Override
        public void onNewPosition(LocDevice locDevice) {
            InternalVehicle internalVehicle = findVehicleByKey(VehicleCid.of(locDevice.getCidpu()));
            if (internalVehicle != null &&
                    internalVehicle.getCalibrationStatus() == CalibrationStatus.DONE) {
                // Only INSIDE counts as the start position. The setters run only when a value
                // changes, so repeated identical positions leave the vehicle untouched.
                boolean onStartPosition = locDevice.getSpPosition().equals(SpPosition.INSIDE);
                internalVehicle.setPositionAvailable(true);

                if (onStartPosition != internalVehicle.isOnStartPosition()) {
                    internalVehicle.setOnStartPosition(onStartPosition);
                }

                boolean isAround = isAround(locDevice);

                if (isAround != internalVehicle.isAround()) {
                    internalVehicle.setAround(isAround);
                }
            }
        }

        @Override
        public void onCalibrationEvent(String cidpu, CalibrationEvent calibrationEvent) {
            InternalVehicle internalVehicle = findVehicleByKey(VehicleCid.of(cidpu));
            if (internalVehicle != null) {

                String log = "";
                // Maps the library's calibration result onto the vehicle. Any event not listed is
                // treated as NOT_DONE.
                switch (calibrationEvent) {
                    case DONE:
                        internalVehicle.setCalibrationStatus(CalibrationStatus.DONE);
                        log = "startVehicleCalibration onNext(): calibration done";
                        break;
                    case NOT_DONE:
                        internalVehicle.setCalibrationStatus(CalibrationStatus.NOT_DONE);
                        log = "startVehicleCalibration onNext(): calibration failed";
                        break;
                    case NOT_POSSIBLE:
                        internalVehicle.setCalibrationStatus(CalibrationStatus.NOT_POSSIBLE);
                        log = "startVehicleCalibration onNext(): calibration not possible";
                        break;
                    default:
                        internalVehicle.setCalibrationStatus(CalibrationStatus.NOT_DONE);
                        log = "startVehicleCalibration onNext(): calibration unknown";
                        break;
                }

                LogManager.i(TAG, log);
            }
        }

        @Override
        public void onError(SpLocalizationLib.Error error) {

        }
    };

    // endregion

}
