/*
 * Stand-in: a vehicle's Bluetooth box (a device), under Robolectric's Bluetooth shadows. It
 * advertises its device id as its name to the running scans, serves the car-control and
 * car-information GATT services, takes a booking's token in packets (2-byte remaining length, low
 * byte first), checks it with its own secret (BoxKeys), then answers each command written to
 * COMMAND_PHONE: it finds the command whose HMAC (session key, the challenge it sent, the mask)
 * matches, runs it on its own lock state, and notifies the status characteristics. The result of
 * each token and command is notified in DEBUG: 0, or an error code (1 the challenge is too old,
 * 2 outside the token's time window, 3 bad HMAC, 4 not the current challenge, 5 bad format,
 * 6 command not allowed). Its GATT answers are delivered on the main looper, later, as a real
 * stack does. The vehicle's sensors are its public fields: change them, then publish().
 */
package stubs.box;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalvirex.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BleBox {
    static final UUID CONTROL = UUID.fromString("869CEF80-B058-11E4-AB27-00025B03E1F4");
    static final UUID AUTHORIZE_PHONE = UUID.fromString("869CEF82-B058-11E4-AB27-00025B03E1F4");
    static final UUID COMMAND_PHONE = UUID.fromString("869CEF84-B058-11E4-AB27-00025B03E1F4");
    static final UUID INFORMATION = UUID.fromString("869CEFA0-B058-11E4-AB27-00025B03E1F4");
    static final UUID CHALLENGE = UUID.fromString("869CEFA2-B058-11E4-AB27-00025B03E1F4");
    static final UUID STATUS_1 = UUID.fromString("869CEFA5-B058-11E4-AB27-00025B03E1F4");
    static final UUID DRIVING = UUID.fromString("869CEFA3-B058-11E4-AB27-00025B03E1F4");
    static final UUID CARDS = UUID.fromString("869CEFAA-B058-11E4-AB27-00025B03E1F4");
    static final UUID GPS = UUID.fromString("869CEFA8-B058-11E4-AB27-00025B03E1F4");
    static final UUID DEBUG = UUID.fromString("869CEFB0-B058-11E4-AB27-00025B03E1F4");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int CENTRAL_LOCK_CLOSE = 0x01, CENTRAL_LOCK_OPEN = 0x02, IMMOBILIZER_LOCK = 0x04,
            IMMOBILIZER_UNLOCK = 0x08;
    public static final byte OK = 0, TIMEOUT = 1, TIME_WINDOW = 2, HMAC = 3, QNR = 4, FORMATTING = 5, ACCESS_LEVEL = 6;
    private static final int[] KNOWN_COMMANDS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x400};
    /** How long a challenge may be answered */
    public static final long CHALLENGE_LIFETIME_MS = 60_000;

    public final String deviceId;
    public final String address;
    private final byte[] secret;
    private final BluetoothDevice device;
    private final BluetoothGattService control;
    private final BluetoothGattService information;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The sensors */
    public boolean engineOn, doorOpen, keyOut, helmetOut, handlebarUp, chargerAdapterOut, card1Out, card2Out;
    public int mileageHectometres = 152_340, fuelPercent = 76, rangeKm = 310;
    public double latitude = 45.7261, longitude = 5.0795;
    /** The actuators */
    public boolean centralLocked = true, immobilizerLocked = true;
    /** Commands the box ran, in order */
    public final List<Integer> commands = new ArrayList<>();
    /** Result codes it sent in DEBUG, in order */
    public final List<Byte> results = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private final Set<UUID> subscribed = new HashSet<>();
    private ByteArrayOutputStream tokenPackets;
    private int tokenLength;
    private byte[] sessionKey;
    private long notBefore, notAfter;
    private int allowedCommands;
    private byte[] challenge;
    private long challengeTime;
    private boolean advertising;

    public BleBox(String deviceId, String address) {
        this.deviceId = deviceId;
        this.address = address;
        secret = BoxKeys.secret(deviceId);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(deviceId);
        shadowDevice.setGattConnectionInterceptor(this::onGattConnection);
        control = new BluetoothGattService(CONTROL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information = new BluetoothGattService(INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{AUTHORIZE_PHONE, COMMAND_PHONE}) {
            control.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID uuid : new UUID[]{CHALLENGE, STATUS_1, DRIVING, CARDS, GPS, DEBUG}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            characteristic.setValue(new byte[0]);
            information.addCharacteristic(characteristic);
        }
        refresh();
    }

    /**
     * Makes bindService(BluetoothLeService) connect, as Android does: Robolectric creates no
     * bound service by itself.
     */
    public static BluetoothLeService hostService(Application app) {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        ShadowApplication shadowApp = Shadow.extract(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /** Advertises its name to the running scans once a second, until stopAdvertising(). */
    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            advertise();
        }
    }

    public void stopAdvertising() {
        advertising = false;
    }

    private void advertise() {
        if (!advertising) {
            return;
        }
        byte[] name = deviceId.getBytes(StandardCharsets.UTF_8);
        byte[] record = ByteBuffer.allocate(5 + name.length).put(new byte[]{2, 0x01, 0x06})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name).array();
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
        handler.postDelayed(this::advertise, 1000);
    }

    /** The box drops the link (the phone went out of range). */
    public void dropConnection() {
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
        }
    }

    /** Sends the sensors' state to the phone that subscribed to it. */
    public void publish() {
        refresh();
        for (UUID uuid : new UUID[]{DRIVING, CARDS, GPS, STATUS_1}) {
            notifyPhone(uuid, information.getCharacteristic(uuid).getValue());
        }
    }

    private void refresh() {
        byte scooter = (byte) ((helmetOut ? 0x01 : 0) | (handlebarUp ? 0x02 : 0));
        information.getCharacteristic(STATUS_1).setValue(new byte[]{flag(engineOn), flag(doorOpen),
                (byte) (immobilizerLocked ? 0x01 : 0x02), flag(keyOut), scooter, flag(chargerAdapterOut)});
        information.getCharacteristic(CARDS).setValue(new byte[]{(byte) (card1Out ? 0x02 : 0x01), (byte) (card2Out ? 0x02 : 0x01)});
        information.getCharacteristic(DRIVING).setValue(ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(mileageHectometres).put((byte) fuelPercent).putShort((short) rangeKm).array());
        information.getCharacteristic(GPS).setValue(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) Math.round(latitude * 1_000_000)).putInt((int) Math.round(longitude * 1_000_000))
                .putInt((int) (System.currentTimeMillis() / 1000)).array());
    }

    private static byte flag(boolean value) {
        return (byte) (value ? 0x01 : 0x00);
    }

    private void onGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link(newGatt));
        shadow.addDiscoverableService(control);
        shadow.addDiscoverableService(information);
        for (BluetoothGattCharacteristic characteristic : information.getCharacteristics()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        reset();
        refresh();
        shadow.notifyConnection(address);
    }

    private void reset() {
        subscribed.clear();
        tokenPackets = null;
        sessionKey = null;
        challenge = null;
    }

    private void notifyPhone(UUID uuid, byte[] value) {
        BluetoothGatt link = gatt;
        BluetoothGattCallback callback = phone;
        if (link == null || !subscribed.contains(uuid)) {
            return;
        }
        handler.post(() -> {
            BluetoothGattCharacteristic characteristic = information.getCharacteristic(uuid);
            characteristic.setValue(value);
            callback.onCharacteristicChanged(link, characteristic);
        });
    }

    /** Hands the GATT events of one link to the phone on the main looper, and answers the writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt link;
        private final BluetoothGattCallback callback;

        Link(BluetoothGatt link) {
            this.link = link;
            this.callback = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                gatt = null;
                reset();
            }
            handler.post(() -> callback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> callback.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (CCCD.equals(descriptor.getUuid()) && value != null && value.length > 0 && value[0] != 0) {
                subscribed.add(descriptor.getCharacteristic().getUuid());
            }
            handler.post(() -> callback.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> callback.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> callback.onCharacteristicWrite(g, characteristic, status));
            if (gatt != link) {
                return;
            }
            if (AUTHORIZE_PHONE.equals(characteristic.getUuid())) {
                onTokenPacket(value);
            } else if (COMMAND_PHONE.equals(characteristic.getUuid())) {
                onCommand(value);
            }
        }
    }

    private void onTokenPacket(byte[] packet) {
        int remaining = packet.length < 2 ? -1 : (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
        if (tokenPackets == null) {
            tokenPackets = new ByteArrayOutputStream();
            tokenLength = remaining;
        }
        int data = packet.length - 2;
        if (remaining != tokenLength - tokenPackets.size() || data <= 0 || data > remaining) {
            tokenPackets = null;
            result(FORMATTING);
            return;
        }
        tokenPackets.write(packet, 2, data);
        if (data == remaining) {
            byte[] token = tokenPackets.toByteArray();
            tokenPackets = null;
            authenticate(token);
        }
    }

    private void authenticate(byte[] token) {
        sessionKey = null;
        if (token.length != BoxKeys.TOKEN_LENGTH || token[0] != 1) {
            result(FORMATTING);
            return;
        }
        byte[] signed = Arrays.copyOf(token, BoxKeys.SIGNED_LENGTH);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(token, BoxKeys.SIGNED_LENGTH, token.length),
                Arrays.copyOf(BoxKeys.hmacSha1(secret, signed), 10))) {
            result(HMAC);
            return;
        }
        ByteBuffer fields = ByteBuffer.wrap(token, 1, 10).order(ByteOrder.LITTLE_ENDIAN);
        notBefore = fields.getInt() & 0xFFFFFFFFL;
        notAfter = fields.getInt() & 0xFFFFFFFFL;
        allowedCommands = fields.getShort() & 0xFFFF;
        if (!inTimeWindow()) {
            result(TIME_WINDOW);
            return;
        }
        sessionKey = BoxKeys.sessionKey(secret, signed);
        result(OK);
        newChallenge();
    }

    private boolean inTimeWindow() {
        long now = System.currentTimeMillis() / 1000;
        return notBefore <= now && now <= notAfter;
    }

    private void newChallenge() {
        challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        challengeTime = SystemClock.uptimeMillis();
        information.getCharacteristic(CHALLENGE).setValue(challenge);
        notifyPhone(CHALLENGE, challenge);
    }

    /** A command: the challenge padded to 10 bytes, then the first 10 bytes of its HMAC. */
    private void onCommand(byte[] command) {
        if (sessionKey == null) {
            result(ACCESS_LEVEL);
            return;
        }
        byte code = OK;
        int matched = 0;
        byte[] salt = Arrays.copyOf(command, 10);
        if (command.length != 20) {
            code = FORMATTING;
        } else if (!Arrays.equals(salt, Arrays.copyOf(challenge, 10))) {
            code = QNR;
        } else if (SystemClock.uptimeMillis() - challengeTime > CHALLENGE_LIFETIME_MS) {
            code = TIMEOUT;
        } else if (!inTimeWindow()) {
            code = TIME_WINDOW;
        } else {
            for (int mask : KNOWN_COMMANDS) {
                byte[] signed = ByteBuffer.allocate(12).put(salt).put((byte) mask).put((byte) (mask >> 8)).array();
                if (MessageDigest.isEqual(Arrays.copyOfRange(command, 10, 20),
                        Arrays.copyOf(BoxKeys.hmacSha1(sessionKey, signed), 10))) {
                    matched = mask;
                }
            }
            code = matched == 0 ? HMAC : (allowedCommands & matched) == 0 ? ACCESS_LEVEL : OK;
        }
        if (code == OK) {
            run(matched);
        }
        result(code);
        newChallenge();
        if (code == OK) {
            publish();
        }
    }

    private void run(int command) {
        commands.add(command);
        if (command == CENTRAL_LOCK_CLOSE) {
            centralLocked = true;
        } else if (command == CENTRAL_LOCK_OPEN) {
            centralLocked = false;
        } else if (command == IMMOBILIZER_LOCK) {
            immobilizerLocked = true;
        } else if (command == IMMOBILIZER_UNLOCK) {
            immobilizerLocked = false;
        }
    }

    private void result(byte code) {
        results.add(code);
        information.getCharacteristic(DEBUG).setValue(new byte[]{code});
        notifyPhone(DEBUG, new byte[]{code});
    }
}
