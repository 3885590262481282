/*
 * Stand-in: the JNI bridge to the inBlue trusted application (a device: the TA runs in the TEE).
 * This is a plain Java TA keeping its state in <files>/tee/inblue-ta.properties, the folder the
 * SDK clears on a new installation. It executes the platform's personalisation messages
 * (remoteService), holds the virtual keys and the PIN, and computes for a key the response to a
 * vehicle's challenge, HMAC-SHA256(vehicle key, challenge | command) cut to the challenge's
 * length, and for the platform the request signature, HMAC-SHA256(HMAC-SHA256(access key, date),
 * string to sign). Return codes: 0 success, non-zero failure.
 *
 * Platform messages: a sequence of [op][fields]: 0x01 personalise: access id (32), access key (32),
 * SIDPU (16), PUK (8 ASCII); 0x02 add key: CIDPU (32), TSR (4), start (4), end (4), rights (1),
 * vehicle key (32); 0x03 remove key: CIDPU (32).
 */
package com.jallazo.inblue.keyring.gto.sdk.connector;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import static com.jallazo.inblue.utils.sdk.Utils.byteArrayToHexString;
import static com.jallazo.inblue.utils.sdk.Utils.concat;
import static com.jallazo.inblue.utils.sdk.Utils.hexStringToByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Connector {
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static final int MAX_KEYS = 10;
    private static final int RECORD = 45;
    private static final int MAX_ATTEMPTS = 3;
    private static final byte OP_PERSONALISE = 1, OP_ADD_KEY = 2, OP_REMOVE_KEY = 3;
    // PIN errors, as KeyRing.PinCodeError
    private static final byte NO_ERROR = 0, WRONG_PIN = 1, BLOCKED = 2, NOT_SET = 4;

    private static Properties state;
    private static File file;

    private Connector() {
    }

    /** Loads the TA's state from this installation's files (again if they were deleted). */
    public static synchronized int openTEE(int login, byte[] taUuid, byte[] data, int flags) throws IOException {
        Context context = AndroidContextResolver.getContext();
        File current = new File(new File(context.getFilesDir(), "tee"), "inblue-ta.properties");
        if (!current.equals(file) || state == null || !current.exists()) {
            file = current;
            state = new Properties();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    state.load(in);
                }
            }
        }
        return OK;
    }

    public static synchronized void closeTEE() {
    }

    /** Every change is written at once. */
    private static void save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            state.store(out, "inBlue TA");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int remoteService(byte[] a, byte[] b, byte[] message, byte[] c, byte[] d) {
        List<String> keys = keys();
        int i = 0;
        while (i < message.length) {
            byte op = message[i++];
            if (op == OP_PERSONALISE && i + 88 <= message.length) {
                put("accessId", Arrays.copyOfRange(message, i, i + 32));
                put("accessKey", Arrays.copyOfRange(message, i + 32, i + 64));
                put("sidpu", Arrays.copyOfRange(message, i + 64, i + 80));
                put("puk", Arrays.copyOfRange(message, i + 80, i + 88));
                state.setProperty("pukAttempts", "" + MAX_ATTEMPTS);
                i += 88;
            } else if (op == OP_ADD_KEY && i + RECORD + 32 <= message.length && keys.size() < MAX_KEYS) {
                String record = byteArrayToHexString(Arrays.copyOfRange(message, i, i + RECORD + 32));
                keys.removeIf(key -> key.startsWith(record.substring(0, 64)));
                keys.add(record);
                i += RECORD + 32;
            } else if (op == OP_REMOVE_KEY && i + 32 <= message.length) {
                String cidpu = byteArrayToHexString(Arrays.copyOfRange(message, i, i + 32));
                keys.removeIf(key -> key.startsWith(cidpu));
                i += 32;
            } else {
                return -1;
            }
        }
        state.setProperty("keys", String.join(",", keys));
        save();
        return OK;
    }

    public static synchronized int calculateResponse(byte[] serviceId, byte[] cidpu, byte[] pot, byte[] challenge,
                                                     byte[] command, byte[] resp, byte[] index, byte[] out) {
        byte[] vehicleKey = vehicleKey(cidpu);
        if (vehicleKey == null || challenge.length > 32) {
            return ERROR;
        }
        byte[] response = hmac(vehicleKey, concat(challenge, command));
        System.arraycopy(response, 0, out, 0, out.length);
        return OK;
    }

    public static synchronized int getKeyParameters(byte[] a, byte[] serviceId, byte[] cidpu, byte[] compression, byte[] out) {
        if (vehicleKey(cidpu) == null) {
            return ERROR;
        }
        new SecureRandom().nextBytes(out);
        return OK;
    }

    /** The platform's input for a TRX synchronisation: the key's CIDPU and the TRX's request. */
    public static synchronized int calculateSSync(byte[] a, byte[] serviceId, byte[] cidpu, byte[] request, byte[] out) {
        if (vehicleKey(cidpu) == null) {
            return ERROR;
        }
        System.arraycopy(cidpu, 0, out, 0, 32);
        System.arraycopy(request, 0, out, 32, Math.min(16, request.length));
        return OK;
    }

    public static synchronized int calculateSignature(byte[] data, byte[] date, byte[] out) {
        byte[] accessKey = get("accessKey");
        if (accessKey == null) {
            out[64] = 1;
            return ERROR;
        }
        System.arraycopy(hmac(hmac(accessKey, date), data), 0, out, 0, 32);
        System.arraycopy(get("accessId"), 0, out, 32, 32);
        out[64] = 0;
        return OK;
    }

    public static synchronized int getAccessId(byte[] out) {
        return copy("accessId", out);
    }

    public static synchronized int getSidpu(byte[] out) {
        return copy("sidpu", out);
    }

    public static synchronized int checkInitKey() {
        return OK;
    }

    public static synchronized int confirmOwnership(byte[] a, byte[] serviceId, byte[] cidpu, byte[] rights, byte[] accessId) {
        return vehicleKey(cidpu) == null ? ERROR : OK;
    }

    public static synchronized int[] getCidpuList(byte[] a, byte[] serviceId, byte[] out) {
        int length = 0;
        for (String key : keys()) {
            System.arraycopy(hexStringToByteArray(key), 0, out, length, RECORD);
            length += RECORD;
        }
        return new int[]{OK, length};
    }

    public static synchronized int getGlobalStatus(byte[] serviceId, byte[] out) {
        out[0] = (byte) (get("sidpu") != null ? 1 : 0);
        out[1] = (byte) (keys().size() >= MAX_KEYS ? 1 : 0);
        return OK;
    }

    public static synchronized int getMaxNumberOfKeys(byte[] out) {
        out[0] = MAX_KEYS;
        return OK;
    }

    public static synchronized int getVersion(byte[] out) {
        out[0] = 1;
        out[1] = 3;
        return OK;
    }

    public static synchronized int getPinCodeStatus(byte[] out) {
        int attempts = attempts("pinAttempts");
        out[0] = (byte) attempts;
        out[1] = get("pin") == null ? NOT_SET : attempts == 0 ? BLOCKED : NO_ERROR;
        return OK;
    }

    public static synchronized int getPukCodeStatus(byte[] out) {
        int attempts = attempts("pukAttempts");
        out[0] = (byte) attempts;
        out[1] = attempts == 0 ? BLOCKED : NO_ERROR;
        return OK;
    }

    /** Sets the PIN; once one is set, currentPin must be it. */
    public static synchronized int setPinCode(byte[] currentPin, byte[] newPin, byte[] out) {
        if (get("pin") != null && checkPin(currentPin, out) != NO_ERROR) {
            return ERROR;
        }
        put("pin", newPin);
        state.setProperty("pinAttempts", "" + MAX_ATTEMPTS);
        save();
        out[0] = MAX_ATTEMPTS;
        out[1] = NO_ERROR;
        return OK;
    }

    /** Checks the PIN for a key (the key's CIDPU comes first). */
    public static synchronized int presentPinCode(byte[] a, byte[] serviceId, byte[] cidpu, byte[] pin, byte[] settings, byte[] out) {
        if (get("pin") == null) {
            out[0] = MAX_ATTEMPTS;
            out[1] = NOT_SET;
            return ERROR;
        }
        return checkPin(pin, out) == NO_ERROR ? OK : ERROR;
    }

    public static synchronized int unlockPinCode(byte[] puk, byte[] out) {
        int attempts = attempts("pukAttempts");
        if (attempts > 0 && Arrays.equals(puk, get("puk"))) {
            state.setProperty("pinAttempts", "" + MAX_ATTEMPTS);
            state.setProperty("pukAttempts", "" + MAX_ATTEMPTS);
            save();
            out[0] = MAX_ATTEMPTS;
            out[1] = NO_ERROR;
            return OK;
        }
        attempts = Math.max(0, attempts - 1);
        state.setProperty("pukAttempts", "" + attempts);
        save();
        out[0] = (byte) attempts;
        out[1] = attempts == 0 ? BLOCKED : WRONG_PIN;
        return ERROR;
    }

    private static byte checkPin(byte[] pin, byte[] out) {
        int attempts = attempts("pinAttempts");
        if (attempts > 0 && Arrays.equals(pin, get("pin"))) {
            attempts = MAX_ATTEMPTS;
        } else {
            attempts = Math.max(0, attempts - 1);
        }
        state.setProperty("pinAttempts", "" + attempts);
        save();
        out[0] = (byte) attempts;
        out[1] = attempts == MAX_ATTEMPTS ? NO_ERROR : attempts == 0 ? BLOCKED : WRONG_PIN;
        return out[1];
    }

    private static int attempts(String name) {
        return Integer.parseInt(state.getProperty(name, "" + MAX_ATTEMPTS));
    }

    private static byte[] vehicleKey(byte[] cidpu) {
        String prefix = byteArrayToHexString(cidpu);
        for (String key : keys()) {
            if (key.startsWith(prefix)) {
                return hexStringToByteArray(key.substring(RECORD * 2));
            }
        }
        return null;
    }

    private static List<String> keys() {
        String keys = state.getProperty("keys", "");
        return keys.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(keys.split(",")));
    }

    private static int copy(String name, byte[] out) {
        byte[] value = get(name);
        if (value == null) {
            return ERROR;
        }
        System.arraycopy(value, 0, out, 0, out.length);
        return OK;
    }

    private static byte[] get(String name) {
        String value = state.getProperty(name);
        return value == null ? null : hexStringToByteArray(value);
    }

    private static void put(String name, byte[] value) {
        state.setProperty(name, byteArrayToHexString(value));
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
