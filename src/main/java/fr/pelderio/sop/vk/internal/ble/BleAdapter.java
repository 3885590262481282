/*
 * Manages one Android Bluetooth LE GATT connection together with its pairing and bonding, and
 * reports every outcome to the registered listeners. Callers issue requests that become Op objects
 * on mQueue, and only one asynchronous GATT operation runs at a time. enqueue starts an Op at once
 * when the queue is empty, and each GATT completion callback, plus the bond receiver, calls
 * runDequeue to drop the finished head and start the next. mQueue also serves as the lock around
 * mBluetoothGatt replacement. A process-wide HealthMonitoring counts failed disconnections and,
 * past a threshold, removes the bond of the current device.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleAdapter {
    public static final String  TAG                               = "BleAdapter";
    public static final int     CONNECTION_STATE_DISCONNECTED     = 0;
    public static final int     CONNECTION_STATE_CONNECTING       = 1;
    public static final int     CONNECTION_STATE_CONNECTED        = 2;
    public static final int     BOND_STATE_NONE                   = 0;
    public static final int     BOND_STATE_BONDING                = 1;
    public static final int     BOND_STATE_BONDED                 = 2;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902), which must
     * be written to turn notifications on or off at the peer.
     */
    public static final String  CLIENT_CHARACTERISTIC_CONFIG      = "00002902-0000-1000-8000-00805f9b34fb";

    public final Context                        mContext;
    public final BluetoothAdapter               mAdapter;
    public       BluetoothGatt                  mBluetoothGatt;
    public       BluetoothDevice                mBluetoothDevice;
    /**
     * Set when a disconnection arrives with a non-success status, and makes reconnect return false
     * until the next connect call clears it.
     */
    public       boolean                        mDoNotReconnect                 = false;
    /**
     * Guards against calling BluetoothGatt.disconnect twice on the same handle; connect resets it
     * whenever a connection attempt starts.
     */
    public       boolean                        mGattDisconnectedCalled         = false;
    /**
     * Holds one of the CONNECTION_STATE_* values; it is set to connecting by connect and updated
     * by onConnectionStateChange.
     */
    public       int                            mConnectionState                = CONNECTION_STATE_DISCONNECTED;
    /**
     * Holds this class's own 0..2 BOND_STATE_* values, not the platform's bond constants, and
     * listeners receive these values.
     */
    public       int                            mBondState                      = BOND_STATE_NONE;
    public       String                         mPin                            = null;
    /**
     * True only while an OpRequestBond has started createBond and is holding the queue; the bond
     * receiver clears it and resumes the queue.
     */
    public       boolean                        mIsManuallyTriggerBonding       = false;
    public       boolean                        mIsPinDisplayed                 = false;
    /**
     * Set by callers through setHealthyFlag; while true, failed disconnections are not counted by
     * HealthMonitoring.
     */
    public       boolean                        mIsHealthy                      = false;
    /**
     * Copy-on-write so that listeners may register or unregister from inside a callback while the
     * list is being iterated.
     */
    public final CopyOnWriteArrayList<Listener> mListeners                      = new CopyOnWriteArrayList<>();
    /**
     * The head is the operation in flight and any later entries wait behind it; the queue is also
     * the monitor for all GATT handle changes.
     */
    public final Queue<Op>                      mQueue                          = new ArrayDeque<>(10);
    /**
     * Static, so failure counts are shared by every BleAdapter in the process.
     */
    public static final HealthMonitoring HEALTH_MONITORING = new HealthMonitoring();


    /**
     * Keeps the application context so the receiver registration outlives any Activity, and fails
     * fast when the device has no Bluetooth adapter.
     */
    public BleAdapter(Context context) {
        mContext = context.getApplicationContext();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            throw new RuntimeException("Adapter not found");
        }
        mContext.registerReceiver(mBondReceiver, getBondReceiverFilter());
    }

    public void registerListener(Listener l) {
        Log.i(TAG, "Register listener. Already registerd:" + mListeners.size());
        mListeners.add(l);
    }

    public void unregisterListener(Listener l) {
        mListeners.remove(l);
    }


    public static HealthMonitoring getHealthMonitoring() {
        return HEALTH_MONITORING;
    }

    /**
     * Handles pairing requests and bond changes for every device system-wide; it acts only on
     * those that match mBluetoothDevice or the current bonding state.
     */
    public final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "mBondReceiver: " + intent.getAction());
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                // Pairing requests are only answered while this adapter has seen a BOND_BONDING
                // transition for its device.
                if (mBondState == BOND_STATE_BONDING) {
                    boolean shouldDelayPair = false;
                    int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                    if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        if (mPin != null && mBluetoothDevice != null) {
                            // setPin is skipped on Huawei devices from Android P onward; see
                            // isSetPinSupported.
                            final boolean performPairingAutomatically = isSetPinSupported();
                            if (performPairingAutomatically) {
                                boolean bondConfirmed = mBluetoothDevice.setPin(mPin.getBytes());
                                if (bondConfirmed) {
                                    // Aborting this ordered broadcast stops lower-priority
                                    // receivers, such as the system pairing dialog, from also
                                    // handling the request once the PIN was supplied.
                                    abortBroadcast();
                                } else {
                                    shouldDelayPair = true;
                                    reportErrorLog("setPin", "Fail to set pin code.");
                                }
                            } else {
                                shouldDelayPair = true;
                                reportErrorLog("setPin", "Skip setPin as it not supported");
                            }

                            // Let the user enter the PIN manually
                            if (shouldDelayPair) {
                                // When automatic entry fails or is unsupported, the PIN is shown
                                // so the user can type it into the system dialog; the flag lets a
                                // later bond change remove the display.
                                mIsPinDisplayed = true;
                                DisplayBlePin.display(context, mPin);
                            }
                        }
                    } else if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        // Passkey confirmation is only logged; the request is not answered here.
                        int passkey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                        Log.i(TAG, "KEY: " + passkey);
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, "new state=" + state + " Bd address:" + device.getAddress());
                if(mBluetoothDevice != null) {
                    Log.i(TAG, "my bd addess:" + mBluetoothDevice.getAddress());
                }
                // Bond broadcasts for other devices are ignored, as are all bond broadcasts when
                // no device is set.
                if (mBluetoothDevice != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
                    if (state == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG, "Device bonded");
                        mBondState = BOND_STATE_BONDED;
                        // Both success and failure (BOND_NONE) end a bonding started by
                        // OpRequestBond, so the queue it blocked is resumed in either case.
                        if (mIsManuallyTriggerBonding) {
                            mIsManuallyTriggerBonding = false;
                            runDequeue();
                        }
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        Log.i(TAG, "Device not bonded");
                        mBondState = BOND_STATE_NONE;
                        if (mIsManuallyTriggerBonding) {
                            mIsManuallyTriggerBonding = false;
                            runDequeue();
                        }
                    } else if (state == BluetoothDevice.BOND_BONDING) {
                        Log.i(TAG, "Device is bonding");
                        mBondState = BOND_STATE_BONDING;
                    }
                    // Any bond transition for this device ends the PIN entry stage, so the
                    // displayed PIN is removed.
                    if (mIsPinDisplayed) {
                        mIsPinDisplayed = false;
                        DisplayBlePin.remove(context);
                    }
                    for (Listener l : mListeners) {
                        l.onBondStateChange(mBondState);
                    }
                }
            }
        }
    };

    /**
     * Runs on a Binder thread; every callback that completes a queued Op calls runDequeue so the
     * next Op can start.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                mConnectionState = CONNECTION_STATE_CONNECTED;
                for (Listener l : mListeners) {
                    l.onConnected();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // Locked so that enqueue and dequeue cannot use the handle while it is being
                // closed or nulled.
                synchronized (mQueue) {
                    // A disconnection initiated by the peer or the stack still gets a local
                    // disconnect call, once per handle.
                    if(!mGattDisconnectedCalled){
                        mBluetoothGatt.disconnect();
                        mGattDisconnectedCalled = true;
                    }
                    mConnectionState = CONNECTION_STATE_DISCONNECTED;
                    // Pending operations are dropped because they cannot complete on a link that
                    // is down.
                    mQueue.clear();
                    // A non-success status closes the handle and blocks reconnect; a clean
                    // disconnection keeps the handle so connect can reuse it with auto set.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        reportErrorLog("onConnectionStateChange", "status=" + status);
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mDoNotReconnect = true;
                        if(!mIsHealthy){
                            getHealthMonitoring().onConnectionFailure();
                        }
                        // Example: three failures within 60 seconds make isNotHealthy true, so on
                        // this failure the stored bond of the device is removed to force fresh
                        // pairing.
                        if(getHealthMonitoring().isNotHealthy() && mBluetoothDevice != null && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                            reportErrorLog("connect","Ble is not healthy remove bond for "+mBluetoothDevice.getAddress());
                            removeBond(mBluetoothDevice.getAddress());
                        }
                    }
                }
                for (Listener l : mListeners) {
                    l.onDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "Service discovered");
            for (Listener l : mListeners) {
                l.onServicesDiscovered(status);
            }
            // Completes an OpDiscoverServices and starts the next queued operation.
            runDequeue();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorLog("onCharacteristicRead", "Fail! uuid=" + characteristic.getUuid() + " status=" + status);
            } else {
                Log.i(TAG, "Characteristic read!");
            }
            for (Listener l : mListeners) {
                l.onCharacteristicRead(characteristic, status);
            }
            runDequeue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorLog("onCharacteristicWrite", "Fail! uuid=" + characteristic.getUuid() + " status=" + status);
            } else {
                Log.i(TAG, "Characteristic written!");
            }
            for (Listener l : mListeners) {
                l.onCharacteristicWrite(characteristic, status);
            }
            runDequeue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are unsolicited and finish no queued Op, so this callback does not
            // call runDequeue.
            Log.i(TAG, "Characteristic changed: uuid=" + characteristic.getUuid());
            for (Listener l : mListeners) {
                l.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportErrorLog("onDescriptorWrite", "Fail! uuid=" + descriptor.getUuid() + " status=" + status);
            } else {
                Log.i(TAG, "Descriptor written!");
            }
            // Completes the OpWriteDesc queued by enableCharacteristicNotification; listeners are
            // not told about descriptor writes.
            runDequeue();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.i(TAG, "ReliableWriteCompleted");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (Listener l : mListeners) {
                l.onMtuChanged(mtu, status);
            }
            runDequeue();
        }

    };

    /**
     * Unregisters the receiver, so it should be called once per instance; the platform throws when
     * a receiver is unregistered twice.
     */
    public void close() {
        mContext.unregisterReceiver(mBondReceiver);
        synchronized (mQueue) {
            if (mBluetoothGatt != null) {
                if(!mGattDisconnectedCalled){
                    mBluetoothGatt.disconnect();
                    mGattDisconnectedCalled = true;
                }
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
    }

    public void requestConnectionPriority(int priority) {
        enqueue(new OpRequestConnPriority(priority));
    }

    public void requestMtu(int mtu) {
        enqueue(new OpRequestMtu(mtu));
    }

    /**
     * When auto is true and the same device still has a handle, it reconnects that handle;
     * otherwise it closes any old handle and opens a new one with autoConnect off. auto is not
     * passed to connectGatt, and the method always returns true.
     */
    public boolean connect(BluetoothDevice device, boolean auto) {
        mDoNotReconnect = false;
        mIsHealthy = false;
        if (auto && mBluetoothGatt != null && mBluetoothDevice != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
            Log.i(TAG, "Re-use existing Gatt handle");
            mConnectionState = CONNECTION_STATE_CONNECTING;
            mGattDisconnectedCalled = false;
            mBluetoothGatt.connect();
        } else {
            Log.i(TAG, "Trying to create a new connection.");
            // The old handle is closed and the queue cleared under the lock, so no queued Op runs
            // against the closed handle.
            synchronized (mQueue) {
                if (mBluetoothGatt != null) {
                    if(!mGattDisconnectedCalled){
                        mBluetoothGatt.disconnect();
                    }
                    mBluetoothGatt.close();
                }
                mQueue.clear();
            }
            mConnectionState = CONNECTION_STATE_CONNECTING;
            mBluetoothDevice = device;
            mGattDisconnectedCalled = false;
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        }
        return true;
    }

    /**
     * Reconnects through the existing handle; it returns false after a failed disconnection has
     * set mDoNotReconnect.
     */
    public boolean reconnect() {
        return mDoNotReconnect ? false : connect(mBluetoothDevice, true);
    }

    /**
     * OpDisconnect finishes at once and leaves the queue; the actual disconnection is reported
     * later by onConnectionStateChange, which clears the queue.
     */
    public void disconnect() {
        if (mConnectionState != CONNECTION_STATE_DISCONNECTED) {
            enqueue(new OpDisconnect());
        }
    }

    public void discoverServices() {
        enqueue(new OpDiscoverServices());
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Returns null when there is no GATT handle, for example before connect or after a failed
     * disconnection.
     */
    public List<BluetoothGattService> getServices() {
        synchronized (mQueue) {
            return mBluetoothGatt != null ? mBluetoothGatt.getServices() : null;
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic c) {
        enqueue(new OpReadChar(c));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic c) {
        enqueue(new OpWriteChar(c));
    }

    /**
     * Does nothing when the characteristic has no CCCD; the descriptor value is set before queuing
     * so OpWriteDesc writes the chosen value.
     */
    public void enableCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        BluetoothGattDescriptor desc = c.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (desc != null) {
            if (enable) {
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // The local notification switch is a synchronous Op and does not block the queue, so
            // the descriptor write follows it directly.
            enqueue(new OpEnableNotif(c, enable));
            enqueue(new OpWriteDesc(desc));
        }
    }

    public void setPin(String pin) {
        mPin = pin;
    }

    public void requestBond() {
        enqueue(new OpRequestBond());
    }

    public boolean isConnected() {
        return mConnectionState == CONNECTION_STATE_CONNECTED;
    }

    public boolean isPinDisplayed() {
        return mIsPinDisplayed;
    }

    public void setHealthyFlag(boolean isHealthy) {
        mIsHealthy = isHealthy;
    }

    /**
     * Counts failed disconnections in a fixed window that opens at the first failure, not a
     * sliding one.
     */
    public static class HealthMonitoring {
        /**
         * 60000 ms, i.e. one minute.
         */
        public static final long CONNECTIONS_FAILURE_WINDOW = 1000 * 60;
        public static final int CONNECTIONS_FAILURE_MAX = 3;
        public long connectionFailureWindowStart;
        public int connectionFailure;

        private HealthMonitoring() {
        }

        /**
         * Stays true after the third failure until a later failure outside the window resets the
         * count to 1.
         */
        public boolean isNotHealthy(){
            return connectionFailure >= CONNECTIONS_FAILURE_MAX;
        }

        public void onConnectionFailure() {
            final long now = SystemClock.elapsedRealtime();
            // Example: failures at 0 s, 30 s and 55 s count 1, 2 and 3; a failure at 61 s after
            // the window start counts 1 again and opens a new window.
            if (connectionFailure == 0 || now - connectionFailureWindowStart > CONNECTIONS_FAILURE_WINDOW) {
                connectionFailure = 1;
                connectionFailureWindowStart = now;
            } else {
                connectionFailure++;
            }
        }

    }

    /**
     * Logs the error and forwards the same method and text to every listener.
     */
    private void reportErrorLog(String method, String text) {
        Log.e(TAG,"["+method+"]"+text);
        for (Listener l : mListeners) {
            l.onErrorLogReport(method, text);
        }
    }

    /**
     * All callbacks run on the thread of the GATT callback or the bond receiver that triggered
     * them.
     */
    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onServicesDiscovered(int status);

        void onCharacteristicChanged(BluetoothGattCharacteristic c);

        void onCharacteristicRead(BluetoothGattCharacteristic c, int status);

        void onCharacteristicWrite(BluetoothGattCharacteristic c, int status);

        void onBondStateChange(int bondState);

        void onMtuChanged(int mtu, int status);

        void onErrorLogReport(String methodName, String textError);

        /**
         * No-op implementation so a listener can override only the callbacks it needs.
         */
        class Helper implements Listener {

            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onServicesDiscovered(int status) {

            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic c) {

            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic c, int status) {

            }

            @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic c, int status) {

            }

            @Override
            public void onBondStateChange(int bondState) {

            }

            @Override
            public void onMtuChanged(int mtu, int status){

            }

            @Override
            public void onErrorLogReport(String methodName, String textError) {

            }
        }
    }


    /**
     * Priority 999 places this receiver ahead of normal-priority receivers of the ordered pairing
     * broadcast, which the abortBroadcast call depends on.
     */
    public static IntentFilter getBondReceiverFilter() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.setPriority(999);
        return filter;
    }

    /**
     * False only for Huawei devices on Android P (API 28) or later; every other combination
     * returns true.
     */
    public static boolean isSetPinSupported() {
        return !"huawei".equalsIgnoreCase(Build.MANUFACTURER) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P);
    }

    /**
     * execute returns true when an asynchronous GATT request was started and a callback will end
     * it, and false when the Op is already finished or failed to start.
     */
    public abstract class Op {
        /**
         * Set by handle so dequeue can tell a started head, which must be removed once its
         * callback arrives, from one that never ran.
         */
        public boolean mCmdSend = false;

        public abstract boolean execute();

        public final boolean handle(){
            mCmdSend = true;
            return execute();
        }

        public final boolean isCmdSent(){
            return mCmdSend;
        }
    }

    /**
     * Uses reflection to call the platform's removeBond method on a device that is currently
     * bonded; any exception is logged and ignored.
     */
    public static void removeBond(BluetoothAdapter bluetoothAdapter, String address){
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null || bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            return;
        }
        try {
            Method removeBond = bluetoothDevice.getClass().getMethod("removeBond");
            if (removeBond != null) {
                Log.i(TAG, "Remove old bond for " + address);
                removeBond.invoke(bluetoothDevice);
            }
        } catch (Exception e) {
            Log.w(TAG, "An exception occurred while removing bond information", e);
        }
    }

    public void removeBond(String address) {
        removeBond(mAdapter, address);
    }

    /**
     * Returns false so the queue does not wait; the disconnection result arrives through
     * onConnectionStateChange instead of an Op callback.
     */
    public final class OpDisconnect extends Op {

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpDisconnect");
            if(!mGattDisconnectedCalled) {
                mBluetoothGatt.disconnect();
                mGattDisconnectedCalled = true;
            }
            return false;
        }
    }

    public final class OpRequestConnPriority extends Op {
        public final int mPriority;

        public OpRequestConnPriority(int priority) {
            mPriority = priority;
        }

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpRequestConnPriority");
            mBluetoothGatt.requestConnectionPriority(mPriority);
            // No callback completes a priority request, so the Op reports itself finished to keep
            // the queue moving.
            return false;
        }
    }

    public final class OpRequestMtu extends Op {
        public final int mMtu;

        public OpRequestMtu(int mtu) {
            this.mMtu = mtu;
        }

        @Override
        public boolean execute(){
            Log.i(TAG, "handle: OpRequestMtu");
            return mBluetoothGatt.requestMtu(mMtu);    // if started, onMtuChanged will call runDequeue
        }
    }

    public final class OpDiscoverServices extends Op {

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpDiscoverServices");
            return mBluetoothGatt.discoverServices();    // if started, onServicesDiscovered will call runDequeue
        }
    }

    public final class OpReadChar extends Op {
        public final BluetoothGattCharacteristic mChar;

        public OpReadChar(BluetoothGattCharacteristic c) {
            mChar = c;
        }

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpReadChar " + mChar.getUuid());
            return mBluetoothGatt.readCharacteristic(mChar);    // if started, onCharacteristicRead will call runDequeue
        }
    }

    public final class OpWriteChar extends Op {
        public final BluetoothGattCharacteristic mChar;

        public OpWriteChar(BluetoothGattCharacteristic c) {
            mChar = c;
        }

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpWriteChar " + mChar.getUuid());
            return mBluetoothGatt.writeCharacteristic(mChar);    // if started, onCharacteristicWrite will call runDequeue
        }
    }

    public final class OpWriteDesc extends Op {
        public final BluetoothGattDescriptor mDesc;

        public OpWriteDesc(BluetoothGattDescriptor desc) {
            mDesc = desc;
        }

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpWriteDesc");
            return mBluetoothGatt.writeDescriptor(mDesc);    // if started, onDescriptorWrite will call runDequeue
        }
    }

    /**
     * The local notification switch takes effect at once with no callback, so it returns false and
     * the next Op runs straight away.
     */
    public final class OpEnableNotif extends Op {
        public final BluetoothGattCharacteristic mChar;
        public final boolean                    mEnable;

        public OpEnableNotif(BluetoothGattCharacteristic c, boolean enable) {
            mChar = c;
            mEnable = enable;
        }

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpEnableNotif");
            mBluetoothGatt.setCharacteristicNotification(mChar, mEnable);
            return false;
        }
    }

    /**
     * Returns true only when createBond() started. The queue then stays blocked until the bond
     * receiver sees BOND_BONDED or BOND_NONE with mIsManuallyTriggerBonding set.
     */
    public final class OpRequestBond extends Op {

        @Override
        public boolean execute() {
            Log.i(TAG, "handle: OpRequestBond");
            // Starts bonding only for an unbonded device and only when no bonding of its own is in
            // progress; otherwise it finishes immediately.
            if (!mIsManuallyTriggerBonding && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                // On devices where setPin is skipped, ensurePairingDialogIsShown runs before
                // createBond.
                if (!isSetPinSupported()) {
                    ensurePairingDialogIsShown();
                }
                boolean bondCreated = mBluetoothDevice.createBond();
                if (bondCreated) {
                    mIsManuallyTriggerBonding = true;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts and then cancels device discovery on the adapter; it is used only before createBond
     * when setPin is unsupported.
     */
    private void ensurePairingDialogIsShown() {
        mAdapter.startDiscovery();
        mAdapter.cancelDiscovery();
    }

    /**
     * Ops issued with no GATT handle are silently dropped.
     */
    private void enqueue(Op o) {
        synchronized (mQueue) {
            if (mBluetoothGatt != null) {
                if (mQueue.isEmpty()) {
                    // On an empty queue the Op runs at once and is kept as the head only when it
                    // started something asynchronous.
                    if(o.handle()) {
                        mQueue.add(o);
                    }
                } else {
                    // A non-empty queue means an Op is in flight, so the new one waits until
                    // runDequeue reaches it.
                    Log.i(TAG, "Waiting Op completion: queuing 1 op / " + mQueue.size());
                    mQueue.add(o);
                }
            }
        }
    }

    private void runDequeue() {
        dequeue();
    }

    /**
     * Called after a completion: it drops the finished head, then runs the waiting Ops in order,
     * discarding each one that finishes synchronously, and stops at the first one that started an
     * asynchronous request.
     */
    private void dequeue() {
        synchronized (mQueue) {
            if (mBluetoothGatt != null) {
                // Only a started head is removed; this keeps an Op that never ran from being lost.
                if (!mQueue.isEmpty() && mQueue.element().isCmdSent()) {
                    mQueue.remove();
                }
                // Example: with [done read, enable notif, write desc], the read is dropped, enable
                // notif runs and returns false so it is removed, and write desc runs and stays at
                // the head.
                while (!mQueue.isEmpty() && !mQueue.element().handle()) {
                    mQueue.remove();
                }
            }
        }
    }
}
