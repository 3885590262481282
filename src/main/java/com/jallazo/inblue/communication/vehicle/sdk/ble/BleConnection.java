/*
 * Manages Bluetooth LE GATT connections to one service that has a write characteristic and a
 * read/notify characteristic, and reports progress on RxJava subjects. connect() either reuses the
 * BluetoothGatt already held in gattSessions for that address or opens a new one on the main
 * looper. gattCallback then drives the state stream: connected, then service discovery, then
 * discovered. A disconnect releases the session, and other failures trigger delayed retries.
 * Callers enable notifications with setNotificationEnabled, send with writeCharacteristics and
 * receive notifications on the data observable. A broadcast receiver registered by initialize()
 * handles PIN pairing and bond changes, and most operations act on the session whose address
 * equals deviceAddress, the last address given to connect.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Formatter;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleConnection {

    public final static String TAG = "InBlueC.BleConnection";

    /**
     * Pairs an open BluetoothGatt with the address it was opened for, and records whether service
     * discovery succeeded on it. When a reconnection goes through the cached gatt and the services
     * are already known, onConnectionStateChange can then skip discovery.
     */
    private class GattSession {
        private BluetoothGatt gatt;
        private String address;
        private boolean servicesDiscovered;

        GattSession(BluetoothGatt gatt, String address) {
            this.gatt = gatt;
            this.address = address;
            this.servicesDiscovered = false;
        }

        BluetoothGatt getGatt() {
            return gatt;
        }

        void setServicesDiscovered(boolean servicesDiscovered) {
            this.servicesDiscovered = servicesDiscovered;
        }

        String getAddress() {
            return address;
        }

        boolean isServicesDiscovered() {
            return servicesDiscovered;
        }
    }

    /**
     * Sessions are added in connect's posted runnable only when connectGatt returns a non-null
     * gatt. They are looked up by address in findGatt and findSession, and removed by closeGatt.
     */
    private ArrayList<GattSession> gattSessions;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and unpairDevice. bondReceiver compares each intent's device against it, so
     * PIN and bond handling applies only to the device most recently targeted.
     */
    private BluetoothDevice bluetoothDevice;
    private BleConnection connectionOwner;

    /**
     * A PublishSubject, so a subscriber sees only states emitted after it subscribes. It is
     * created in initialize() before any early return, so the getter never returns null after
     * construction.
     */
    private PublishSubject<ConnectionState> stateSubject;

    /**
     * Maximum attempts per packet in writeCharacteristicBatch. Once more than half of these (25)
     * have been used, each further attempt is preceded by a 50 ms sleep.
     */
    private static final short WRITE_RETRY_LIMIT = 50;
    /**
     * MAX_CONNECT_RETRIES caps retryConnection. DEFAULT_COUNTER is the value every pairing and
     * retry counter is reset to.
     */
    private static final int MAX_CONNECT_RETRIES = 10, MAX_PAIRING_RETRIES = 6, DEFAULT_COUNTER = 0;
    /**
     * addSession checks the size before adding. With 5 sessions open the next add makes 6, and the
     * add after that finds 6 > 5, closes all of them and leaves only the new one, so at most 6
     * gatts are open at once.
     */
    private static final short MAX_OPEN_GATTS = 5;
    /**
     * Delay before each reconnection attempt scheduled by retryConnection.
     */
    private static final long RETRY_DELAY_MS = 200;

    /**
     * Gates the 50 ms back-off sleep inside writeCharacteristicBatch.
     */
    private static final boolean DEBUG_ENABLED = true;
    /**
     * Maximum back-to-back attempts to write the notification descriptor in
     * setNotificationEnabled.
     */
    private static final int DESCRIPTOR_RETRY_LIMIT = 50;

    /**
     * UUID strings from BleUuids, parsed with UUID.fromString on every lookup of the service or a
     * characteristic.
     */
    public final static String SERVICE_UUID = BleUuids.SERVICE,
        CHARACTERISTIC_UUID = BleUuids.WRITE_CHARACTERISTIC, READ_CHARACTERISTIC_UUID = BleUuids.READ_CHARACTERISTIC;

    /**
     * onConnectionStateChange treats this status as a remote close: it reports GATT_DISCONNECTED
     * and releases the gatt without scheduling a retry.
     */
    private final byte REMOTE_CLOSED_STATUS = 19;

    // GATT operations params
    private final Object gattLock = new Object();

    /**
     * Set to the number of packets in the batch currently being written.
     */
    private int pendingWriteCount= DEFAULT_COUNTER;
    private PublishSubject<BlePacket> dataSubject;
    private Deque<byte[]> receivedData;
    /**
     * getGatt resolves this address to a session, so writes, subscriptions, MTU requests and
     * disconnects all act on this device's gatt. It is null until the first connect, and in that
     * case getGatt returns null and those operations return early.
     */
    private String deviceAddress;

    /**
     * Emits the MTU reported by onMtuChanged.
     */
    private PublishSubject<Integer> mtuSubject;

    // PIN code for connection
    private String pinCode;
    /**
     * pairingRequested makes onBondNone treat BOND_NONE as a failed pairing rather than an
     * unpairing. pinSent becomes true when a PIN pairing request for bluetoothDevice arrives, and
     * it stops the automatic pairing retries.
     */
    private boolean pairingRequested= false, pinSent= false;
    /**
     * pairingErrorCount counts BOND_NONE failures during a requested pairing. connectRetryCount
     * counts GATT-level reconnection attempts and is reset to 0 whenever a connection succeeds.
     */
    private int manualPairingCounter= DEFAULT_COUNTER, pairingErrorCount= DEFAULT_COUNTER, connectRetryCount= DEFAULT_COUNTER;
    /**
     * Until connect or connectWithPin has been called, bondReceiver ignores every broadcast it
     * receives.
     */
    private boolean connectRequested= false;

    /** Context where the class was instantiated */
    private Context context = null;

    /**
     * Main-looper handler that runs disconnectRunnable for postDisconnectDelayed.
     */
    private Handler handler;

    /**
     * context must be non-null, because its main looper is read here and it is used to register
     * the receiver. initialize() returns false without throwing when no adapter is available,
     * leaving the subjects created but the adapter null.
     */
    public BleConnection(final Context context) {
        this.context = context;

        this.receivedData = new ArrayDeque<>();
        gattSessions = new ArrayList<>();
        handler = new Handler(this.context.getMainLooper());

        initialize();
    }

    //region public methods
    public Observable<ConnectionState> getStateObservable() {
        return stateSubject;
    }

    public Observable<BlePacket> getDataObservable() {
        return dataSubject;
    }

    public Observable<Integer> getMtuObservable() {
        return mtuSubject;
    }

    /**
     * Returns null when initialize() could not obtain an adapter.
     */
    public String getAdapterName() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getName();
        }

        return null;
    }

    /**
     * The request is asynchronous. The negotiated value arrives in onMtuChanged, which emits it on
     * mtuSubject together with GATT_MTU_UPDATED. The call does nothing when there is no gatt for
     * deviceAddress.
     */
    public void requestMtu(int mtu) {
        LogManager.i(TAG, "requestMtu: " + mtu);
        if (getGatt() != null) {
            getGatt().requestMtu(mtu);
        }
    }

    /**
     * Calls BluetoothDevice's non-public removeBond method through reflection, and any exception
     * is logged rather than thrown. It also replaces bluetoothDevice, so the resulting BOND_NONE
     * broadcast for this address reaches onBondNone, which reports GATT_UNPAIRED when no pairing
     * was requested.
     */
    public void unpairDevice(String address) {
        if (bluetoothAdapter == null || address == null) {
            LogManager.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return;
        }

        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        if (bluetoothDevice != null) {
            try {
                Method m = bluetoothDevice.getClass().getMethod("removeBond");
                boolean result = (Boolean) m.invoke(bluetoothDevice);
                LogManager.d(TAG, "unpairDevice: " + address + " result: " + result);
            } catch (Exception e) {
                LogManager.e(TAG, "error unpairDevice: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Only requests a disconnection, and the session stays in gattSessions. The later
     * STATE_DISCONNECTED callback emits GATT_DISCONNECTED and closes and removes the gatt.
     */
    public void disconnect() {
        LogManager.i(TAG, "BluetoothLeService.disconnect()");
        if (bluetoothAdapter == null || getGatt() == null) {
            LogManager.w(TAG, "BluetoothAdapter not initialized 1");

            if (bluetoothAdapter == null) {
                LogManager.w(TAG, "mBluetoothAdapter is null");
            }

            if (getGatt() == null) {
                LogManager.w(TAG, "BluetoothGatt is null");
            }
            return;
        }

        getGatt().disconnect();
    }

    /**
     * Because postDisconnectDelayed always posts the same Runnable instance, removeCallbacks
     * cancels every pending delayed disconnect at once.
     */
    public void cancelDisconnect() {
        if (handler != null && disconnectRunnable != null) {
            handler.removeCallbacks(disconnectRunnable);
        }
    }

    /**
     * A single shared instance, so cancelDisconnect can find and remove it from the handler queue.
     */
    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    /**
     * Posts a disconnection on the main handler after {@code delay} milliseconds.
     */
    public void postDisconnectDelayed(int delay) {
        if (handler != null && disconnectRunnable != null) {
            handler.postDelayed(disconnectRunnable, delay);
        }
    }

    public void closeAllConnections() {
        LogManager.i(TAG, "closeAllCurrentConnection");
        // Iterates over a copy because closeGatt removes entries from gattSessions while this loop
        // runs.
        for (GattSession session : new ArrayList<>(gattSessions)) {
            LogManager.i(TAG, "BluetoothLeService.close(): close " + session.getAddress());
            closeGatt(session.getAddress());
        }
    }

    /**
     * The size check happens before the new session is added (see MAX_OPEN_GATTS). The new session
     * is always added, even right after every earlier one was closed.
     */
    public void addSession(GattSession cs) {
        if (gattSessions.size() > MAX_OPEN_GATTS) {
            // close ALL gatts
            closeAllConnections();
        }
        synchronized (gattLock) {
            gattSessions.add(cs);
        }
    }

    /**
     * Enables or disables notifications on the read characteristic for the current gatt. Services
     * must already be discovered (GATT_DISCOVERED); otherwise getService returns null and the
     * method logs and returns. Success is reported later by onDescriptorWrite as
     * GATT_CHARACTERISTIC_SUBSCRIBED.
     */
    public void setNotificationEnabled(final boolean state) {
        LogManager.d(TAG, "subscribeToReadCharacteristic()");

        if (bluetoothAdapter == null || getGatt() == null) {
            LogManager.w(TAG, "BluetoothAdapter not initialized 2");
            return;
        }

        BluetoothGattService gattService = getGatt().getService(UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            LogManager.e(TAG, "Service not found");
            return;
        }

        BluetoothGattCharacteristic readCharacteristic = gattService.getCharacteristic(
                UUID.fromString(READ_CHARACTERISTIC_UUID));
        if (readCharacteristic == null) {
            LogManager.e(TAG, "characteristic not found");
            return;
        }

        // This only turns local delivery of onCharacteristicChanged on or off. The descriptor
        // write below is what tells the peripheral to start or stop sending.
        getGatt().setCharacteristicNotification(readCharacteristic, state);

        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(
                UUID.fromString(BleUuids.NOTIFICATION_DESCRIPTOR));
        if (descriptor == null) {
            LogManager.e(TAG, "descriptor not found");
            return;
        }

        descriptor.setValue(state ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        // write descriptor with retries
        boolean result;
        // writeDescriptor returns false when the operation cannot be started, and this loop
        // retries immediately with no delay. After 50 failed attempts the connection is dropped
        // through disconnect().
        short counter = 0;

        do {
            counter++;
            result = getGatt().writeDescriptor(descriptor);

            if (!result) {
                LogManager.w(TAG, "Error writing descriptor");
            }
        } while (!result && counter < DESCRIPTOR_RETRY_LIMIT);

        if (!result) {
            LogManager.e(TAG, "Error subscribing to read characteristic");
            disconnect();
        }
    }

    /**
     * Writes each byte array to the write characteristic, retrying failed writes.
     *
     * @param byteArrays    Byte arrays to send.
     */
    public void writeCharacteristics(byte[][] byteArrays) {
        // Runs synchronously on the calling thread. The back-off in writeCharacteristicBatch can
        // block that thread for up to 24 × 50 ms = 1.2 s per packet.
        writeCharacteristicBatch(byteArrays);
    }

    /**
     * Returns true once a connection attempt has been started, not when the link is up; progress
     * arrives on stateSubject. connectRequested is set even when the method returns false for a
     * missing adapter or address.
     */
    public boolean connect(final String address) {
        LogManager.i(TAG, "connectToDevice");
        connectRequested= true;

        if (bluetoothAdapter == null || address == null) {
            LogManager.w(TAG, "BluetoothAdapter not initialized or unspecified address.");

            return false;
        }

        // Reuse path. If the cached gatt cannot reconnect, it is closed and removed, and execution
        // falls through to open a fresh gatt.
        final BluetoothGatt cachedGatt = findGatt(address);
        if (cachedGatt != null) {
            LogManager.d(TAG, "Trying to use an existing BluetoothGatt for connection.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogManager.d(TAG, "Android version >= 5.0 --> request HIGH priority (connection interval 7,5ms)");
                cachedGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }

            deviceAddress = address;

            if (cachedGatt.connect()) {
                stateSubject.onNext(ConnectionState.GATT_CONNECTING);
                LogManager.d(TAG, "Reconnection successful.");

                return true;
            }

            LogManager.e(TAG, "Reconnection error.");
            closeGatt(address);
        }

        // connectGatt runs in a runnable posted to the main looper, so the new session appears
        // only after that runnable executes. Until then getGatt returns null for this address.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        Handler mainHandler = new Handler(context.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (gattLock) {
                    BluetoothGatt tempGatt;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // autoConnect is false, so this is a direct connection attempt rather than
                        // a background wait for the device. This API level also requests the LE
                        // transport explicitly.
                        tempGatt = bluetoothDevice.connectGatt(context, false,
                                gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        tempGatt = bluetoothDevice.connectGatt(context, false,
                                gattCallback);
                    }

                    LogManager.i(TAG, "Connect Gatt is done ");

                    // No session is recorded for a null gatt, so no callbacks will be matched for
                    // this attempt.
                    if (tempGatt == null) {
                        LogManager.e(TAG, "Null BluetoothGatt client!");
                        stateSubject.onNext(ConnectionState.GATT_FAILED);

                        return;
                    }

                    // The session must exist before callbacks arrive, because gattCallback ignores
                    // events for any gatt whose address has no session.
                    addSession(new GattSession(tempGatt, address));
                    stateSubject.onNext(ConnectionState.GATT_CONNECTING);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        LogManager.d(TAG,
                                "Android version >= 5.0 --> request HIGH priority (connection interval 7,5ms)");
                        tempGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
            }
        });

        // Set after posting, which is still before the posted runnable adds the session.
        // Operations issued in that window find no gatt.
        deviceAddress = address;

        return true;
    }

    /**
     * Resets the pairing bookkeeping before connecting, then keeps pin for bondReceiver to supply
     * when the device sends a PIN pairing request. Plain connect does not clear pinCode, so a
     * later pairing request still uses this PIN.
     */
    public boolean connectWithPin(String address, String pin) {
        connectRequested= true;
        pinCode = pin;

        pinSent = false;
        manualPairingCounter = DEFAULT_COUNTER;
        pairingErrorCount = DEFAULT_COUNTER;

        pairingRequested = true;

        return connect(address);
    }
    //endregion

    //region private methods

    private boolean initialize() {
        // Created before the fallible steps, so the observables exist even when initialize()
        // returns false.
        stateSubject = PublishSubject.create();
        dataSubject = PublishSubject.create();
        mtuSubject = PublishSubject.create();

        if (bluetoothManager == null) {
            bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                LogManager.e(TAG, "Unable to initialize BluetoothManager.");

                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            LogManager.e(TAG, "Unable to obtain a BluetoothAdapter.");

            return false;
        }

        LogManager.i(TAG, "PAIRING register");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered only when an adapter exists. Without one, pairing requests and bond or ACL
        // events are never handled.
        context.registerReceiver(bondReceiver, filter);

        return true;
    }

    /**
     * The result arrives in onCharacteristicRead, which only logs the value, or disconnects when
     * the characteristic or its value is null.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || getGatt() == null) {
            LogManager.w(TAG, "BluetoothAdapter not initialized 2");
            return;
        }

        getGatt().readCharacteristic(characteristic);
    }

    /**
     * Uses reflection to write paramInt into the gatt's non-public mClientIf field, then requests
     * a disconnect. Every path returns false.
     */
    private boolean setClientInterface(int paramInt, String address) {
        BluetoothGatt localBluetoothGatt = findGatt(address);
        if (localBluetoothGatt != null) {
            try {
                Field localField = localBluetoothGatt.getClass().getDeclaredField("mClientIf");
                localField.setAccessible(true);
                localField.set(localBluetoothGatt, paramInt);
                localBluetoothGatt.disconnect();
                return false;
            } catch (Exception e) {
                LogManager.e(TAG, "An exception occurred while refreshing device: " + e);
            }
        } else {
            LogManager.e(TAG, "An exception occurred while refreshing device: localBluetoothGatt is null");
        }
        return false;
    }

    /**
     * Writes the packets in order, and each packet is retried until writeCharacteristic2 returns
     * true or 50 attempts are used. If a packet fails, disconnect() is called, but the loop still
     * goes on to the remaining packets. A null array throws a NullPointerException.
     */
    private void writeCharacteristicBatch(byte[][] byteArrays) {
        pendingWriteCount = byteArrays.length;
        for (int i = 0; i < byteArrays.length; ++i) {
            short counter= 0;
            boolean result;

            do {
                // The check runs before the counter is incremented, so it sees the values 0 to 49.
                // Sleeps happen when the counter is 26 to 49, which is at most 24 sleeps of 50 ms
                // each per packet.
                if ((counter > (WRITE_RETRY_LIMIT / 2)) && DEBUG_ENABLED) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LogManager.e(TAG, "error writeCharacteristicBatch: " + e.getMessage(), e);
                    }
                }

                counter++;
                result = writeCharacteristic2(byteArrays[i]);
            } while (!result && counter < WRITE_RETRY_LIMIT);

            if (!result) {
                LogManager.e(TAG, "Error writing data");
                disconnect();
            }
        }
    }

    /**
     * Looks up the service and characteristic on every call and returns false when the gatt,
     * service, characteristic or data is missing, so the batch loop retries. A true result means
     * only that the write was started; completion is logged in onCharacteristicWrite.
     */
    private boolean writeCharacteristic2(byte[] data) {
        if (bluetoothAdapter == null || getGatt() == null) {
            LogManager.w(TAG, "writeCharacteristic(): BluetoothAdapter not initialized");

            return false;
        }

        BluetoothGattService gattService =
                getGatt().getService(UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            LogManager.e(TAG, "writeCharacteristic(): Service not found");

            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic =
                gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
        if (gattCharacteristic == null) {
            LogManager.e(TAG, "writeCharacteristic(): characteristic not found");

            return false;
        }

        if (data == null) {
            LogManager.e(TAG, "writeCharacteristic(): Null value");

            return false;
        }

        LogManager.d(TAG, "writeCharacteristic(" + CHARACTERISTIC_UUID + "): " +
                toHex(data));
        gattCharacteristic.setValue(data);

        return getGatt().writeCharacteristic(gattCharacteristic);
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a space, with negative bytes taken
     * as unsigned; for example {0x0A, (byte) 0xFF} becomes "0A FF ". The StringBuilder capacity is
     * only an initial size. A null array throws a NullPointerException.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02X ", b);
        }
        return sb.toString();
    }

    /**
     * Alias of toHex with identical output.
     */
    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * Under gattLock, closes the gatt of each session matching address and removes that session.
     * If a matching session holds a null gatt, the method returns at that point.
     */
    private void closeGatt(String address) {

        synchronized (gattLock) {
            if (gattSessions.size() > 0) {
                for (int i = 0; i < gattSessions.size(); i++) {
                    if (gattSessions.get(i).getAddress().equals(address)) {
                        BluetoothGatt localBluetoothGatt = gattSessions.get(i).getGatt();

                        if (localBluetoothGatt == null) {
                            return;
                        }

                        localBluetoothGatt.close();
                        gattSessions.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Used by gattCallback whenever a connection ends or fails, so the next connect opens a fresh
     * gatt instead of reusing this one.
     */
    private void releaseGatt(String address) {
        closeGatt(address);
    }

    /**
     * Linear search that returns the first session whose address equals the argument. A null
     * address never matches, so the result is null.
     */
    private BluetoothGatt findGatt(String address) {
        if (gattSessions.size() > 0) {
            for (int i = 0; i < gattSessions.size(); i++) {
                if (gattSessions.get(i).getAddress().equals(address)) {
                    return gattSessions.get(i).getGatt();
                }
            }
        }

        return null;
    }

    /**
     * Same search as findGatt but holding gattLock, and it returns the session itself so callers
     * can read or set its discovery flag.
     */
    private GattSession findSession(String address) {
        synchronized (gattLock) {
            if (gattSessions.size() > 0) {
                for (int i = 0; i < gattSessions.size(); i++) {
                    if (gattSessions.get(i).getAddress().equals(address)) {
                        return gattSessions.get(i);
                    }
                }
            }

            return null;
        }
    }

    /**
     * Invokes BluetoothGatt's non-public refresh method through reflection on the gatt for
     * address. When there is no such gatt, the resulting exception is caught and the method
     * returns false.
     */
    private boolean refreshGattCache(String address) {
        try {
            BluetoothGatt localBluetoothGatt = findGatt(address);
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");

            if (localMethod != null) {
                boolean bool =
                        ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();

                if (bool) {
                    LogManager.d(TAG, "Bluetooth refresh cache");
                }

                return bool;
            }
        } catch (Exception localException) {
            LogManager.e(TAG, "An exception occurred while refreshing device");
        }

        return false;
    }

    /**
     * Resolves deviceAddress to its gatt under gattLock. Every operation on the current device
     * goes through this lookup.
     */
    private BluetoothGatt getGatt() {
        synchronized(gattLock) {
            return findGatt(deviceAddress);
        }
    }

    //endregion

    //region Android receivers

    private final BroadcastReceiver bondReceiver= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action in the filter, including ACL events for unrelated devices, is ignored
            // until a connection has been requested.
            if (! connectRequested) { return; }

            String action= intent.getAction();
            // Read without a null check; the address is used for the log and for the ACL session
            // lookups below.
            BluetoothDevice bondingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            LogManager.i(TAG, "mBroadcast Receiver: " + action + " from " + bondingDevice.getAddress());

            BluetoothDevice device =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // PIN and bond handling apply only to the device last targeted by connect or
            // unpairDevice.
            if (device.equals(bluetoothDevice)) {
                // Only the PIN pairing variant is answered here; other variants are left to other
                // receivers.
                if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)
                        && intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                                                    BluetoothDevice.ERROR)
                        == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    // Set even when pinCode is null. This makes the pairing error handlers skip
                    // the automatic retry on a later BOND_NONE.
                    pinSent = true;

                    if (pinCode != null) {
                        LogManager.d(TAG, "setPin");
                        bluetoothDevice.setPin(convertPinToBytes(pinCode));
                        // Stops this ordered broadcast from reaching lower-priority receivers once
                        // the PIN has been supplied.
                        abortBroadcast();
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                                BluetoothDevice.ERROR)) {
                        case BluetoothDevice.BOND_NONE:
                            LogManager.i(TAG, "Bonding State: NONE");
                            onBondNone();

                            break;
                        case BluetoothDevice.BOND_BONDING:
                            LogManager.i(TAG, "Bond State: BONDING");

                            break;
                        case BluetoothDevice.BOND_BONDED:
                            LogManager.i(TAG, "Bonding State: BONDED");

                            // Pairing succeeded, so the retry bookkeeping is cleared for any
                            // future pairing.
                            stateSubject.onNext(ConnectionState.GATT_PAIRED_SUCCESS);

                            pairingRequested = false;
                            manualPairingCounter = DEFAULT_COUNTER;
                            pairingErrorCount = DEFAULT_COUNTER;
                            break;
                    }
                }
            }

            // ACL events are checked for every device. A disconnect emits GATT_DISCONNECTED only
            // when no session exists for that address; sessions that do exist report their
            // disconnection through onConnectionStateChange.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                if (findSession(bondingDevice.getAddress()) == null) {
                    LogManager.w(TAG, "Unexpected connection");
                }
            } else if (action.equals((BluetoothDevice.ACTION_ACL_DISCONNECTED))) {
                LogManager.w(TAG, "Unexpected disconnection");
                if (findSession(bondingDevice.getAddress()) == null) {
                    stateSubject.onNext(ConnectionState.GATT_DISCONNECTED);
                }
            }
        }
    };

    // Reports an unpairing unless a pairing was requested, in which case the pairing error is handled.
    private void onBondNone() {
        LogManager.d(TAG, "handleBondNone()");

        if (!pairingRequested) {
            stateSubject.onNext(ConnectionState.GATT_UNPAIRED);

            pairingRequested = false;
            manualPairingCounter = DEFAULT_COUNTER;
            pairingErrorCount = DEFAULT_COUNTER;
        } else {
            handlePairingError();
        }
    }

    /**
     * Chooses the handler by whether a PIN was supplied to connectWithPin.
     */
    private void handlePairingError() {
        LogManager.d(TAG, "handlePairingError()");

        if (pinCode != null) {
            // pairing automatic ?
            handlePairingAutoError();
        } else {
            // manual pairing:
            handleManualPairingError();
        }
    }

    // pairing automatique : PINCODE != null
    private void handlePairingAutoError() {
        LogManager.d(TAG, "handlePairingAutoError()");

        // Incremented before the check, so counts 1 to 5 each trigger a reconnection and the sixth
        // BOND_NONE gives up. If the PIN was already sent, the first failure gives up at once.
        pairingErrorCount++;
        if (!pinSent && pairingErrorCount < 6) {
            // retry pairing process
            LogManager.d(TAG, "PinCode not sent : retry auto pairing process counter = " + pairingErrorCount);
            // connect reuses the cached gatt for deviceAddress if its session is still open.
            connect(deviceAddress);
        } else {
            giveUpPairing();
        }
    }

    // pairing manuel : PINCODE == null
    private void handleManualPairingError() {
        LogManager.d(TAG, "handleManualPairingError()");

        // Same limit as the automatic path: up to 5 reconnections while no PIN request has been
        // seen.
        pairingErrorCount++;
        // Error occurs during manual pairing before PinCode sent.
        if (!pinSent && pairingErrorCount < 6) {
            // retry pairing process
            LogManager.d(TAG, "PinCode not sent : retry manual pairing process counter = " + pairingErrorCount);
            connect(deviceAddress);
        }
        // Pin Code has been sent but user has rejected manual password.
        else {
            if (pinSent && manualPairingCounter < 0) {
                manualPairingCounter++;
                // retry pairing process but displays manual password.
                LogManager.d(TAG, "PinCode has been sent : retry manual pairing process counter = " + manualPairingCounter);
                pinSent = false;
                pairingErrorCount = DEFAULT_COUNTER;
                Observable.timer(3, TimeUnit.SECONDS).
                        subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.d(TAG, "timeoutObserver onSubscribe");
                            }

                            @Override
                            public void onNext(Long aLong) {
                                LogManager.i(TAG, "Executing the connection...");
                                connect(deviceAddress);
                            }

                            @Override
                            public void onError(Throwable e) {}

                            @Override
                            public void onComplete() {}
                        });
            } else {
                giveUpPairing();
            }
        }
    }

    /**
     * Emits GATT_PAIRED_FAILED and clears the counters. pinSent and pinCode keep their values
     * until the next connectWithPin.
     */
    private void giveUpPairing() {
        LogManager.d(TAG, "Giving up pairing...");

        stateSubject.onNext(ConnectionState.GATT_PAIRED_FAILED);

        pairingRequested = false;
        manualPairingCounter = DEFAULT_COUNTER;
        pairingErrorCount = DEFAULT_COUNTER;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            LogManager.d(TAG, "onConnectionStateChange, Status =" + status + " , NewState = " + newState);

            // Sessions are keyed by device address, so events from a gatt whose session was
            // already released are dropped here.
            GattSession localSession = findSession(gatt.getDevice().getAddress());

            if (localSession == null) {
                return;
            }

            if (status == 0) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = "BTLE CONNECTED : " + Integer.toString(status);
                    LogManager.i(TAG, intentAction);
                    stateSubject.onNext(ConnectionState.GATT_CONNECTED);
                    // Cleared on success, so each new run of failures gets the full 10 retries.
                    connectRetryCount = DEFAULT_COUNTER;

                    try {
                        // A reconnection through a gatt that already discovered its services emits
                        // GATT_DISCOVERED immediately. Discovery is started on getGatt(), the gatt
                        // for deviceAddress, rather than on the callback's gatt argument.
                        if (!localSession.isServicesDiscovered()) {
                            LogManager.i(TAG, "Attempting to start service discovery:" + getGatt().discoverServices());
                        } else {
                            LogManager.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED already done before");
                            stateSubject.onNext(ConnectionState.GATT_DISCOVERED);
                        }
                    } catch (Exception e) {
                        LogManager.w(TAG, "An exception occurred while trying to start the services discovery");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    intentAction = "BTLE DISCONNECTED : " + Integer.toString(status);
                    LogManager.i(TAG, intentAction);
                    stateSubject.onNext(ConnectionState.GATT_DISCONNECTED);
                    // Releasing the session also discards its discovery flag, so the next
                    // connection runs discovery again.
                    releaseGatt(localSession.getAddress());
                } else {
                    intentAction = "onConnectionStateChange : = " + Integer.toString(status);
                    LogManager.w(TAG, intentAction);
                }
            } else if (status == REMOTE_CLOSED_STATUS) {
                intentAction = "Remote device has closed connection";
                LogManager.i(TAG, intentAction);

                stateSubject.onNext(ConnectionState.GATT_DISCONNECTED);

                releaseGatt(localSession.getAddress());
            } else {
                LogManager.e(TAG, "GATT connection/disconnection failed, newState = " + newState
                                + " ,status = " + status);
                // Any other status is treated as a failed attempt: the gatt is released first, so
                // the retried connect opens a new one.
                releaseGatt(localSession.getAddress());
                // Retry the connection
                retryConnection();
            }
        }

        // connectRetryCount values 0 to 9 schedule retries 1 to 10, and the 11th consecutive
        // failure emits GATT_FAILED instead. The timer's result is observed on the Android main
        // thread, so connect runs there.
        private void retryConnection() {
            LogManager.i(TAG,"Retry BleGatt Connection handled");
            if (connectRetryCount < MAX_CONNECT_RETRIES) {
                connectRetryCount++;
                LogManager.i(TAG, "Retry BleGatt Connection for the :" + connectRetryCount + " time");
                Observable.timer(RETRY_DELAY_MS, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.i(TAG,"Retry Ble Gatt Connection : onSubscribe");
                            }

                            @Override
                            public void onNext(Long aLong) {
                                LogManager.i(TAG,"Retry Ble Gatt Connection : onNext");
                                connect(deviceAddress);
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogManager.e(TAG, "Retry Ble Gatt Connection exception :" + e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                                LogManager.i(TAG,"Retry Ble Gatt Connection: on complete");
                            }
                        });

            } else {
                stateSubject.onNext(ConnectionState.GATT_FAILED);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String intentAction;
            GattSession localSession = findSession(gatt.getDevice().getAddress());

            if (localSession == null) {
                return;
            }

            // On success the session is marked discovered for later reconnections. On failure the
            // gatt for deviceAddress is asked to disconnect, which then releases it through
            // onConnectionStateChange.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                localSession.setServicesDiscovered(true);
                intentAction = "ACTION_GATT_SERVICES_DISCOVERED";
                LogManager.i(TAG, intentAction);
                stateSubject.onNext(ConnectionState.GATT_DISCOVERED);
            } else {
                LogManager.w(TAG, "BLE Discovery FAILED");
                stateSubject.onNext(ConnectionState.GATT_DISCOVERY_FAILED);

                getGatt().disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // A read with no characteristic or no value ends the connection; a successful read is
            // only logged and is not emitted on dataSubject.
            if (characteristic == null) {
                LogManager.e(TAG, "onCharacteristicRead(): null characteristic, status: " + status);

                disconnect();
            } else if (characteristic.getValue() == null) {
                LogManager.e(TAG, "onCharacteristicRead(): null value, status: " + status);

                disconnect();
            } else {
                LogManager.i(TAG, "onCharacteristicRead(): " +
                        Utils.getHexString(characteristic.getValue()) + ", status=" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // Only logged; the status is not checked and no outcome is reported on any subject.
            LogManager.i(TAG, "onCharacteristicWrite(): status=" + status + " " +
                            toHexString(characteristic.getValue()));
        }

        // Each notification is both emitted on dataSubject and kept as the only entry of receivedData.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            LogManager.i(TAG, "onCharacteristicChanged(): " +
                                Utils.getHexString(characteristic.getValue()));

            // Emitted to subscribers before receivedData is replaced, so each notification
            // produces one BlePacket.
            dataSubject.onNext(new BlePacket(characteristic.getValue()));
            receivedData.clear();
            receivedData.add(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            LogManager.i(TAG, "onDescriptorWrite(): " + status);

            // Any successful descriptor write emits GATT_CHARACTERISTIC_SUBSCRIBED, including the
            // one from setNotificationEnabled(false). Failed writes emit nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                stateSubject.onNext(ConnectionState.GATT_CHARACTERISTIC_SUBSCRIBED);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogManager.i(TAG, "onReliableWriteCompleted(): " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogManager.i(TAG, "onMtuChanged(): " + mtu + ", status: " + status);

            // Both values are emitted whatever the status is.
            mtuSubject.onNext(mtu);
            stateSubject.onNext(ConnectionState.GATT_MTU_UPDATED);
        }
    };


    //endregion

    //region PIN Code for pairing

    private byte[] convertPinToBytes(String pin) {
        // Calls the static BluetoothDevice.convertPinToBytes through reflection, so the receiver
        // passed to invoke is ignored. If reflection fails, the empty array is returned and passed
        // to setPin.
        byte[] pinBytes = new byte[0];
        try {
            Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
            pinBytes = (byte[]) m.invoke(BluetoothDevice.class, pin);
        } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException ex) {
            LogManager.e(TAG, ex.getMessage(), ex);
        }
        LogManager.d(TAG, "getPinCode() result length: " + pinBytes.length);
        return pinBytes;
    }
    //endregion

    //region pairing / subscription

    private void readStatusCharacteristic() {
        if (bluetoothAdapter == null && getGatt() == null) {
            return;
        }

        BluetoothGattService gattService = getGatt().getService(UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            LogManager.e(TAG, "Service not found");
            return;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService
                .getCharacteristic(UUID.fromString(READ_CHARACTERISTIC_UUID));
        if (gattCharacteristic == null) {
            LogManager.e(TAG, "characteristic not found");
            return;
        }

        this.readCharacteristic(gattCharacteristic);
    }
    //endregion
}
