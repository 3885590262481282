/*
 * Stand-in: the keys of the vehicles' Bluetooth boxes (see BleBox), shared by the backend, which
 * gives a started booking its token and session key, and the box, which checks them. Each box has
 * its own secret, derived here from its device id. Plain Java: the backend calls it off Android.
 *
 * Token (29 bytes, sent in base64): [0] version 1, [1..4] not before, [5..8] not after (epoch
 * seconds, little-endian), [9..10] the command masks allowed (little-endian), [11..18] a random key
 * id, [19..28] the first 10 bytes of HMAC-SHA1(box secret, bytes 0..18).
 * Session key (base64): HMAC-SHA1(box secret, "session" + bytes 0..18).
 */
package stubs.box;

import static com.dalvirex.ble.BleConstants.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BoxKeys {
    public static final int TOKEN_LENGTH = 29;
    static final int SIGNED_LENGTH = 19;
    /** Every command the box knows: the app's car-control masks (constants, so no Android class is loaded) */
    public static final int ALL_COMMANDS = CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE | CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN
            | CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK | CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK | CAR_CONTROL_CMD_MASK_BOARD_RESET
            | CAR_CONTROL_CMD_MASK_GSM_RESET | CAR_CONTROL_CMD_MASK_GPRS_RESET | CAR_CONTROL_CMD_MASK_BLE_RESET
            | CAR_CONTROL_CMD_MASK_TRIGGER_RELAY | CAR_CONTROL_CMD_MASK_TRIGGER_DISCONNECT;

    private BoxKeys() {
    }

    /** {token, session key}, both base64, for the box deviceId, valid between the two epoch seconds. */
    public static String[] issue(String deviceId, long notBefore, long notAfter, int allowedCommands) {
        byte[] keyId = new byte[8];
        new SecureRandom().nextBytes(keyId);
        byte[] signed = ByteBuffer.allocate(SIGNED_LENGTH).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1)
                .putInt((int) notBefore).putInt((int) notAfter).putShort((short) allowedCommands).put(keyId).array();
        byte[] secret = secret(deviceId);
        byte[] token = ByteBuffer.allocate(TOKEN_LENGTH).put(signed)
                .put(Arrays.copyOf(hmacSha1(secret, signed), 10)).array();
        Base64.Encoder base64 = Base64.getEncoder();
        return new String[]{base64.encodeToString(token), base64.encodeToString(sessionKey(secret, signed))};
    }

    static byte[] secret(String deviceId) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(("glide-box/" + deviceId).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sessionKey(byte[] secret, byte[] signed) {
        return hmacSha1(secret, ByteBuffer.allocate(7 + signed.length)
                .put("session".getBytes(StandardCharsets.US_ASCII)).put(signed).array());
    }

    static byte[] hmacSha1(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
