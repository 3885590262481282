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
 * stack does (GattPeer). The vehicle's sensors are its public fields: change them, then publish().
 * Services, characteristics and command masks are the app's (BleConstants).
 */
package stubs.box;

import static com.dalvirex.ble.BleConstants.*;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import com.dalvirex.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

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

import stubs.server.GattPeer;

public final class BleBox extends GattPeer {
    public static final int CENTRAL_LOCK_CLOSE = CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE,
            CENTRAL_LOCK_OPEN = CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN, IMMOBILIZER_LOCK = CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK,
            IMMOBILIZER_UNLOCK = CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK;
    public static final byte OK = 0, TIMEOUT = 1, TIME_WINDOW = 2, HMAC = 3, QNR = 4, FORMATTING = 5, ACCESS_LEVEL = 6;
    /** How long a challenge may be answered */
    public static final long CHALLENGE_LIFETIME_MS = 60_000;

    public final String deviceId;
    private final byte[] secret;
    private final BluetoothGattService control;
    private final BluetoothGattService information;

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
        super(address);
        this.deviceId = deviceId;
        secret = BoxKeys.secret(deviceId);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(deviceId);
        control = new BluetoothGattService(UUID_CAR_CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information = new BluetoothGattService(UUID_CAR_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{UUID_AUTHORIZE_PHONE, UUID_COMMAND_PHONE}) {
            control.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID uuid : new UUID[]{UUID_COMMAND_CHALLENGE, UUID_STATUS_1, UUID_DRIVING_INFORMATION, UUID_CARD_MONITORING,
                UUID_GPS, UUID_DEBUG}) {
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

    /** Advertises its name to the running (legacy) scans once a second from now on. */
    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            advertise();
        }
    }

    private void advertise() {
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
        disconnect();
    }

    /** Sends the sensors' state to the phone that subscribed to it. */
    public void publish() {
        refresh();
        for (UUID uuid : new UUID[]{UUID_DRIVING_INFORMATION, UUID_CARD_MONITORING, UUID_GPS, UUID_STATUS_1}) {
            notifyPhone(uuid, information.getCharacteristic(uuid).getValue());
        }
    }

    private void refresh() {
        byte scooter = (byte) ((helmetOut ? 0x01 : 0) | (handlebarUp ? 0x02 : 0));
        information.getCharacteristic(UUID_STATUS_1).setValue(new byte[]{flag(engineOn), flag(doorOpen),
                (byte) (immobilizerLocked ? 0x01 : 0x02), flag(keyOut), scooter, flag(chargerAdapterOut)});
        information.getCharacteristic(UUID_CARD_MONITORING).setValue(new byte[]{(byte) (card1Out ? 0x02 : 0x01), (byte) (card2Out ? 0x02 : 0x01)});
        information.getCharacteristic(UUID_DRIVING_INFORMATION).setValue(ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(mileageHectometres).put((byte) fuelPercent).putShort((short) rangeKm).array());
        information.getCharacteristic(UUID_GPS).setValue(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) Math.round(latitude * 1_000_000)).putInt((int) Math.round(longitude * 1_000_000))
                .putInt((int) (System.currentTimeMillis() / 1000)).array());
    }

    private static byte flag(boolean value) {
        return (byte) (value ? 0x01 : 0x00);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return List.of(control, information);
    }

    @Override
    protected void onConnected() {
        reset();
        refresh();
    }

    @Override
    protected void onDisconnected() {
        reset();
    }

    private void reset() {
        subscribed.clear();
        tokenPackets = null;
        sessionKey = null;
        challenge = null;
    }

    /** Indicates the characteristic's new value, if the phone subscribed to it. */
    private void notifyPhone(UUID uuid, byte[] value) {
        if (subscribed.contains(uuid)) {
            notifyPhone(information.getCharacteristic(uuid), value);
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue();
        if (CCCD.equals(descriptor.getUuid()) && value != null && value.length > 0 && value[0] != 0) {
            subscribed.add(descriptor.getCharacteristic().getUuid());
        }
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (UUID_AUTHORIZE_PHONE.equals(characteristic.getUuid())) {
            onTokenPacket(value);
        } else if (UUID_COMMAND_PHONE.equals(characteristic.getUuid())) {
            onCommand(value);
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
        information.getCharacteristic(UUID_COMMAND_CHALLENGE).setValue(challenge);
        notifyPhone(UUID_COMMAND_CHALLENGE, challenge);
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
            for (int mask = 1; mask <= BoxKeys.ALL_COMMANDS; mask <<= 1) {
                if ((BoxKeys.ALL_COMMANDS & mask) == 0) {
                    continue;
                }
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
        information.getCharacteristic(UUID_DEBUG).setValue(new byte[]{code});
        notifyPhone(UUID_DEBUG, new byte[]{code});
    }
}
