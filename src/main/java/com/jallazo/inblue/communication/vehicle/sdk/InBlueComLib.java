package com.jallazo.inblue.communication.vehicle.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.session.ConnectionState;
import com.jallazo.inblue.communication.vehicle.sdk.session.ConnectionRouter;
import com.jallazo.inblue.communication.vehicle.sdk.ble.ErrorMapper;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingSession;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceStatusTracker;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScanner;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * <b>{@code class} <i>InBlueComLib</i></b>
 *
 * <p>
 * The <i>InBlueComLib</i> class is the entry point for communicating with
 * InBlue dongles installed in vehicles. It scans for dongles, connects to them,
 * pairs and unpairs them and exchanges data with them.
 * </p><p>
 * Scan, connection, pairing, data and error events are reported to the
 * registered {@link InBlueComLibListener}s.
 * </p>
 *
 * @see Credential
 * @see DeviceScanner
 */
public final class InBlueComLib {
	/**
	 * This class holds information for an Application ID
	 * which is required to communicate with the dongle
	 *
	 */
    public enum ApplicationId {
        /**
         * The byte values equal the declaration order, 0 to 3. get() indexes by position and
         * getFromValue() matches the byte, so the two give the same constant only while that
         * holds. For example, get(2) and getFromValue((byte) 2) both return REMOTE_PARK.
         */
        RESERVED((byte) 0x00),
        ACCESS((byte) 0x01),
        REMOTE_PARK((byte) 0x02),
        LOCALIZATION((byte) 0x03);

        //Field that holds the byte value of the Application ID
        public byte value;

        //Constructor call for each Application ID
        ApplicationId(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return this.value;
        }

        /**
         * Get the ApplicationId object that corresponds to an App Id value
         *
         * @param applicationIdValue the integer value of the App Id
         * @return The InBlueComLib.ApplicationId corresponding to the given value
         * @see InBlueComLib.ApplicationId
         */
        public static ApplicationId get(int applicationIdValue) {
            // Out-of-range values, negatives included, return null rather than throwing, so
            // callers must check the result.
            if (applicationIdValue < 0 || applicationIdValue >= ApplicationId.values().length) {
                return null;
            }
            return ApplicationId.values()[applicationIdValue];
        }

        /**
         * Searches the constants in order. A byte that matches no constant returns null.
         */
        public static ApplicationId getFromValue(byte applicationId){
            for (ApplicationId appId : ApplicationId.values()){
                if (appId.value == applicationId){
                    return appId;
                }
            }

            return null;
        }
    }

    /**
     * The possible communication types
     *
     */
    public enum CommunicationType implements Parcelable {
    	/**Defines a Bluetooth Low Energy Communication connection type*/
        BLE,
        /**Defines an IP over HTTP connection type*/
        HTTP;

        /**
         * Required function to enable the usage of CommunicationType as a parcelable element
         * @see Parcelable#describeContents
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required function to enable the usage of CommunicationType as a parcelable element
         * @see Parcelable#writeToParcel
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written. Reordering or inserting constants therefore changes
            // what an already written parcel decodes to.
            dest.writeInt(this.ordinal());
        }

        /**
         * Required to enable the usage of CommunicationType as a parcelable element
         */
        public static final Parcelable.Creator<CommunicationType> CREATOR = new Parcelable.Creator<CommunicationType>() {
            public CommunicationType createFromParcel(Parcel source) {
                // An ordinal outside the current constants decodes to null, not an exception.
                return CommunicationType.fromOrdinal(source.readInt());
            }

            public CommunicationType[] newArray(int size) {
                return new CommunicationType[size];
            }
        };

        /**
         * Required to enable the usage of CommunicationType as a parcelable element
         */
        public static CommunicationType fromOrdinal(int n) {
        	if (n < 0 || n >= values().length){
                return null;
            }
            return values()[n];
        }
    }
    
    /**
     * The possible status of the connection
     *
     */
    public enum 	ConnectionStatus implements Parcelable {
    	/** The connection is being established*/
        CONNECTING,
        /** The connection is established*/
        CONNECTED,
        /** Authentication is in progress*/
        AUTHENTICATING,
        /** Authentication is successful*/
        AUTHENTICATED,
        /** Connection is lost.*/
        DISCONNECTED;

        /**
         * Required function to enable the usage of ConnectionStatus as a parcelable element
         * @see Parcelable#describeContents
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required function to enable the usage of ConnectionStatus as a parcelable element
         * @see Parcelable#writeToParcel
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // As with CommunicationType, the ordinal is the whole wire form, so constant order
            // must stay fixed.
            dest.writeInt(this.ordinal());
        }

        /**
         * Required to enable the usage of ConnectionStatus as a parcelable element
         */
        public static final Parcelable.Creator<ConnectionStatus> CREATOR = new Parcelable.Creator<ConnectionStatus>() {
            public ConnectionStatus createFromParcel(Parcel source) {
                return ConnectionStatus.fromOrdinal(source.readInt());
            }

            public ConnectionStatus[] newArray(int size) {
                return new ConnectionStatus[size];
            }
        };

        /**
         * Required to enable the usage of ConnectionStatus as a parcelable element
         */
        public static ConnectionStatus fromOrdinal(int n) {
        	if (n < 0 || n >= values().length){
                return null;
            }
            return values()[n];
        }
    }

    /**
     * The possible pairing results as reported to the listeners through
     * {@link InBlueComLibListener#onPairingEvent}.
     *
     */
    public enum PairingEvent implements Parcelable {
        SUCCESS,
        FAILED,
        UNPAIRED;

        /**
         * Required function to enable the usage of PairingEvent as a parcelable element
         * @see Parcelable#describeContents
         */
        @Override
        public int describeContents() { return 0; }

        /**
         * Required function to enable the usage of PairingEvent as a parcelable element
         * @see Parcelable#writeToParcel
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) { dest.writeInt(ordinal()); }

        /**
         * Required to enable the usage of PairingEvent as a parcelable element
         */
        public static final Parcelable.Creator<PairingEvent> CREATOR = new Parcelable.Creator<PairingEvent>() {
            public PairingEvent createFromParcel(Parcel source) {
                return PairingEvent.fromOrdinal(source.readInt());
            }

            public PairingEvent[] newArray(int size) {
                return new PairingEvent[size];
            }
        };

        /**
         * Required to enable the usage of PairingEvent as a parcelable element
         */
        public static PairingEvent fromOrdinal(int n) {
            if (n < 0 || n >= values().length){
                return null;
            }
            return values()[n];
        }
    }

    /**
     * The possible errors as reported to the listeners through
     * {@link InBlueComLibListener#onError}.
     *
     */
    public enum Error implements Parcelable {
    	/**The credentials are invalid.*/
        INVALID_CREDENTIALS,
        /**BT error. System Bluetooth error. */
        OS_CONNECTION_ERROR,
        /**BT error. Received packet from device had invalid format*/
        RECEIVED_PACKET_WITH_WRONG_FORMAT,
        /**BT error. After a successful connection has been established the link to device got
         * lost without explicit events.*/
        CONNECTION_INTERRUPTED,
        /**BT error. A timeout occurred during data reception.*/
        TIMEOUT_OCCURRED,
        /**BT error. Data can not be sent now. Wait for other connection to finish*/
        CONNECTION_BUSY,
        /**The maximum number of connections is reached*/
        CONNECTION_MAX_REACHED,
        /**A restart is needed*/
        REBOOT_NEEDED,
        /**System Bluetooth error. Bluetooth failed to start scanning*/
        BLE_SCAN_FAIL_ERROR,

        /**
         * Internal use only.
         */
        NO_ERROR;

        /**
         * Required function to enable the usage of Error as a parcelable element
         * @see Parcelable#describeContents
         */
        @Override
        public int describeContents() { return 0; }

        /**
         * Required function to enable the usage of Error as a parcelable element
         * @see Parcelable#writeToParcel
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) { dest.writeInt(ordinal()); }

        /**
         * Required to enable the usage of Error as a parcelable element
         */
        public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
            public Error createFromParcel(Parcel source) {
                return Error.fromOrdinal(source.readInt());
            }

            public Error[] newArray(int size) {
                return new Error[size];
            }
        };

        /**
         * Required to enable the usage of Error as a parcelable element
         */
        public static Error fromOrdinal(int n) {
            // An unknown ordinal gives null, so a parcelled Error can come back as null.
            if (n < 0 || n >= values().length){
                return null;
            }
            return values()[n];
        }
    }


    public static final String LOG_TAG = "InBlueC.Lib";

    public DeviceScanner	 	deviceScanner;
    public ArrayList<DeviceStatusTracker> devicesInRange;
    public ErrorMapper 		errorMapper;
    public ConnectionRouter 	vehicleManager;

    /**
     * Listeners are called in the order they were added.
     */
    public ArrayList<InBlueComLibListener> listeners = new ArrayList<>();

    /**
     * Scan results are merged into devicesInRange before listeners hear of them. When a tracker
     * exists, listeners receive the tracker's device rather than the raw scan result.
     */
    public Observer<InBlueDevice> deviceObserver = new Observer<InBlueDevice>() {
        @Override
        public void onSubscribe(Disposable d) {
            LogManager.d(LOG_TAG, "InBlueDevice Observer onSubscribe");
        }

        @Override
        public void onNext(InBlueDevice device) {
            DeviceStatusTracker foundInRangeDevice = findDeviceInRange(device);
            // A new device is tracked only when its CIDPU is non-empty. Without one it falls to
            // the last branch: it is relayed but never tracked, so getDevice() cannot find it.
            if( foundInRangeDevice == null && !TextUtils.isEmpty( device.getCidpu() )) {
                foundInRangeDevice = createDeviceInRange(device);
                foundInRangeDevice.onDeviceSeen();
                relayScanEvent(foundInRangeDevice.getDevice());
            } else if (foundInRangeDevice != null) {
                // The tracker keeps the latest scan object, and listeners are given that object.
                foundInRangeDevice.replaceDevice(device);
                foundInRangeDevice.onDeviceSeen();
                relayScanEvent(foundInRangeDevice.getDevice());
            } else {
                relayScanEvent(device);
            }
        }

        @Override
        public void onError(Throwable e) {
            // An RxJava stream that has errored or completed emits nothing more, so the observer
            // subscribes again to keep scan events flowing. Only the device stream is
            // subscribed again; errorObserver keeps its existing subscription.
            LogManager.e(LOG_TAG, "Error in InBlueDevice Observer, resubscribing");
            if( deviceScanner != null ) {
                deviceScanner.getDeviceFound().subscribe(this);
            }
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "InBlueDevice Observer completed, resubscribing");
            if( deviceScanner != null ) {
                deviceScanner.getDeviceFound().subscribe(this);
            }
        }
    };

    public Observer<Error> errorObserver = new Observer<Error>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Error error) {
            // Errors pass through errorMapper before any listener sees them.
            relayError(errorMapper.handleError(error));
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in Error Observer, resubscribing");
            subscribeToErrors();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Error Observer completed, resubscribing");
            subscribeToErrors();
        }
    };

    public Observer<InBlueConnection> connectionObserver = new Observer<InBlueConnection>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(InBlueConnection connection) {
            errorMapper.setConnectionStatus(connection.getConnectionStatus());
            relayConnectionEvent(connection);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in Connection events Observer, resubscribing");
            subscribeToConnectionEvents();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Connection events Observer completed, resubscribing");
            subscribeToConnectionEvents();
        }
    };

    /**
     * Each item carries the connection, application ID and payload, which are forwarded to
     * onDataReceived as they are.
     */
    public Observer<ConnectionState> appDataObserver = new Observer<ConnectionState>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(ConnectionState data) {
            relayDataReceived(data.getConnection(), data.getApplicationId(), data.getData());
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in Incoming appData Observer, resubscribing");
            subscribeToIncomingAppData();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Incoming appData Observer completed, resubscribing");
            subscribeToIncomingAppData();
        }
    };

    public Observer<PairingSession> pairingObserver = new Observer<PairingSession>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(PairingSession pairingSession) {
            relayPairingEvent(pairingSession.getConnection(), pairingSession.getToken(), pairingSession.getPairingEvent());
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(LOG_TAG, "Error in pairing info Observer, resubscribing");
            subscribeToPairingInfo();
        }

        @Override
        public void onComplete() {
            LogManager.e(LOG_TAG, "Pairing info Observer completed, resubscribing");
            subscribeToPairingInfo();
        }
    };

    /**
     * Creates an instance of the InBlueComLib and starts the scanning for
     * dongles.
     *
     * @param context       current {@link Context} to be used by the Bluetooth services
     * @param nearestListener the nearest listener to be called when information from the dongle is available
     * @param credential	the credentials
     */
    public InBlueComLib(Context context, InBlueComLibListener nearestListener, Credential credential){
        // The listener is added only after the full setup. Events emitted during construction
        // reach no listener.
        this(context, credential);
        listeners.add(nearestListener);
    }


    /**
     * Creates an instance of the InBlueComLib and starts the scanning for
     * dongles.
     *
     * @param context current {@link Context} to be used by the Bluetooth services
     * @param credential the credentials
     */
    public InBlueComLib(Context context, Credential credential){
        // Order matters: the scanner must exist first because the ConnectionRouter is built with
        // it, and the lists the subscriptions use must exist before them. Scanning starts here, so
        // a new instance is already scanning.
        devicesInRange = new ArrayList<>();
        errorMapper = new ErrorMapper();
        initDeviceScanning(context);
        initVehicleManager(context, credential);
    }


    /**
     * Adds a new nearest listener on top of the previously listeners added in the constructor or through this method
     *
     * @param listener InBlueComLibListener
     */
    public void addListener(InBlueComLibListener listener) {
        // Duplicates are detected with the listener's equals(). No single listener can be removed;
        // only finalize() clears them, all at once.
        if (! listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Scans the surrounding environment to discover dongles
     */
    public void startScan() {
        if( deviceScanner != null ){
            deviceScanner.startScanning();
        }
    }

    /**
     * Stops the scan for dongles.
     *
     * @see #startScan()
     */
    public void stopScan() {
        if (deviceScanner != null) {
            deviceScanner.restartScanning();
        }
    }

    /**
     * Get the internal version of the SDK
     *
     * @return The version of the SDK
     */
    public static String getVersion() {
        return "1.3.10";
    }

    /**
     * Returns whether the InBlueComLib is scanning or not. Returns <i>true</i>
     * if the InBlueComLib is currently scanning for nearby dongles.
     * Returns <i>false</i> otherwise.
     *
     * @return Whether the InBlueComLib is currently scanning
     * @see #startScan()
     * @see #stopScan()
     */
    public boolean isScanning() {
        return (deviceScanner != null && deviceScanner.isScanning());
    }

    // region Connection
    //================================

    /**
     * Establish communication with the speciﬁed device via the speciﬁed type of communication.
     *
     * @param applicationId the application ID to connect to
     * @param device    The InBlueDevice to connect to, as reported by scanning.
     * @param type      The type of communication to use.
     * @return The {@link InBlueConnection}, or null if no connection could be created.
     * @see InBlueConnection
     * @see InBlueDevice
     * @see InBlueComLib.CommunicationType
     */
    public InBlueConnection connect(ApplicationId applicationId, InBlueDevice device, CommunicationType type) {

        // This short form sends a single zero byte as the initialisation data.
        return connect(applicationId, device, type, new byte[]{0x00});
    }

    /**
     * Establish communication with the speciﬁed device via the speciﬁed type of communication.
     *
     * @param applicationId the application ID to connect to
     * @param device    The InBlueDevice to connect to, as reported by scanning.
     * @param type      The type of communication to use.
     * @param data      The initialisation data which must be sent to the nearest module.
     * @return The {@link InBlueConnection}, or null if no connection could be created.
     * @see InBlueConnection
     * @see InBlueDevice
     * @see InBlueComLib.CommunicationType
     */
    public InBlueConnection connect(ApplicationId applicationId, InBlueDevice device, CommunicationType type, byte[] data) {
        LogManager.i(LOG_TAG, "Connect to the device: " + device + " with com type: " + type + " and data: " + Utils.byteArrayToHexString(data) + " and appId: " + applicationId);

        if (!deviceScanner.isBluetoothReady()) {
            relayError(Error.OS_CONNECTION_ERROR);
            return null;
        }

        InBlueConnection connection = null;
        if( vehicleManager != null ){
            // The new connection is bound to the device's tracker only if the scan has already
            // seen that device. Otherwise it is returned unbound.
            connection = vehicleManager.connect(applicationId, device, type, data);
            DeviceStatusTracker inRange = findDeviceInRange(device);
            if( inRange != null ) {
                inRange.bindConnection(connection);
            }
        }

        return connection;
    }

    /**
     * Stops the connection to a connected device.
     *
     * @param connection The connection returned by connect()
     */
    public void disconnect(InBlueConnection connection) {
        // connection must be non-null, since it is dereferenced for logging before any other
        // check.
        LogManager.i(LOG_TAG, "Disconnect from device: " + connection.getDevice());
        if( vehicleManager != null ) {
            vehicleManager.stop(connection.getDevice(), connection.getCommunicationType());
        }
    }   

    /**
     * Disconnects the connection after the given delay.
     *
     * @param connection The connection returned by connect()
     * @param delay Delay in milliseconds before the disconnection.
     */

    public void disconnect(InBlueConnection connection, int delay) {
    	// This overload does not call stop. It passes delay to the router's disconnect call for
    	// the connection's device and type.
    	LogManager.i(LOG_TAG, "Disconnect from device: " + connection.getDevice());
    	if( vehicleManager != null ) {
            vehicleManager.disconnect(connection.getDevice(), connection.getCommunicationType(), delay);
        }
    }


    /**
     * Stops the scanning and removes all listeners.
     *
     * @param context current {@link Context} to be used by the Bluetooth services
     */
    public void finalize(Context context) {
    	// finalize(Context) has a different signature from Object.finalize(), so the garbage
    	// collector never calls it and it must be called explicitly. The stream subscriptions stay
    	// in place, and with no listeners left their events are only logged.
    	if( deviceScanner != null ) {
    		deviceScanner.stopScan(context );
		}
        listeners.clear();
	}

    /**
     * Retrieves an InBlueDevice from InBlueComLib based on its assigned CIDPU.
     *
     * @param cidpu the CIDPU of the dongle
     * @return The InBlueDevice that corresponds to the found device, or null
     *         if the ID does not match any found devices, or no devices have been found.
     * @see InBlueDevice
     */
    public InBlueDevice getDevice(String cidpu) {
        LogManager.i(LOG_TAG, "getDevice with cidpu: " + cidpu);

        // Only devices tracked in devicesInRange are found, which means devices first seen with a
        // non-empty CIDPU. A null cidpu matches nothing.
        return findDeviceByCidpu(cidpu);
    }

    // endregion Connection

    // region Pairing
    //================================

    /**
     * Establish pairing with the specified device via the specified type of communication.
     *
     * @param device    The InBlueDevice to pair to.
     * @param type      The type of communication to use.
     */
    public void pair(InBlueDevice device, CommunicationType type) {
    	LogManager.i(LOG_TAG, "pair to device: " + device + " with com type: " + type);

        pair(device, type, null);
    }

    /**
     * Establish pairing with the specified device via the specified type of communication.
     *
     * @param device    The InBlueDevice to pair to.
     * @param type      The type of communication to use.
     * @param pinCode	The PinCode that will be used to complete the pairing.
     */
    public void pair(InBlueDevice device, CommunicationType type, String pinCode) {
        // The pin code itself is never written to the log
        LogManager.i(LOG_TAG, "pair to device: " + device + " with com type: " + type + " and pinCode: " + (pinCode == null ? null : "****"));
        if( vehicleManager != null ) {
            // A null pin code, as sent by the two-argument pair(), is passed on unchanged.
            vehicleManager.pair(device, type, pinCode);
        }
    }

    /**
     * Remove the pairing with the specified device.
     *
     * @param device The InBlueDevice to unpair from.
     * @param type      The type of communication to use.
     * @see InBlueDevice
     */
    public void unpair(InBlueDevice device, CommunicationType type) {
    	LogManager.i(LOG_TAG, "unpair from device: " + device+ " with com type: " + type);
        if( vehicleManager != null ) {
    		// Unpairing is delegated to the router's unpair call.
    		vehicleManager.unpair(device, type);
    	}
    }

    // endregion Pairing

    /**
     * Configures a filter to apply when scanning for devices
     *
     * @param devicePattern The prefix to filter devices
     * @param cidpuList The list of Cidpu as strings to compare the scanned device to
     */
    public void setScanFilter(String devicePattern, ArrayList<String> cidpuList) {
        LogManager.i(LOG_TAG, "Set a filter for scanning.");
        if( deviceScanner != null ) {
            deviceScanner.setScanFilter(devicePattern, cidpuList);
        }
    }

    /**
     * Unlike setScanFilter, this sets only the list of allowed CIDPUs and no name prefix.
     */
    public void setScanBeaconFilter(ArrayList<String> cidpuList) {
        LogManager.i(LOG_TAG, "Set a filter for scanning.");
        if( deviceScanner != null ) {
            deviceScanner.setAllowedDevices(cidpuList);
        }
    }

    // region Messaging
    //================================

	/**
	 * Send data to an InBlueConnection.
	 *
	 * @param applicationId the application ID to connect to
	 * @param conn The InBlueConnection, created using connect(), to send data to.
	 * @param data The byte format data to send to the InBlueConnection.
	 * @see InBlueDevice
	 * @see InBlueConnection
	 */
    public void send(ApplicationId applicationId, InBlueConnection conn, byte[] data) {
        // The whole payload is written to the log in hex.
        LogManager.i(LOG_TAG, "Send data: " + Utils.getHexString(data));

        if( vehicleManager != null ) {
            vehicleManager.send(applicationId, conn.getDevice(), conn.getCommunicationType(), data);
        }
    }

    /**
     * Only logs the data; nothing is sent without an application ID.
     *
     * @param conn The InBlueConnection, created using connect().
     * @param data The byte format data.
     * @see #send(ApplicationId, InBlueConnection, byte[])
     */
    public void send(InBlueConnection conn, byte[] data) {
        LogManager.i(LOG_TAG, "Send data: " + Utils.getHexString(data));
    }

    // endregion Messaging

    // region InBlueDevice Scanning and interaction
    //============================

    private void initDeviceScanning(Context context) {
        LogManager.i(LOG_TAG, "initDeviceScanning()");

        deviceScanner = new DeviceScanner();
        deviceScanner.startScan(context);

        // The subscription is made after scanning has started. The scanner's streams deliver found
        // devices and scan errors.
        subscribeToDeviceScanner();
    }

    private void initVehicleManager(Context context, Credential credential) {
        LogManager.i(LOG_TAG, "initVehicleManager()");

        // The router shares this instance's scanner. The four subscriptions below are independent,
        // and each one resubscribes itself on error or completion.
        vehicleManager = new ConnectionRouter(deviceScanner, context, credential);
        subscribeToErrors();
        subscribeToConnectionEvents();
        subscribeToIncomingAppData();
        subscribeToPairingInfo();
    }

    private void subscribeToDeviceScanner() {
        if( deviceScanner != null ) {
            // Scanner errors go to the same errorObserver as router errors, so listeners cannot
            // tell the two sources apart.
            deviceScanner.getDeviceFound().subscribe(deviceObserver);
            deviceScanner.getErrors().subscribe(errorObserver);
        }
    }

    private void subscribeToErrors() {
        if( vehicleManager != null ) {
            LogManager.i(LOG_TAG, "subscribeToErrors()");
            vehicleManager.errors().subscribe(errorObserver);
        }
    }

    private void subscribeToConnectionEvents() {
        if( vehicleManager != null ) {
            LogManager.i(LOG_TAG, "subscribeToConnectionEvents()");
            vehicleManager.events().subscribe(connectionObserver);
        }
    }

    private void subscribeToIncomingAppData() {
        if( vehicleManager != null ) {
            LogManager.i(LOG_TAG, "subscribeToIncomingAppData()");
            vehicleManager.connections().subscribe(appDataObserver);
        }
    }

    private void subscribeToPairingInfo() {
        if( vehicleManager != null ) {
            LogManager.i(LOG_TAG, "subscribeToPairingInfo()");
            vehicleManager.statusUpdates().subscribe(pairingObserver);
        }
    }

    private void relayError(Error error) {
        LogManager.d(LOG_TAG, "fireOnError() error: " + error);

        for (InBlueComLibListener listener : listeners) {
            listener.onError(error);
        }
    }

    private void relayConnectionEvent(InBlueConnection connection) {
        LogManager.d(LOG_TAG, "fireOnConnectionEvent() connection status: " + connection.getConnectionStatus() + " for device: " + connection.getDevice().getMacAddress());

        for (InBlueComLibListener listener : listeners) {
            listener.onConnectionEvent(connection);
        }
    }

    private void relayDataReceived(InBlueConnection connection, ApplicationId applicationId, byte[] data) {
        for (InBlueComLibListener listener : listeners) {
            listener.onDataReceived(connection, applicationId, data);
        }
    }

    private void relayPairingEvent(InBlueConnection connection, String token, PairingEvent pairingEvent) {
        LogManager.i(LOG_TAG,"fireOnPairingEvent() device: " + connection.getDevice() + " device name: " + token + " event: " + pairingEvent);

        for (InBlueComLibListener listener : listeners) {
            listener.onPairingEvent(connection, token, pairingEvent);
        }
    }

    private void relayScanEvent(InBlueDevice device) {
        LogManager.i(LOG_TAG, "fireOnScanEvent() device: " + device);
        // A copy is iterated so a listener can call addListener() from onScanEvent without a
        // ConcurrentModificationException. Listeners added during this pass are not called until
        // the next event.
        ArrayList<InBlueComLibListener> listenersCopy = new ArrayList<>(listeners);
        for (InBlueComLibListener listener : listenersCopy) {
            listener.onScanEvent(device);
        }
    }

    private void relayDeviceStatus(InBlueDevice device) {
        LogManager.i(LOG_TAG, "fireOnDeviceStatusEvent() device: " + device);

        for (InBlueComLibListener listener : listeners) {
            listener.onDeviceStatusEvent(device);
        }
    }

    // endregion InBlueDevice Scanning and interaction

    private InBlueDevice findDeviceByCidpu(String cidpu) {
        if( this.devicesInRange != null && this.devicesInRange.size() > 0 ) {
            for( int i = 0; i < this.devicesInRange.size(); i ++ ) {
                if( this.devicesInRange.get(i).getDevice().getCidpu().equals(cidpu) ) {
                    return this.devicesInRange.get(i).getDevice();
                }
            }
        }

        return null;
    }

    /**
     * Matching uses InBlueDevice.equals(), and the first matching tracker wins. Trackers whose
     * device is null are skipped.
     */
    private DeviceStatusTracker findDeviceInRange(InBlueDevice device) {
        DeviceStatusTracker foundDevice = null;
        for ( int i = 0; i < this.devicesInRange.size(); i++ ) {
            if( this.devicesInRange.get(i).getDevice() != null && this.devicesInRange.get(i).getDevice().equals(device) ) {
                foundDevice = this.devicesInRange.get(i);
                break;
            }
        }

        return foundDevice;
    }

    private DeviceStatusTracker createDeviceInRange(InBlueDevice device) {
        LogManager.i(LOG_TAG, "Creating new DeviceInRange from device: " + device);
        // The tracker is added to the list before its streams are subscribed.
        DeviceStatusTracker deviceInRange = new DeviceStatusTracker(device, this.deviceScanner);
        this.devicesInRange.add(deviceInRange);
        // A tracker's status updates are forwarded to onDeviceStatusEvent. An error on this stream
        // is only logged and there is no resubscription, so that tracker's updates stop reaching
        // listeners.
        deviceInRange.getDeviceUpdates().subscribe(new Observer<InBlueDevice>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(InBlueDevice value) {
                LogManager.d(LOG_TAG, "DeviceInRange onStatusUpdate: " + value.getStatus());
                relayDeviceStatus(value);
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "onInRangeStatusUpdate onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

        deviceInRange.getBusySignal().subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Any emission clears the scan results, whatever its Boolean value, but only while
                // scanning.
                LogManager.d(LOG_TAG, "onRestartScanning onNext()");
                if (isScanning()) {
                    if (deviceScanner != null) {
                        deviceScanner.clearScanResults();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "onRestartScanning onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
        return deviceInRange;
    }
}
