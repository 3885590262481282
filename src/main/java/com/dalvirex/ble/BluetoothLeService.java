package com.dalvirex.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import static com.dalvirex.ble.BleConstants.*;

/**
 * Holds the GATT connection to a vehicle's Bluetooth box for the bound screen, and reports what
 * happens on it as broadcasts to this app (the actions of {@link BleConstants}, bytes in EXTRA_DATA):
 * <ol>
 * <li>{@link #connect} opens the link (ACTION_GATT_CONNECTED) and discovers the services
 * (ACTION_GATT_SERVICES_DISCOVERED);</li>
 * <li>{@link #initializeIndications} subscribes to the car-information characteristics
 * (ACTION_INDICATIONS_INITIALIZED);</li>
 * <li>{@link #startAuthentication} writes the token to AUTHORIZE_PHONE in packets
 * ({@link BleTools#divideArray}); the box accepts it by sending a command challenge
 * (ACTION_INIT_READY), then the status characteristics are read, status 1 last
 * (ACTION_*_AVAILABLE, also on each change the box notifies);</li>
 * <li>{@link #writeCommand} writes {@link BleTools#generateSafeCommand} of the current challenge,
 * the command mask and the session key to COMMAND_PHONE.</li>
 * </ol>
 * The box gives the result of each token and command in DEBUG: 0 for success, else an error code
 * (ACTION_DEBUG_AVAILABLE with the bytes, then ACTION_COMMAND_SUCCESS, or ACTION_COMMAND_FAILURE
 * with the name from {@link BleTools#interpretError} in EXTRA_DATA).
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID[] INDICATED = {UUID_COMMAND_CHALLENGE, UUID_STATUS_1, UUID_DRIVING_INFORMATION,
            UUID_CARD_MONITORING, UUID_GPS, UUID_DEBUG};
    /**
     * Status 1 comes last: its broadcast lets the screen act on the others.
     */
    private static final UUID[] READ_AFTER_AUTHENTICATION = {UUID_DRIVING_INFORMATION, UUID_CARD_MONITORING,
            UUID_GPS, UUID_STATUS_1};

    private interface Operation {
        boolean start();
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private byte[] sessionKey;
    private byte[] token;
    private byte[] challenge;
    /**
     * GATT runs one operation at a time: each starts when the one before has completed. An
     * operation returns whether it started a GATT operation.
     */
    private final Queue<Operation> operations = new ArrayDeque<>();
    private boolean operationPending;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return bluetoothAdapter != null;
    }

    /**
     * The session key and the token are the booking's, in base64.
     */
    public boolean connect(BluetoothDevice device, String sessionKey, String token) {
        if (bluetoothAdapter == null || device == null || sessionKey == null || token == null) {
            Log.w(TAG, "connect: not initialized, or no device or token");
            return false;
        }
        disconnect();
        this.sessionKey = BleTools.decodeBase64(sessionKey);
        this.token = BleTools.decodeBase64(token);
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Closes the link; the callbacks of a closed link are ignored.
     */
    public synchronized void disconnect() {
        operations.clear();
        operationPending = false;
        challenge = null;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public void initializeIndications() {
        for (UUID uuid : INDICATED) {
            enqueue(() -> enableIndication(uuid));
        }
        enqueue(() -> {
            broadcast(ACTION_INDICATIONS_INITIALIZED, null);
            return false;
        });
    }

    public void startAuthentication() {
        challenge = null;
        for (byte[] packet : BleTools.divideArray(token)) {
            enqueue(() -> write(UUID_AUTHORIZE_PHONE, packet));
        }
    }

    /**
     * The command is made from the challenge current when it is sent.
     */
    public void writeCommand(byte[] commandMask) {
        enqueue(() -> challenge != null
                && write(UUID_COMMAND_PHONE, BleTools.generateSafeCommand(challenge, commandMask, sessionKey)));
    }

    private synchronized void enqueue(Operation operation) {
        operations.add(operation);
        if (!operationPending) {
            nextOperation();
        }
    }

    private synchronized void nextOperation() {
        operationPending = false;
        Operation operation;
        while (!operationPending && bluetoothGatt != null && (operation = operations.poll()) != null) {
            operationPending = operation.start();
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        UUID serviceUuid = UUID_AUTHORIZE_PHONE.equals(uuid) || UUID_COMMAND_PHONE.equals(uuid)
                ? UUID_CAR_CONTROL_SERVICE : UUID_CAR_INFORMATION_SERVICE;
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.w(TAG, "characteristic not found: " + uuid);
        }
        return characteristic;
    }

    private boolean enableIndication(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    private boolean write(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic == null || value == null) {
            return false;
        }
        characteristic.setValue(value);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private boolean read(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        return characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    private void onValue(UUID uuid, byte[] value) {
        if (UUID_COMMAND_CHALLENGE.equals(uuid)) {
            boolean authenticated = challenge == null;
            challenge = value;
            if (authenticated) {
                broadcast(ACTION_INIT_READY, null);
                for (UUID status : READ_AFTER_AUTHENTICATION) {
                    enqueue(() -> read(status));
                }
            }
        } else if (UUID_DEBUG.equals(uuid)) {
            broadcast(ACTION_DEBUG_AVAILABLE, value);
            String error = value == null || value.length == 0 ? null : BleTools.interpretError(value);
            if (error == null) {
                broadcast(ACTION_COMMAND_SUCCESS, null);
            } else {
                Log.w(TAG, "the box refused: " + error);
                Intent intent = new Intent(ACTION_COMMAND_FAILURE).setPackage(getPackageName());
                sendBroadcast(intent.putExtra(EXTRA_DATA, error));
            }
        } else if (UUID_STATUS_1.equals(uuid)) {
            broadcast(ACTION_STATUS_1_AVAILABLE, value);
        } else if (UUID_DRIVING_INFORMATION.equals(uuid)) {
            broadcast(ACTION_DRIVING_INFORMATION_AVAILABLE, value);
        } else if (UUID_CARD_MONITORING.equals(uuid)) {
            broadcast(ACTION_CARD_MONITORING_AVAILABLE, value);
        } else if (UUID_GPS.equals(uuid)) {
            broadcast(ACTION_GPS_AVAILABLE, value);
        }
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnect();
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Log.w(TAG, "service discovery failed: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == bluetoothGatt) {
                nextOperation();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == bluetoothGatt) {
                nextOperation();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt != bluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onValue(characteristic.getUuid(), characteristic.getValue());
            }
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt == bluetoothGatt) {
                onValue(characteristic.getUuid(), characteristic.getValue());
            }
        }
    };
}
