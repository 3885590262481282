/*
 * Public entry point over an IInblue service. It stores a service id that most TA commands
 * receive, and it turns the raw byte buffers the service returns into typed results. A single
 * shared instance comes from getInstance, whose first call registers the Android context, detects
 * the device TEE type and builds an InblueSoftTEEService. Fixed-layout buffers are decoded here:
 * 45-byte key records into KeyMetaData, 65-byte signature buffers into SignatureResponse, and
 * two-byte status pairs into PinCodeStatus, PukCodeStatus or GlobalStatus. Error bytes outside an
 * enum's range fall back to OTHER_ERROR instead of failing.
 */
package com.jallazo.inblue.keyring.gto.sdk;

import android.content.Context;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.Utils;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provide public API to be able to drive the TA.
 */

public class KeyRing {

    /**
     * Field sizes in TA buffers. CIDPU, TSRPU, the two date fields and RIGHTS add up to 32+4+4+4+1
     * = 45 bytes, the record length used by InblueSoftTEEService.getCidpuList.
     */
    public static final short ACCESS_ID_SIZE = 32;
    public static final short ACCESS_SIGNATURE_SIZE = 32;
    public static final short VK_START_DATE_PU_SIZE = 4;
    public static final short VK_END_DATE_PU_SIZE = 4;
    public static final short VK_CIDPU_SIZE = 32;
    public static final short VK_TSRPU_SIZE = 4;
    public static final short VK_RIGHTS_SIZE = 1;
    public static final byte RESP_LENGTH_ANSWER_PARAMETERS = 10;

    public static final String TAG = "KeyRing";
    /**
     * Lookup table for bytesToHex; only indexes 0 to 15 are reached, since each nibble is at most
     * 15.
     */
    public static final char[] hexArray = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF".toCharArray();
    /**
     * Shared instance, created lazily by getInstance.
     */
    public static KeyRing instance = null;

    /**
     * Service used to drive the TA
     */
    public IInblue inBlueService;

    public byte[] serviceId;

    public KeyRing(byte[] serviceId, Context context) throws UnsatisfiedLinkError {
        this.serviceId = serviceId;
        AndroidContextResolver.setContext(context);

        // detectAndSetDeviceTeeType both returns the type and records it for the device. In either
        // branch an InblueSoftTEEService is built.
        Utils.TEE_TYPE teeType = TaAdmin.detectAndSetDeviceTeeType(context);

        if (teeType == Utils.TEE_TYPE.TRUSTONIC_TEE) {
            inBlueService = new InblueSoftTEEService(serviceId, context);
        } else {
            inBlueService = new InblueSoftTEEService(serviceId, context);
        }
    }

    /**
     * Two characters per byte, high nibble first. For byte 0x3C, v is 60, so hexArray[3] and
     * hexArray[12] give "3C". Masking with 0xFF turns negative bytes such as -1 into 255, "FF",
     * instead of a negative index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static KeyRing getInstance(byte[] serviceId, Context context) {
        // Only the first call constructs; later calls keep the existing service and ignore their
        // context, but replace serviceId for every holder of the instance.
        if (instance == null) {
            instance = new KeyRing(serviceId, context);
        } else {
            instance.serviceId = serviceId;
        }
        return instance;
    }

    /**
     * Calculates the response for the given parameters inside the TA.
     *
     * @param parameter  the parameters to process
     * @param pot        the pot value
     * @param signature  the signature to use; its length is the length of the result
     * @param nbResp     the number of responses
     * @param resp       the response value
     * @param indexParam the parameter index
     * @return the calculated response.
     * @throws InblueException
     */
    public byte[] calculateResponse(byte[] parameter, byte pot, byte[] signature, byte nbResp,
            byte resp, byte indexParam) throws InblueException {

        return inBlueService.calculateResponse(serviceId, parameter, pot, signature, nbResp, resp, indexParam);
    }

    public byte[] calculateSSync(byte[] growPuDate, byte[] sidPu) throws InblueException {
        return inBlueService.calculateSSync(serviceId, growPuDate, sidPu);
    }

    public SignatureResponse calculateSignature(byte[] serviceId, byte[] challenge) throws InblueException {
        // Uses the serviceId argument, not the stored field. The 65-byte result is split by
        // SignatureResponse.
        return new SignatureResponse(inBlueService.calculateSignature(serviceId, challenge));
    }

    public int checkInitKey() throws InblueException {
        return inBlueService.checkInitKey();
    }

    public int confirmOwnership(byte[] savePuDate, byte rightsPu, byte[] accessId)
            throws InblueException {
        return inBlueService.confirmOwnership(serviceId, savePuDate, rightsPu, accessId);
    }

    public byte[] getAccessId() throws InblueException {

        return inBlueService.getAccessId();
    }

    public GlobalStatus getGlobalStatus() throws InblueException {

        byte[] globalStatus = inBlueService.getGlobalStatus(serviceId);
        // Byte 0 becomes sidprSet and byte 1 becomes keyRingFull, each true when nonzero.
        return new GlobalStatus(globalStatus[0], globalStatus[1]);
    }

    public byte[] getMaxNumberOfKeys() throws InblueException {

        return inBlueService.getMaxNumberOfKeys();
    }

    public PinCodeStatus getPinCodeStatus() throws InblueException {

        byte[] pinCodeStatus = inBlueService.getPinCodeStatus();
        // Byte 0 is the remaining attempts and byte 1 the error code.
        return new PinCodeStatus(pinCodeStatus[0], pinCodeStatus[1]);
    }

    public PukCodeStatus getPukCodeStatus() throws InblueException {

        byte[] pukCodeStatus = inBlueService.getPukCodeStatus();
        return new PukCodeStatus(pukCodeStatus[0], pukCodeStatus[1]);
    }

    public byte[] getSidpu() throws InblueException {

        return inBlueService.getSidpu();
    }

    public byte[] getVersion() throws InblueException {

        return inBlueService.getVersion();
    }

    public PinCodeStatus presentPinCode(byte[] previousPinCode, byte[] newPinCode) throws InblueException {

        // Defaults the settings byte to ENABLE_TSR, value 1.
        return presentPinCode(previousPinCode, newPinCode, PinCodeFunctionality.ENABLE_TSR);
    }

    public int remoteService(byte[] serviceId) throws InblueException {
        // Uses the serviceId argument rather than the stored one; the returned status code is not
        // interpreted here.
        return inBlueService.remoteService(serviceId);
    }

    /**
     * This method returns the public metadata of all the keys.
     *
     * @return the list of key metadata.
     * @throws InblueException
     */
    public ArrayList<KeyMetaData> requestCidpuList() throws InblueException {
        byte[] serviceId = new byte[(byte) this.serviceId.length];
        for(int i = 0; i < this.serviceId.length; i++){
            serviceId[i] = this.serviceId[i];
        }
        // The stored serviceId is sent, and each 45-byte record in the returned list becomes one
        // KeyMetaData.
        return KeyMetaData.ArrayListToPublicKeyParameters(inBlueService.getCidpuList(this.serviceId));
    }

    /**
     * This method returns the key parameters for the given signature.
     *
     * @param signature   the signature to get the parameters for.
     * @param compression 1 to get the 32 byte form, any other value for the 64 byte form.
     * @return the key parameters.
     * @throws InblueException
     */
    public byte[] requestParameter(byte[] signature, byte compression) throws InblueException {
        return inBlueService.getKeyParameters(serviceId, signature, compression);
    }

    public PinCodeStatus setPinCode(byte[] previousPinCode, byte[] newPinCode) throws InblueException {
        byte[] pinCodeStatus = inBlueService.setPinCode(previousPinCode, newPinCode);
        return new PinCodeStatus(pinCodeStatus[0], pinCodeStatus[1]);
    }

    public PinCodeStatus unlockPinCode(byte[] pukCode) throws InblueException {
        byte[] pinCodeStatus = inBlueService.unlockPinCode(pukCode);
        return new PinCodeStatus(pinCodeStatus[0], pinCodeStatus[1]);
    }

    public PinCodeStatus presentPinCode(byte[] previousPinCode, byte[] newPinCode, PinCodeFunctionality pinCodeFunctionality) throws InblueException {

        // The chosen functionality goes to the TA as a one-byte settings array.
        byte[] inPinCodeFunctionality = new byte[]{pinCodeFunctionality.get()};

        byte[] pinCodeStatus = inBlueService.presentPinCode(serviceId, previousPinCode, newPinCode, inPinCodeFunctionality);
        return new PinCodeStatus(pinCodeStatus[0], pinCodeStatus[1]);
    }

    /**
     * Byte values sent to the TA as the PIN settings argument.
     */
    public enum PinCodeFunctionality {
        NOTHING((byte) 0),
        ENABLE_TSR((byte) 1);

        public byte value;

        PinCodeFunctionality(byte f) {
            value = f;
        }

        public byte get() {
            return value;
        }
    }

    /**
     * Constant order matters: PinCodeStatus uses the error byte as an index into values(), so
     * ordinal and value coincide (0 to 4).
     */
    public enum PinCodeError {
        NO_ERRROR(0),
        WRONG_PIN(1),
        PIN_BLOCKED(2),
        OTHER_ERROR(3),
        PIN_NOT_SET(4);

        public int value;

        PinCodeError(int v) {
            value = v;

        }
    }

    /**
     * Order matters here too: SignatureResponse indexes values() with byte 64 of the signature
     * buffer, and InblueSoftTEEService writes OTHER_ERROR's ordinal, 3.
     */
    public enum AccessKeysError {
        NO_ERRROR(0),
        NOT_PRESENT(1),
        WRONG_PARAMETER(2),
        OTHER_ERROR(3);

        public int value;

        AccessKeysError(int v) {
            value = v;
        }
    }

    /**
     * Public metadata of one key, split from one 45-byte record into five separate arrays.
     */
    public static class KeyMetaData {
        public final byte[] cidpu;
        public final byte[] endDate;
        public final byte[] rights;
        public final byte[] startDate;
        public final byte[] tsr;

        public KeyMetaData(byte[] cidpu, byte[] tsr, byte[] startDate, byte[] endDate, byte[] rights) {
            this.cidpu = cidpu;
            this.tsr = tsr;
            this.startDate = startDate;
            this.endDate = endDate;
            this.rights = rights;
        }

        public static ArrayList<KeyMetaData> ArrayListToPublicKeyParameters(ArrayList<byte[]> list) {
            ArrayList<KeyMetaData> publicKeyParameters = new ArrayList<KeyMetaData>();

            if (!list.isEmpty()) {
                byte[] sublist;
                byte[] arrayCidpu;
                byte[] arrayTsr;
                byte[] arrayStartDate;
                byte[] arrayEndDate;
                byte[] arrayRights;
                // Offsets worked out: firstByteTsr is 36, firstByteStartDate 40, firstByteEndDate
                // 44 and firstByteRights 45. So the fields are cidpu [0,32), tsr [32,36), start
                // date [36,40), end date [40,44) and rights [44,45). Each variable holds the end
                // of the field it names, not its start.
                int firstByteTsr = (VK_CIDPU_SIZE + VK_TSRPU_SIZE);
                int firstByteStartDate = (firstByteTsr + VK_START_DATE_PU_SIZE);
                int firstByteEndDate = (firstByteStartDate + VK_END_DATE_PU_SIZE);
                int firstByteRights = (firstByteEndDate + VK_RIGHTS_SIZE);

                // Fill the publicKeyParameters ArrayList with cidpu, tsr, startdate, enddate
                // and rights of each key
                for (int i = 0; i < list.size(); ++i) {
                    sublist = list.get(i);
                    // copyOfRange pads with zeros if a record is shorter than the range end,
                    // rather than throwing.
                    arrayCidpu = Arrays.copyOfRange(sublist, 0, VK_CIDPU_SIZE);
                    arrayTsr = Arrays.copyOfRange(sublist, VK_CIDPU_SIZE, firstByteTsr);
                    arrayStartDate = Arrays.copyOfRange(sublist, firstByteTsr, firstByteStartDate);
                    arrayEndDate = Arrays.copyOfRange(sublist, firstByteStartDate, firstByteEndDate);
                    arrayRights = Arrays.copyOfRange(sublist, firstByteEndDate, firstByteRights);
                    publicKeyParameters.add(
                            new KeyMetaData(arrayCidpu, arrayTsr, arrayStartDate, arrayEndDate, arrayRights));
                }
            } else {
                // An empty input gives an empty result; the case is only logged.
                Log.e(TAG, "The list is empty");
            }

            return publicKeyParameters;
        }

        public byte[] getCidpu() {
            return this.cidpu;
        }

        public byte[] getEndDatePu() {
            return this.endDate;
        }

        public byte[] getRights() {
            return this.rights;
        }

        public byte[] getStartDatePu() {
            return this.startDate;
        }

        public byte[] getTsrPu() {
            return this.tsr;
        }
    }

    /**
     * Non-static inner class, so a KeyRing instance is needed to construct one.
     */
    public class GlobalStatus {
        public final boolean sidprSet;
        public final boolean keyRingFull;

        public GlobalStatus(byte sidprSet, byte keyRingFull) {
            this.sidprSet = byteToBoolean(sidprSet);
            this.keyRingFull = byteToBoolean(keyRingFull);
        }

        public boolean isKeyRingFull() {
            return keyRingFull;
        }

        public boolean isSidprSet() {
            return sidprSet;
        }

        private boolean byteToBoolean(byte dataToConvert) {

            // Any nonzero byte reads as true, for example 3 as well as 1.
            return dataToConvert != 0;
        }
    }

    public class PinCodeStatus {
        public final byte attemptsCount;
        public final PinCodeError errorCode;

        public PinCodeStatus(byte attemptsCount, byte errorCode) {

            this.attemptsCount = attemptsCount;

            PinCodeError tempErrorCode;

            try {
                // The error byte indexes values(), so 1 gives WRONG_PIN. A value of 5 or a
                // negative byte throws ArrayIndexOutOfBoundsException and is mapped to
                // OTHER_ERROR.
                tempErrorCode = PinCodeError.values()[errorCode];
            } catch (Exception e) {
                tempErrorCode = PinCodeError.OTHER_ERROR;
            }

            this.errorCode = tempErrorCode;
        }

        public PinCodeError getErrorCode() {
            return errorCode;
        }

        public byte getRemainingAttemptsCount() {
            return attemptsCount;
        }
    }

    public class PukCodeStatus extends PinCodeStatus {
        /**
         * Same two-byte layout and PinCodeError codes as a PIN status.
         */
        public PukCodeStatus(byte attemptsCount, byte errorCode) {
            super(attemptsCount, errorCode);
        }
    }

    public class SignatureResponse {
        public final AccessKeysError errorCode;
        public final byte[] accessId;
        public final byte[] signature;

        public byte[] getAccessId() {
            return accessId;
        }

        public AccessKeysError getErrorCode() {
            return errorCode;
        }

        public byte[] getSignature() {
            return signature;
        }

        public SignatureResponse(byte[] signature) {
            // Bytes 0 to 31 are the signature and bytes 32 to 63 the access id, each copied into
            // its own array.
            this.signature = Arrays.copyOfRange(signature, 0, KeyRing.ACCESS_SIGNATURE_SIZE);
            this.accessId = Arrays.copyOfRange(signature, KeyRing.ACCESS_SIGNATURE_SIZE,
                    KeyRing.ACCESS_SIGNATURE_SIZE + KeyRing.ACCESS_ID_SIZE);
            AccessKeysError accessKeysError;

            try {
                // Byte 64 indexes AccessKeysError.values(), so 2 gives WRONG_PARAMETER. Values of
                // 4 and above, negative bytes, and a buffer without byte 64 become OTHER_ERROR.
                accessKeysError = AccessKeysError.values()[signature[KeyRing.ACCESS_SIGNATURE_SIZE + KeyRing
                        .ACCESS_ID_SIZE]];
            } catch (Exception e) {
                accessKeysError = AccessKeysError.OTHER_ERROR;
            }

            this.errorCode = accessKeysError;
        }
    }
}
