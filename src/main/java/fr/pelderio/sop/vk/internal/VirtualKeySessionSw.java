package fr.pelderio.sop.vk.internal;

import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Software implementation of a virtual key session.
 *
 * <p>The car advertises manufacturer data {@code [service flags][identity (8 bytes)]}; the
 * identity changes every identityKeyPeriod seconds and is one of the key's identity keys.
 * On the GATT service, the phone writes frames to REQUEST and the car answers on RESPONSE:
 * <pre>
 * HELLO      01 token                          -> CHALLENGE   81 status nonce(16) carSig(nonce)
 * PROVISION  02 payload (ECU message)          -> PROVISIONED 82 status
 * COMMAND    03 spSeq(4) cmd spSig(nonce|spSeq|cmd)
 *                                              -> RESULT      83 status carSeq(4) cmd carSig(nonce|carSeq|status|cmd)
 * </pre>
 * The phone signs with the SDK key (SpIdentity), the car with the key of carPublicKeyJwk.
 * Both sequence counters only grow; they are kept in SessionData.
 */
public class VirtualKeySessionSw implements VirtualKeySession {

    public static final UUID SERVICE_UUID = UUID.fromString("5b1e0001-8f6c-4b8e-9f3a-3c6d1a2b7e40");
    public static final UUID REQUEST_UUID = UUID.fromString("5b1e0002-8f6c-4b8e-9f3a-3c6d1a2b7e40");
    public static final UUID RESPONSE_UUID = UUID.fromString("5b1e0003-8f6c-4b8e-9f3a-3c6d1a2b7e40");

    /** Company id of the advertisement's manufacturer data */
    public static final int MANUFACTURER_ID = 0xFFFF;
    /** Service flag: the car accepts virtual keys */
    public static final int SERVICE_FLAG_VK = 0x01;
    public static final int IDENTITY_LENGTH = 8;
    public static final int NONCE_LENGTH = 16;

    public static final byte FRAME_HELLO = 0x01;
    public static final byte FRAME_PROVISION = 0x02;
    public static final byte FRAME_COMMAND = 0x03;
    public static final byte FRAME_CHALLENGE = (byte) 0x81;
    public static final byte FRAME_PROVISIONED = (byte) 0x82;
    public static final byte FRAME_RESULT = (byte) 0x83;

    public static final int STATUS_OK = 0;
    public static final int STATUS_BAD_TOKEN = 1;
    public static final int STATUS_KEY_NOT_VALID = 2;
    public static final int STATUS_NOT_PROVISIONED = 3;
    public static final int STATUS_BAD_SIGNATURE = 4;
    public static final int STATUS_REPLAY = 5;
    public static final int STATUS_NOT_ALLOWED = 6;
    public static final int STATUS_BAD_PAYLOAD = 7;
    public static final int STATUS_BAD_FRAME = 8;
    private static final String[] STATUS_NAMES = {"OK", "BAD_TOKEN", "KEY_NOT_VALID", "NOT_PROVISIONED",
            "BAD_SIGNATURE", "REPLAY", "NOT_ALLOWED", "BAD_PAYLOAD", "BAD_FRAME"};

    public static final int STATE_NEW = 0;
    public static final int STATE_PROVISIONED = 1;

    /** Persistent part of a session, one row per virtual key */
    @Entity(tableName = "sessiondata")
    public static class SessionData {
        @PrimaryKey
        public long vkId;
        public int state;
        public long spSeqCounter;
        public long carSeqCounter;
        public String btAddress;
    }

    public final VirtualKey mVirtualKey;
    public final SessionData mData;
    public final VirtualKeyDao mDao;
    public final Executor mDbExecutor;
    public final SpIdentity mSpIdentity;
    /** Challenge of the current connection, set by a valid CHALLENGE frame */
    public byte[] mNonce;

    public VirtualKeySessionSw(VirtualKey virtualKey, SessionData data, VirtualKeyDao dao,
                               Executor dbExecutor, SpIdentity spIdentity) {
        mVirtualKey = virtualKey;
        mData = data;
        mDao = dao;
        mDbExecutor = dbExecutor;
        mSpIdentity = spIdentity;
    }

    /** Reads the stored session of the key, or starts a new one. Runs on the database thread. */
    public static VirtualKeySessionSw loadOrCreate(VirtualKey virtualKey, VirtualKeyDao dao,
                                                   Executor dbExecutor, SpIdentity spIdentity) {
        SessionData data = dao.getSessionData(virtualKey.getId());
        if (data == null) {
            data = new SessionData();
            data.vkId = virtualKey.getId();
            data.state = STATE_NEW;
        }
        return new VirtualKeySessionSw(virtualKey, data, dao, dbExecutor, spIdentity);
    }

    public static String statusName(int status) {
        return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : "STATUS_" + status;
    }

    @Override
    public VirtualKey getVirtualKey() {
        return mVirtualKey;
    }

    @Override
    public boolean isProvisioned() {
        return mData.state == STATE_PROVISIONED;
    }

    @Override
    public String getBtAddress() {
        return mData.btAddress;
    }

    @Override
    public void delete() {
        mDao.deleteSessionData(mVirtualKey.getId());
    }

    public void setBtAddress(String btAddress) {
        if (!btAddress.equals(mData.btAddress)) {
            mData.btAddress = btAddress;
            save();
        }
    }

    public void setProvisioned() {
        mData.state = STATE_PROVISIONED;
        save();
    }

    private void save() {
        final SessionData copy = new SessionData();
        copy.vkId = mData.vkId;
        copy.state = mData.state;
        copy.spSeqCounter = mData.spSeqCounter;
        copy.carSeqCounter = mData.carSeqCounter;
        copy.btAddress = mData.btAddress;
        mDbExecutor.execute(() -> mDao.insertSessionData(copy));
    }

    /**
     * Identity advertised by the car at the given time, or null outside the key's identity keys.
     * Period 0 uses identityKeyFirst, period n uses the n-th slot of identityKeys.
     */
    public byte[] getIdentity(long epochSeconds) {
        long period = mVirtualKey.getIdentityKeyPeriod();
        if (period <= 0 || epochSeconds < mVirtualKey.getIdentityKeyStartTime()) {
            return null;
        }
        long index = (epochSeconds - mVirtualKey.getIdentityKeyStartTime()) / period;
        if (index == 0) {
            return mVirtualKey.getIdentityKeyFirst();
        }
        byte[] keys = mVirtualKey.getIdentityKeys();
        long offset = (index - 1) * IDENTITY_LENGTH;
        if (keys == null || offset + IDENTITY_LENGTH > keys.length) {
            return null;
        }
        return Arrays.copyOfRange(keys, (int) offset, (int) offset + IDENTITY_LENGTH);
    }

    @Override
    public boolean isAdvertisement(byte[] advertisement, Pair<Integer, Integer> servicesMask) {
        byte[] data = findManufacturerData(advertisement);
        if (data == null || data.length < 1 + IDENTITY_LENGTH) {
            return false;
        }
        if ((data[0] & servicesMask.first) != servicesMask.second) {
            return false;
        }
        byte[] identity = Arrays.copyOfRange(data, 1, 1 + IDENTITY_LENGTH);
        long now = System.currentTimeMillis() / 1000L;
        // The previous period is accepted too, for a car whose clock lags behind the phone's
        return Arrays.equals(identity, getIdentity(now))
                || Arrays.equals(identity, getIdentity(now - mVirtualKey.getIdentityKeyPeriod()));
    }

    /** The manufacturer data of MANUFACTURER_ID in a raw scan record, without the company id. */
    public static byte[] findManufacturerData(byte[] advertisement) {
        int i = 0;
        while (advertisement != null && i + 1 < advertisement.length) {
            int length = advertisement[i] & 0xFF;
            if (length == 0 || i + 1 + length > advertisement.length) {
                break;
            }
            int type = advertisement[i + 1] & 0xFF;
            if (type == 0xFF && length >= 3) {
                int company = (advertisement[i + 2] & 0xFF) | ((advertisement[i + 3] & 0xFF) << 8);
                if (company == MANUFACTURER_ID) {
                    return Arrays.copyOfRange(advertisement, i + 4, i + 1 + length);
                }
            }
            i += 1 + length;
        }
        return null;
    }

    public byte[] helloFrame() {
        mNonce = null;
        byte[] token = mVirtualKey.getToken().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(1 + token.length).put(FRAME_HELLO).put(token).array();
    }

    public static byte[] provisionFrame(String payload) {
        byte[] bytes = Base64.decode(payload, Base64.NO_WRAP);
        return ByteBuffer.allocate(1 + bytes.length).put(FRAME_PROVISION).put(bytes).array();
    }

    /** Checks a CHALLENGE frame and keeps its nonce. Returns the car's status, or a local one. */
    public int onChallenge(byte[] frame) {
        if (frame.length < 2 || frame[0] != FRAME_CHALLENGE) {
            return STATUS_BAD_FRAME;
        }
        int status = frame[1];
        if (status != STATUS_OK) {
            return status;
        }
        if (frame.length <= 2 + NONCE_LENGTH) {
            return STATUS_BAD_FRAME;
        }
        byte[] nonce = Arrays.copyOfRange(frame, 2, 2 + NONCE_LENGTH);
        if (!verifyCar(nonce, Arrays.copyOfRange(frame, 2 + NONCE_LENGTH, frame.length))) {
            return STATUS_BAD_SIGNATURE;
        }
        mNonce = nonce;
        return STATUS_OK;
    }

    public static int onProvisioned(byte[] frame) {
        return frame.length < 2 || frame[0] != FRAME_PROVISIONED ? STATUS_BAD_FRAME : frame[1];
    }

    /** The next COMMAND frame; raises the phone's sequence counter. */
    public byte[] commandFrame(VirtualKey.Command command) throws GeneralSecurityException {
        long spSeq = mData.spSeqCounter + 1;
        byte[] signed = ByteBuffer.allocate(NONCE_LENGTH + 5).put(mNonce).putInt((int) spSeq)
                .put((byte) command.code).array();
        byte[] signature = mSpIdentity.sign(signed);
        mData.spSeqCounter = spSeq;
        save();
        return ByteBuffer.allocate(6 + signature.length).put(FRAME_COMMAND).putInt((int) spSeq)
                .put((byte) command.code).put(signature).array();
    }

    /**
     * Checks a RESULT frame for the command sent: the car's signature, then that its sequence
     * counter went up. Returns the car's status, or a local one.
     */
    public int onResult(byte[] frame, VirtualKey.Command command) {
        if (frame.length < 8 || frame[0] != FRAME_RESULT || frame[6] != command.code) {
            return STATUS_BAD_FRAME;
        }
        int status = frame[1];
        long carSeq = ByteBuffer.wrap(frame, 2, 4).getInt() & 0xFFFFFFFFL;
        byte[] signed = ByteBuffer.allocate(NONCE_LENGTH + 6).put(mNonce).putInt((int) carSeq)
                .put((byte) status).put((byte) command.code).array();
        if (!verifyCar(signed, Arrays.copyOfRange(frame, 7, frame.length))) {
            return STATUS_BAD_SIGNATURE;
        }
        if (carSeq <= mData.carSeqCounter) {
            return STATUS_REPLAY;
        }
        mData.carSeqCounter = carSeq;
        save();
        return status;
    }

    private boolean verifyCar(byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(parseJwk(mVirtualKey.getCarPublicKeyJwk()));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            return false;
        }
    }

    /** EC P-256 public key from its JWK form {"kty":"EC","crv":"P-256","x":..,"y":..}. */
    public static PublicKey parseJwk(@NonNull String jwk) throws JSONException, GeneralSecurityException {
        JSONObject json = new JSONObject(jwk);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        ECPoint point = new ECPoint(new BigInteger(1, Base64.decode(json.getString("x"), flags)),
                new BigInteger(1, Base64.decode(json.getString("y"), flags)));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
    }
}
