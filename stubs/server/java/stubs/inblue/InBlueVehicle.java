/*
 * Stand-in: a vehicle with an inBlue TRX (a device), under Robolectric's Bluetooth shadows. It
 * advertises (Advertising Data Protocol v3: version, mode, crypted id and status encrypted with its
 * key), serves the inBlue GATT service and plays the handshake of its protocol version: 2 (20-byte
 * packets), 3 and 0x83 (legacy messages; 0x83 starts with the challenge) or 4 (application-id
 * framed session messages). It accepts a command only if the phone's response to its challenge is
 * HMAC-SHA256(vehicle key, challenge | command) as the TA computes it, runs it on its own state
 * (locked or not) and answers with the result and its status (its sensors are its public fields),
 * then drops the link. It can ask for a TRX synchronisation (checking the platform's answer) and,
 * in pairing mode, bonds with its PIN and hands out a key on a pairing request. Its GATT answers
 * reach the phone a few milliseconds later, in order, on the main looper (GattPeer).
 */
package stubs.inblue;

import static com.jallazo.inblue.utils.sdk.Utils.byteArrayToHexString;
import static com.jallazo.inblue.utils.sdk.Utils.concat;
import static com.jallazo.inblue.utils.sdk.Utils.hexStringToByteArray;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.jallazo.inblue.communication.vehicle.sdk.ble.BleUuids;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.SynchroResponseMessage;
import com.jallazo.inblue.utils.sdk.KeyDecryptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.GattPeer;

public final class InBlueVehicle extends GattPeer {
    public static final byte MODE_RKE = 0, MODE_PAIRING = 1, MODE_SYNC_ASKED = 2;
    public static final byte OEM_MIB = 3;
    private static final int APP_ACCESS = 1;

    public final String cidpu;
    public final byte version;
    public final String name;
    private final byte[] key;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic write;
    private final BluetoothGattCharacteristic read;
    private final SecureRandom random = new SecureRandom();
    private final long madeAt = System.currentTimeMillis();
    private final ExecutorService air = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "inblue-vehicle-air");
        thread.setDaemon(true);
        return thread;
    });

    private byte[] challenge;
    private int handshakePackets;
    /** The TRX synchronisation it asked for, until the platform's answer arrives. */
    private byte[] syncRequest;

    public byte mode = MODE_RKE;
    public boolean locked = true;
    /** Pairing: the PIN of the BLE bonding (null: it bonds without one) and the key it hands out. */
    public String pairingPin;
    public final byte[] pairedKey = new byte[16];
    /** Command codes it ran, in order; responses it refused. */
    public final List<Integer> commands = new ArrayList<>();
    public int refusedResponses;
    /** While set, it refuses every command, as a response it does not know. */
    public boolean refusing;
    public int synchronisations;
    /** When it last synchronised with the platform (epoch seconds), 0 before. */
    public long lastSynchronisation;

    /** The sensors, sent with each command's result */
    public boolean engineRunning;
    /** Its key in its holder, which it advertises (the MIB byte of its status) */
    public boolean keyFixed = true;
    /** Fuel (%, to the half), battery (%), the tyres' pressures (bar: front left, front right, rear left, rear right) */
    public double fuelPercent = 40, batteryPercent = 90;
    public final double[] tyresBar = {2.5, 2.5, 2.4, 2.4};
    public int mileageKm = 12345, kmToService = 1000;
    public double latitude = 48.8566, longitude = 2.3522;

    /** key: the vehicle key the platform shares with this TRX. */
    public InBlueVehicle(String cidpu, byte[] key, byte version, String name, String address) {
        super(address);
        this.cidpu = cidpu;
        this.key = key;
        this.version = version;
        this.name = name;
        service = new BluetoothGattService(UUID.fromString(BleUuids.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.WRITE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        read = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.READ_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.NOTIFICATION_DESCRIPTOR),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
    }

    /** Sends one advertisement, heard at rssi dBm on the given channel (0-2), to every running scan. */
    public void advertise(int rssi, int channel) {
        byte[] data = new byte[34];
        data[0] = version;
        data[1] = (byte) (0xC0 | channel);
        data[4] = mode;
        byte[] aesKey = Arrays.copyOf(hexStringToByteArray(cidpu), 16);
        byte[] randomId = new byte[8];
        random.nextBytes(randomId);
        System.arraycopy(randomId, 0, data, 5, 8);
        System.arraycopy(aes(aesKey, Arrays.copyOf(randomId, 16), Cipher.ENCRYPT_MODE, null), 2, data, 13, 4);
        byte[] status = new byte[16];
        status[4] = (byte) ((locked ? 0x01 : 0) | 0x02 | 0x08);
        status[5] = (byte) (keyFixed ? 0x80 : 0);
        System.arraycopy(aes(aesKey, status, Cipher.ENCRYPT_MODE, null), 0, data, 17, 16);
        data[33] = OEM_MIB;
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 2 + nameBytes.length + 4 + data.length)
                .put(new byte[]{2, 0x01, 0x06})
                .put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes)
                .put((byte) (3 + data.length)).put((byte) 0xFF).put((byte) 0x4A).put((byte) 0x01).put(data);
        broadcast(record.array(), rssi);
    }

    /** Asks for a TRX synchronisation (advertised mode), with this 16-byte request. */
    public void askSynchronisation() {
        syncRequest = new byte[16];
        random.nextBytes(syncRequest);
        mode = MODE_SYNC_ASKED;
    }

    /** Its pairing QR code: version, OEM id, CIDPU, key material, PIN (none if null), HMAC; AES-CBC encrypted. */
    public String qrCode(String oemId, byte[] pin3) {
        byte[] secret = hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[]{}));
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        clear.writeBytes(new byte[]{0, 0, 1});
        clear.writeBytes(oemId.getBytes(StandardCharsets.US_ASCII));
        clear.writeBytes(hexStringToByteArray(cidpu));
        clear.writeBytes(key);
        if (pin3 != null) {
            clear.writeBytes(pin3);
        }
        clear.writeBytes(PlatformServer.hmac(secret, clear.toByteArray()));
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        qr.writeBytes(iv);
        qr.writeBytes(aes(secret, clear.toByteArray(), Cipher.ENCRYPT_MODE, iv));
        return byteArrayToHexString(qr.toByteArray());
    }

    @Override
    protected List<BluetoothGattService> services() {
        return List.of(service);
    }

    @Override
    protected void onConnected() {
        challenge = null;
        handshakePackets = 0;
    }

    @Override
    protected void onServicesDiscovered() {
        if (mode == MODE_PAIRING && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            handler.post(this::requestBonding);
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (version == (byte) 0x83 && mode != MODE_PAIRING) {
            send(challenge(new byte[]{2}, null));
        }
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(write.getUuid())) {
            receive(value);
        }
    }

    private void send(byte[] value) {
        notifyPhone(read, value);
    }

    /** Its messages reach the phone in order, a few milliseconds later, on the main looper. */
    @Override
    protected void deliver(Runnable delivery) {
        air.execute(() -> {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handler.post(delivery);
        });
    }

    private byte[] challenge(byte[] prefix, byte[] suffix) {
        challenge = new byte[16];
        random.nextBytes(challenge);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(prefix);
        message.writeBytes(challenge);
        if (suffix != null) {
            message.writeBytes(suffix);
        }
        return message.toByteArray();
    }

    /** The command whose response this is, or -1: the TA answers HMAC(key, challenge | command). */
    private int command(byte[] response) {
        for (int code = 0; !refusing && challenge != null && code < 256; code++) {
            byte[] expected = Arrays.copyOf(PlatformServer.hmac(key, concat(challenge, new byte[]{(byte) code})), response.length);
            if (Arrays.equals(expected, response)) {
                return code;
            }
        }
        refusedResponses++;
        return -1;
    }

    private void run(int code) {
        commands.add(code);
        if (code == 1) {
            locked = true;
        } else if (code == 2) {
            locked = false;
        }
    }

    private void receive(byte[] frame) {
        if (version == 2) {
            receiveHandshake(frame);
        } else if (version == 3 || version == (byte) 0x83) {
            receiveLegacy(frame);
        } else {
            receiveSession(frame);
        }
    }

    /** Version 2: two derivation packets, the challenge packet, the MAC packet, then packets 5 to 8. */
    private void receiveHandshake(byte[] frame) {
        if (frame.length == 20 && (frame[2] == 1 || frame[2] == 2)) {
            if (++handshakePackets == 2) {
                send(challenge(new byte[]{2, 3, 3}, new byte[1]));
            }
        } else if (frame.length == 20 && frame[2] == 4) {
            int code = command(Arrays.copyOfRange(frame, 3, 19));
            if (code < 0) {
                send(packet(5, new byte[]{(byte) 0xFF}, new byte[16]));
            } else if (syncRequest != null && mode == MODE_SYNC_ASKED) {
                run(code);
                mode = MODE_RKE;
                send(packet(5, new byte[]{5}, syncRequest));
                send(packet(6, new byte[16]));
            } else {
                run(code);
                send(packet(5, new byte[]{0}, new byte[16]));
                send(statusPacket());
                send(positionPacket());
            }
            disconnect();
        } else if (frame.length == 17 && (frame[0] == 9 || frame[0] == 10)) {
            receiveSyncData(frame[0] == 9 ? 0 : 16, Arrays.copyOfRange(frame, 1, 17));
        }
    }

    /** Versions 3 and 0x83: TRANS, CHALLENGE, RESPONSE, then RESULT and INSYNC; or the pairing request. */
    private void receiveLegacy(byte[] frame) {
        if (frame[0] == 1 && frame.length == 33) {
            send(challenge(new byte[]{2}, null));
        } else if (frame[0] == 3 && frame.length == 18) {
            int code = command(Arrays.copyOfRange(frame, 1, 17));
            if (code < 0) {
                send(new byte[]{4, (byte) 0xFF});
            } else {
                run(code);
                send(new byte[]{4, 0});
                send(insync());
            }
            disconnect();
        } else if (frame[0] == 0x0D && frame.length == 37 && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            random.nextBytes(pairedKey);
            ByteBuffer info = ByteBuffer.allocate(62).put((byte) 0x0E).put(Arrays.copyOfRange(frame, 1, 17))
                    .put(new byte[13]).put(Arrays.copyOf(hexStringToByteArray(cidpu), 16)).put(pairedKey);
            send(info.array());
            disconnect();
        }
    }

    /** Version 4: [application id][TRANS | RESPONSE | APPLICATION] and the answers, framed the same way. */
    private void receiveSession(byte[] frame) {
        if (frame[0] != APP_ACCESS) {
            return;
        }
        if (frame[1] == 1 && frame.length == 68) {
            send(challenge(new byte[]{APP_ACCESS, 2, 1}, new byte[]{0x5A, (byte) 0xA5}));
        } else if (frame[1] == 3 && frame.length == 21) {
            int code = command(Arrays.copyOfRange(frame, 2, 18));
            if (code < 0) {
                send(new byte[]{APP_ACCESS, 4, 0, (byte) 0xF1});
                disconnect();
            } else {
                run(code);
                send(new byte[]{APP_ACCESS, 4, 0, 0});
                // after asking for a sync it drops the link: the phone comes back with the platform's answer
                boolean asking = syncRequest != null && mode == MODE_SYNC_ASKED;
                if (asking) {
                    mode = MODE_RKE;
                    send(concat(new byte[]{APP_ACCESS, 4, 3}, syncRequest));
                }
                if (asking || syncRequest == null) {
                    disconnect();
                }
            }
        } else if (frame[1] == 4 && frame.length == 2 + SynchroResponseMessage.SIZE && frame[2] == 5) {
            receiveSyncData(0, Arrays.copyOfRange(frame, 3, 2 + SynchroResponseMessage.SIZE));
        }
    }

    private final byte[] syncData = new byte[32];

    private void receiveSyncData(int offset, byte[] part) {
        System.arraycopy(part, 0, syncData, offset, part.length);
        if (syncRequest != null && offset + part.length == 32
                && Arrays.equals(syncData, PlatformServer.syncData(key, syncRequest))) {
            syncRequest = null;
            synchronisations++;
            lastSynchronisation = System.currentTimeMillis() / 1000;
            if (version != 2) {
                disconnect();
            }
        }
    }

    /**
     * Pairing: the pairing request of the BLE stack, then the bond if the phone gave the right PIN.
     * Without a pairingPin it bonds without asking for one.
     */
    private void requestBonding() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        if (pairingPin != null) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        }
        handler.post(() -> {
            byte[] pin = shadow.getPin();
            boolean bonded = pairingPin == null
                    || pin != null && Arrays.equals(pin, pairingPin.getBytes(StandardCharsets.UTF_8));
            shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
        });
    }

    /**
     * Packet 7, its status: flags (0x01 locked, 0x02 ignition), doors (closed), fuel (half
     * percents), battery, tyres (tenths of a bar), km to the service (2 bytes), mileage (3), TRX and
     * CC resets, commands run and refused (2 each), the software versions (2 each), the seconds
     * since it was made (4).
     */
    private byte[] statusPacket() {
        ByteBuffer status = ByteBuffer.allocate(27).put((byte) ((locked ? 0x01 : 0) | (engineRunning ? 0x02 : 0)))
                .put((byte) 0).put((byte) Math.round(fuelPercent * 2)).put((byte) Math.round(batteryPercent));
        for (double bar : tyresBar) {
            status.put((byte) Math.round(bar * 10));
        }
        status.putShort((short) kmToService).put((byte) (mileageKm >> 16)).putShort((short) mileageKm)
                .put((byte) 0).put((byte) 0).putShort((short) commands.size()).putShort((short) refusedResponses)
                .putShort((short) 1).putShort((short) 1).putInt((int) ((System.currentTimeMillis() - madeAt) / 1000));
        return packet(7, status.array());
    }

    /** Packet 8, its position (millionths of a degree), its last synchronisation, whether it asks for one, their count. */
    private byte[] positionPacket() {
        return packet(8, ByteBuffer.allocate(17).putInt((int) Math.round(latitude * 1_000_000))
                .putInt((int) Math.round(longitude * 1_000_000)).putInt((int) lastSynchronisation)
                .put((byte) (syncRequest != null ? 1 : 0)).putInt(synchronisations).array());
    }

    /**
     * The legacy INSYNC message: flags (0x40 locked, 0x10 engine running), fuel (half percents),
     * battery, doors (closed), tyres (units of 1.373 kPa), km to the service (2 bytes), mileage (3),
     * latitude and longitude (4 each, see coordinate()).
     */
    private byte[] insync() {
        ByteBuffer insync = ByteBuffer.allocate(22).put((byte) 5).put((byte) ((locked ? 0x40 : 0) | (engineRunning ? 0x10 : 0)))
                .put((byte) Math.round(fuelPercent * 2)).put((byte) Math.round(batteryPercent)).put((byte) 0);
        // the message lists the front right tyre first, then front left, rear right, rear left
        for (int tyre : new int[]{1, 0, 3, 2}) {
            insync.put((byte) Math.round(tyresBar[tyre] * 100 / 1.373));
        }
        return insync.putShort((short) kmToService).put((byte) (mileageKm >> 16)).putShort((short) mileageKm)
                .put(coordinate(latitude)).put(coordinate(longitude)).array();
    }

    /** A legacy coordinate: bit 4 of the first byte the sign, the next 8 bits the degrees, the last 20 the millionths. */
    private static byte[] coordinate(double degrees) {
        double magnitude = Math.abs(degrees);
        int whole = (int) magnitude;
        int millionths = (int) Math.round((magnitude - whole) * 1_000_000);
        if (millionths == 1_000_000) {
            whole++;
            millionths = 0;
        }
        return ByteBuffer.allocate(4).putInt((degrees < 0 ? 0x1000_0000 : 0) | whole << 20 | millionths).array();
    }

    private static byte[] packet(int type, byte[]... fields) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(type);
        for (byte[] field : fields) {
            packet.writeBytes(field);
        }
        return packet.toByteArray();
    }

    private static byte[] aes(byte[] key, byte[] data, int mode, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/PKCS5Padding");
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
