package com.jallazo.inblue.communication.vehicle.sdk.crypto;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.device.scan.OemIdTable;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted part of an InBlue Advertising Data Protocol v3 packet.
 *
 * @see com.jallazo.inblue.communication.vehicle.sdk.ScanInfo
 */
public class EncryptedStatus {
    /**
     * Size of AES blocks.
     */
    public static final int BLOCK_LENGTH = 16;
    /**
     * Index of the status byte in the decrypted block.
     */
    public static final int STATUS_OFFSET = 4;

    /*
     *
     * Protocol Data (scan)
     */

    /*
     * Vehicle Mode
     */
    public static final byte MODE_OFF = 0;//0x00
    public static final byte MODE_ON = 1;//0x01
    public static final byte MODE_LOCKED = 2;//0x02
    public static final byte MODE_UNLOCKED = 3;//0x03
    public static final byte MODE_ALARM = 4;//0x04

    public static final int CUSTOM_BYTE_INDEX = 5;
    public static final int CUSTOM_BYTE_COUNT = 5;

    /**
     * OEM states
     */
    public static final byte OEM_STATE_OFF = 0;//0x00
    public static final byte OEM_STATE_ON = 1;//0x01
    public static final byte OEM_STATE_ACTIVE = 2;//0x02
    public static final byte OEM_STATE_ERROR = 3;//0x03

    public static final int OEM_BYTE_COUNT = 5;

    public static final byte DOOR_OFF = 0;//0x00
    public static final byte DOOR_ON = 1;//0x01
    public static final byte DOOR_OPEN = 2;//0x02

    public byte[] encryptedStatus;

    public EncryptedStatus(byte[] encryptedStatus) {
        this.encryptedStatus = encryptedStatus;
    }

    /**
     * Build EncryptedStatus instance from the given beaconData.
     * The instance will hold the encryptedStatus field.
     *
     * @param beaconData   Byte array containing the whole ManufacturerData section.
     * @param statusOffset Beginning of the encryptedStatus field.
     * @return An EncryptedStatus instance.
     */
    public static EncryptedStatus fromBytes(byte[] beaconData, int statusOffset) throws IllegalArgumentException {

        if (beaconData.length - statusOffset < BLOCK_LENGTH) {
            throw new IllegalArgumentException("Encrypted status should be at least "
                                               + BLOCK_LENGTH + " bytes");
        }
        return new EncryptedStatus(Arrays.copyOfRange(beaconData, statusOffset, statusOffset + BLOCK_LENGTH));
    }

    private byte[] aesDecrypt(byte[] data, byte[] keyBytes) {
        try {
            final Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
            final SecretKeySpec aesKeySpec = new SecretKeySpec(keyBytes, "AES");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
            return aesCipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    /**
     * The encryptedStatus is an AES block containing the following fields:
     * <ul>
     * <li><code>Status byte(4)</code> : status of some basic vehicle triggers</li>
     * <li><code>Specific state(from 5)</code> : depends on OemId</li>
     * </ul>
     * This data block is decrypted in this method and the result is sent back into a new ScanInfo instance.
     *
     * @param scanInfo The ScanInfo already decoded from the clear part of the ManufacturerData.
     * @param key      The AES key.(non-hexadecimal encoded)
     * @return A new {@link ScanInfo} instance holding the decrypted status.
     */
    public ScanInfo decode(ScanInfo scanInfo, byte[] key) {

        byte[] dataBlock = aesDecrypt(this.encryptedStatus, key);

        /*
         * update
         */
        ScanInfo.Builder builder = new ScanInfo.Builder();
        builder
                .setAntennaId(scanInfo.getAntennaId())
                .setChannelId(scanInfo.getChannelId())
                .setMode(scanInfo.getMode())
                .setVersion(scanInfo.getVersion())
                .setResynchro(scanInfo.getResynchro());

        /* Parse data */
        byte statusByte = dataBlock[STATUS_OFFSET];
        boolean trunkAjar = (statusByte & 0x08) == 0;
        boolean trunkLocked = (statusByte & 0x04) != 0;
        boolean ignitionOn = (statusByte & 0x10) != 0;
        boolean lockedVehicle = (statusByte & 0x01) != 0;
        boolean doorAjar = (statusByte & 0x02) == 0;

        builder
                .setTrunkAjarStatus(trunkAjar)
                .setTrunkLockStatus(trunkLocked)
                .setIgnitionStatus(ignitionOn)
                .setLockStatus(lockedVehicle)
                .setDoorsAjarStatus(doorAjar)
                .setEngineStatus((byte) 0)
                .setHoodAjar(false);

        OemIdTable.OemId oemId = OemIdTable.OemId.fromId(scanInfo.getOemId());
        if (oemId != null) {

            CustomerInfo customerInfo = new CustomerInfo();

            switch (oemId) {
                case DAIMLER:
                    byte[] rndPairing = Arrays.copyOfRange(dataBlock, CUSTOM_BYTE_INDEX, CUSTOM_BYTE_INDEX + 4);
                    customerInfo.setDaimlerInfo(new CustomerInfo.DaimlerInfo(rndPairing));
                    break;
                case P2:
                    //$FALL-THROUGH$
                case MIB:
                    boolean keyFob = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x80) != 0;
                    customerInfo.setMIBInfo(new CustomerInfo.MIBInfo(keyFob));

                    boolean frontLeftUnlock = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x40) != 0;
                    boolean frontRightUnlock = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x20) != 0;
                    builder.setCustomStatus1(frontLeftUnlock);
                    builder.setCustomStatus2(frontRightUnlock);
                    break;
                case GEELY:
                    boolean frontLeftOpened = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x80) != 0;
                    boolean frontRightOpened = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x40) != 0;
                    boolean rearLeftOpened = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x20) != 0;
                    boolean rearRightOpened = (byte) (dataBlock[CUSTOM_BYTE_INDEX] & 0x10) != 0;

                    customerInfo.setGeelyInfo(new CustomerInfo.GeelyInfo(
                            frontLeftOpened, frontRightOpened, rearLeftOpened,
                            rearRightOpened, false, false, false, false
                    ));
                    break;
            }
            builder.setCustomerInfo(customerInfo);
        }
        return builder.build();
    }
}
