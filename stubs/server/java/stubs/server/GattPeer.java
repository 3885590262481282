/*
 * Stand-in helper: what the Bluetooth LE devices the tests run have in common (the car of
 * stubs.vk, the box of stubs.box, the inBlue vehicle of stubs.inblue), under Robolectric's
 * Bluetooth shadows. It takes the phone's GATT connections to its address and serves its services
 * there, hands each GATT event to the phone's callback on the main looper, later, as a real stack
 * does, and passes the phone's writes on the current link to the device. It delivers the device's
 * advertisements to the running scans.
 */
package stubs.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class GattPeer {
    /** The Client Characteristic Configuration descriptor, where the phone turns notifications on. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    protected final BluetoothDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** The link of the phone's current connection; null before the first one and once it dropped. */
    private Link link;

    protected GattPeer(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::onGattConnection);
    }

    /** The services it serves a phone that connects. */
    protected abstract List<BluetoothGattService> services();

    /** The phone wrote this value to the characteristic, on the current link. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** A link came up: what the device knew of the last one goes. */
    protected void onConnected() {
    }

    /** The current link dropped. */
    protected void onDisconnected() {
    }

    protected void onServicesDiscovered() {
    }

    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
    }

    /** How its notifications and its disconnections reach the phone: on the main looper, later. */
    protected void deliver(Runnable delivery) {
        handler.post(delivery);
    }

    /** Tells the phone of the current link (if any) the characteristic's new value. */
    protected void notifyPhone(BluetoothGattCharacteristic characteristic, byte[] value) {
        Link current = link;
        if (current != null) {
            deliver(() -> {
                characteristic.setValue(value);
                current.phone.onCharacteristicChanged(current.gatt, characteristic);
            });
        }
    }

    /** Drops the current link (if any). */
    protected void disconnect() {
        Link current = link;
        if (current != null) {
            deliver(() -> ((ShadowBluetoothGatt) Shadow.extract(current.gatt)).notifyDisconnection(address));
        }
    }

    /** Sends one advertisement (the bytes of its scan record), heard at rssi dBm, to every running scan. */
    protected void broadcast(byte[] scanRecord, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadow.notifyConnection(address);
    }

    /** One connection: hands its GATT events to the phone's callback, and the writes to the device. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
                onConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
                onDisconnected();
            }
            handler.post(() -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> phone.onServicesDiscovered(g, status));
            GattPeer.this.onServicesDiscovered();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> phone.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> phone.onDescriptorWrite(g, descriptor, status));
            GattPeer.this.onDescriptorWrite(descriptor);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> phone.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> phone.onCharacteristicWrite(g, characteristic, status));
            if (link == this) {
                onWrite(characteristic, value);
            }
        }
    }
}
