/*
 * Stand-in: a car with a virtual-key ECU (a device). Under Robolectric's Bluetooth shadows it
 * advertises its current identity to the running scans, serves the virtual-key GATT service and
 * answers the session's frames (see VirtualKeySessionSw): it checks the pop token with the secret
 * it shares with VkServer, accepts the server's provisioning message, checks the phone's
 * signature, counters and rights, and runs the command on its own lock and engine state.
 * Its GATT answers are delivered on the main looper, later, as a real stack does (GattPeer).
 */
package stubs.vk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.pelderio.sop.vk.VirtualKey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.GattPeer;

import static fr.pelderio.sop.vk.internal.VirtualKeySessionSw.*;

public final class VkCar extends GattPeer {
    public final String vkEcuId;
    private final VkServer.Car keys;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic request;
    private final BluetoothGattCharacteristic response;

    private final Set<String> provisioned = new HashSet<>();
    private final Map<String, Long> spCounters = new HashMap<>();
    private long carCounter;
    /** Claims of the token of the connection's last HELLO, and the challenge sent for it */
    private JsonObject claims;
    private byte[] nonce;

    public boolean locked = true;
    public boolean engineAuthorized;
    /** Commands the car ran, in order */
    public final List<VirtualKey.Command> commands = new ArrayList<>();

    public VkCar(String vkEcuId, String address) {
        super(address);
        this.vkEcuId = vkEcuId;
        keys = VkServer.get().car(vkEcuId);
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        request = new BluetoothGattCharacteristic(REQUEST_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        response = new BluetoothGattCharacteristic(RESPONSE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        response.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(request);
        service.addCharacteristic(response);
    }

    /** Sends one advertisement, heard at rssi dBm, to every running scan. */
    public void advertise(int rssi) {
        long now = System.currentTimeMillis() / 1000L;
        long period = VkServer.get().identityPeriod();
        byte[] identity = VkServer.identity(keys.secret, now - now % period);
        ByteBuffer record = ByteBuffer.allocate(3 + 5 + identity.length)
                .put(new byte[]{2, 0x01, 0x06})
                .put((byte) (4 + identity.length)).put((byte) 0xFF)
                .put((byte) (MANUFACTURER_ID & 0xFF)).put((byte) (MANUFACTURER_ID >> 8))
                .put((byte) SERVICE_FLAG_VK).put(identity);
        broadcast(record.array(), rssi);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return List.of(service);
    }

    @Override
    protected void onConnected() {
        claims = null;
        nonce = null;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == request) {
            notifyPhone(response, answer(value));
        }
    }

    private byte[] answer(byte[] frame) {
        switch (frame[0]) {
            case FRAME_HELLO:
                return hello(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
            case FRAME_PROVISION:
                String jti = claims == null ? null : claims.get("jti").getAsString();
                boolean valid = jti != null && MessageDigest.isEqual(Arrays.copyOfRange(frame, 1, frame.length),
                        VkServer.provisioning(keys.secret, jti));
                if (valid) {
                    provisioned.add(jti);
                }
                return new byte[]{FRAME_PROVISIONED, (byte) (valid ? STATUS_OK : STATUS_BAD_PAYLOAD)};
            case FRAME_COMMAND:
                return command(frame);
            default:
                return new byte[]{FRAME_RESULT, STATUS_BAD_FRAME};
        }
    }

    private byte[] hello(String token) {
        claims = null;
        nonce = null;
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]),
                VkServer.hmac(keys.secret, parts[0] + "." + parts[1]))) {
            return new byte[]{FRAME_CHALLENGE, STATUS_BAD_TOKEN};
        }
        JsonObject tokenClaims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!vkEcuId.equals(tokenClaims.get("aud").getAsString())) {
            return new byte[]{FRAME_CHALLENGE, STATUS_BAD_TOKEN};
        }
        if (!isValidNow(tokenClaims)) {
            return new byte[]{FRAME_CHALLENGE, STATUS_KEY_NOT_VALID};
        }
        claims = tokenClaims;
        if (!provisioned.contains(tokenClaims.get("jti").getAsString())) {
            return new byte[]{FRAME_CHALLENGE, STATUS_NOT_PROVISIONED};
        }
        nonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(nonce);
        byte[] signature = sign(nonce);
        return ByteBuffer.allocate(2 + NONCE_LENGTH + signature.length)
                .put(FRAME_CHALLENGE).put((byte) STATUS_OK).put(nonce).put(signature).array();
    }

    private byte[] command(byte[] frame) {
        if (nonce == null || frame.length < 7) {
            return new byte[]{FRAME_RESULT, STATUS_BAD_FRAME};
        }
        long spCounter = ByteBuffer.wrap(frame, 1, 4).getInt() & 0xFFFFFFFFL;
        byte code = frame[5];
        String jti = claims.get("jti").getAsString();
        int status;
        if (!verifyPhone(Arrays.copyOfRange(frame, 1, 6), Arrays.copyOfRange(frame, 6, frame.length))) {
            status = STATUS_BAD_SIGNATURE;
        } else if (spCounter <= spCounters.getOrDefault(jti, 0L)) {
            status = STATUS_REPLAY;
        } else if (!isValidNow(claims)) {
            status = STATUS_KEY_NOT_VALID;
        } else if (VirtualKey.Command.fromCode(code) == null
                || (claims.get("cmd").getAsInt() & VirtualKey.Command.fromCode(code).flag()) == 0) {
            status = STATUS_NOT_ALLOWED;
        } else {
            spCounters.put(jti, spCounter);
            run(VirtualKey.Command.fromCode(code));
            status = STATUS_OK;
        }
        carCounter++;
        byte[] signed = ByteBuffer.allocate(NONCE_LENGTH + 6).put(nonce).putInt((int) carCounter)
                .put((byte) status).put(code).array();
        byte[] signature = sign(signed);
        return ByteBuffer.allocate(7 + signature.length).put(FRAME_RESULT).put((byte) status)
                .putInt((int) carCounter).put(code).put(signature).array();
    }

    private void run(VirtualKey.Command command) {
        commands.add(command);
        if (command == VirtualKey.Command.UNLOCK_NO_START_ENGINE) {
            locked = false;
        } else if (command == VirtualKey.Command.LOCK) {
            locked = true;
            engineAuthorized = false;
        } else if (command == VirtualKey.Command.AUTHORIZE_START_ENGINE) {
            engineAuthorized = true;
        }
    }

    private static boolean isValidNow(JsonObject claims) {
        long now = System.currentTimeMillis() / 1000L;
        return claims.get("nbf").getAsLong() <= now && now <= claims.get("exp").getAsLong();
    }

    private byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keys.keys.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the phone's signature of nonce|spCounter|command with the key the token binds (cnf). */
    private boolean verifyPhone(byte[] counterAndCommand, byte[] signature) {
        try {
            PublicKey phone = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(claims.get("cnf").getAsString())));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(phone);
            verifier.update(nonce);
            verifier.update(counterAndCommand);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
