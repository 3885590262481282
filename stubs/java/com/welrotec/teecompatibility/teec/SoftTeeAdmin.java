/*
 * Stand-in: the SoftTEE device, the software TEE that the vendor's native library provides, seen
 * through its Java admin facade. Its state (TEE id, bootstrap keyset and status, user data) lives
 * in the app's private preferences, as the native TEE keeps it in the app's private files.
 */
package com.welrotec.teecompatibility.teec;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.welrotec.teecompatibility.bsa.protocol.bootstrap.BootstrapManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class SoftTeeAdmin {

    /** Bootstrap protocol the TEE accepts (2.1). */
    public static final short PROTOCOL_VERSION = 0x201;
    public static final int BOOTSTRAP_NOT_DONE = 0;
    public static final int BOOTSTRAP_DONE = 2;
    public static final int ERROR = -2;

    private static final String STORE = "softtee_device";
    private static SoftTeeAdmin instance;

    public static synchronized SoftTeeAdmin getInstance() {
        if (instance == null) {
            instance = new SoftTeeAdmin();
        }
        return instance;
    }

    private SharedPreferences store() {
        return AndroidContextResolver.getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private byte[] read(String key) {
        String hex = store().getString(key, null);
        return hex == null ? null : HexStringHelper.hexaToBytes(hex);
    }

    private void write(String key, byte[] value) {
        store().edit().putString(key, HexStringHelper.convertBytesToHex(value)).commit();
    }

    /** The 16-byte TEE id, made once per installation. */
    public synchronized byte[] getTeeId() {
        byte[] id = read("teeId");
        if (id == null) {
            id = new byte[16];
            new SecureRandom().nextBytes(id);
            write("teeId", id);
        }
        return id;
    }

    public synchronized void setTeeId(byte[] teeId) {
        if (teeId != null) {
            write("teeId", teeId);
        }
    }

    /** Binds user data (PIN entry, device binding) to the TEE: 0, or ERROR for no data. */
    public int _setUserData(byte[] data) {
        if (data == null || data.length == 0) {
            return ERROR;
        }
        write("userData", data);
        return 0;
    }

    /** The characters the secure keypad offers. */
    public byte[] _getSkCharset() {
        return "0123456789".getBytes(StandardCharsets.UTF_8);
    }

    /** 0 once bootstrapped, 1 before; -1 would mean tampering. */
    public int _checkTeeStatus() {
        return _bootstrapStatus() == BOOTSTRAP_DONE ? 0 : 1;
    }

    /** 0 not done, 2 done. */
    public int _bootstrapStatus() {
        return store().getInt("bootstrap", BOOTSTRAP_NOT_DONE);
    }

    /** Nothing to prepare before installing a trusted application. */
    public int _preInstallation() {
        return 0;
    }

    /**
     * Takes the keyset the bootstrap server sent (enc) with its MAC, which must be the device-key
     * signature of enc (BootstrapManager.sign). The keyset id is the first 16 bytes of
     * SHA-256(enc). A wrong protocol, a missing part or a wrong MAC is refused.
     */
    public synchronized int _bootstrap(short version, byte[] enc, byte[] mac) {
        if (version != PROTOCOL_VERSION || enc == null || enc.length == 0 || mac == null) {
            return ERROR;
        }
        try {
            if (!MessageDigest.isEqual(mac, BootstrapManager.sign(getTeeId(), enc))) {
                return ERROR;
            }
            write("keyset", Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(enc), 16));
        } catch (GeneralSecurityException e) {
            return ERROR;
        }
        store().edit().putInt("bootstrap", BOOTSTRAP_DONE).commit();
        return 0;
    }

    /** The id of the keyset in use; all zeros before the first bootstrap. */
    public byte[] _getCurrentKeysetUUID() {
        byte[] keyset = read("keyset");
        return keyset == null ? new byte[16] : keyset;
    }

    /**
     * The device information block: (type, length, value) for the bootstrap status (0 not done,
     * 1 key rotation needed, 2 done), the SDK version (major, minor, fix, target platform
     * 2 = development, build name, build rotation) and the root detection (0 = not rooted).
     */
    public byte[] _getDeviceInfos() {
        return new byte[]{
                1, 1, (byte) _bootstrapStatus(),
                2, 6, 1, 0, 0, 2, 'S', 0,
                3, 1, 0};
    }
}
