package com.jallazo.inblue.communication.vehicle.sdk.crypto;

import android.text.TextUtils;

import androidx.annotation.Size;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.device.scan.BaseScanParser;
import com.jallazo.inblue.communication.vehicle.sdk.device.scan.CryptedId;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * Class to decode Scan Info from Manufacturer Data field.
 */
public final class ManufacturerDataDecoder extends BaseScanParser {

    public static final String LOG_TAG = "InBlueCom." + ManufacturerDataDecoder.class.getSimpleName();

    public static final int MIN_DATA_LENGTH = 34;

    public static final int CRYPTED_ID_OFFSET = 12;
    public static final int CRYPTED_ID_LENGTH = 8;

    public static final int MODE_INDEX = 4;

    public static final int STATUS_OFFSET = 17;

    public static final int OEM_ID_INDEX = 33;

    /**
     * Parse the ManufacturerData (beacon) and decode an InBlue Advertising Data Protocol v3 packet.
     *
     * @param beaconData ManufacturerData section to decode.
     * @param key        The AES-128 key (hexadecimal) used to decode the encryptedStatus data.
     *                   Null or empty to skip the decryption.
     * @return ScanInfo instance.
     * @see ScanInfo
     */
    public static ScanInfo parseScanInfo(byte[] beaconData,
                                         String key)
            throws IllegalArgumentException {
        if (beaconData.length < MIN_DATA_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        /*
         * create ScanMode corresponding
         */

        ScanInfo.Builder buildScanInfo = new ScanInfo.Builder();

        buildScanInfo.setVersion(getProtocolVersion(beaconData));
        buildScanInfo.setAntennaId((byte) ((~((beaconData[1] & 0xC0) >> 6)) & 0x03));
        buildScanInfo.setChannelId((byte) (beaconData[1] & 0x03));

        ScanMode.BuilderProtocolV3 builderProtocolV3 = new ScanMode.BuilderProtocolV3();
        ScanMode scanMode = builderProtocolV3.build((byte) (beaconData[MODE_INDEX] & 0x07));
        buildScanInfo.setMode(scanMode);

        buildScanInfo.setResynchro((short) (((beaconData[2] & 0xFF) << 8) | (beaconData[3] & 0xFF)));

        /*
         * OEM ID
         */
        if (beaconData.length > OEM_ID_INDEX) {
            buildScanInfo.setOemId(beaconData[OEM_ID_INDEX]);
        } else {
            LogManager.w(LOG_TAG, "Manufacturer data does not contain enough data to get OEM_ID");
        }

        ScanInfo scanInfo = buildScanInfo.build();

        /* Decrypt whole custom data and update the buildScanInfo */
        if (!TextUtils.isEmpty(key)) {
            byte[] aesKeyBytes = Utils.hexStringToByteArray(key.substring(0, 32));
            EncryptedStatus encryptedStatus = EncryptedStatus.fromBytes(beaconData, STATUS_OFFSET);
            scanInfo = encryptedStatus.decode(scanInfo, aesKeyBytes);
        }

        return scanInfo;
    }

    /**
     * Extract Crypted ID from Manufacturer Data field.
     *
     * @param beaconData ManufacturerData section to decode.
     * @return Crypted ID.
     * @see CryptedId
     */
    public static CryptedId getCryptedId(@Size(min = 12) byte[] beaconData) throws IllegalArgumentException {
        return getCryptedId(beaconData, CRYPTED_ID_OFFSET, CRYPTED_ID_LENGTH);
    }

    /**
     * Compute the CryptedID algorithm with Vehicle AES16 key and random
     *
     * @param beaconData              ManufacturerData section to decode.
     * @param cryptedIdPairingAesKeys Candidate AES keys, hexadecimal encoded.
     * @return The matching key, or an empty string if none matches.
     */
    public static String findMatchingId(byte[] beaconData,
                                        ArrayList<String> cryptedIdPairingAesKeys) {
        if (beaconData.length < MIN_DATA_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        String cidpu = "";

        CryptedId mCryptedId = null;
        try {
            mCryptedId = getCryptedId(beaconData);
        } catch (IllegalArgumentException e) {
            LogManager.e(LOG_TAG, "error when getting matching Cidpu: " + e.getMessage(), e);
        }

        if (mCryptedId != null) {

            CryptedIdRandom cryptedIdRandom = new CryptedIdRandom(mCryptedId.getRandom());
            CryptedIdResponse cryptedIdResponse = new CryptedIdResponse(mCryptedId.getResponse());

            for (String s : cryptedIdPairingAesKeys) {
                CryptedIdResponse computedCryptedId = CryptedIdResponse.fromRandom(Utils.hexStringToByteArray(s), cryptedIdRandom);
                if (cryptedIdResponse.equals(computedCryptedId)) {
                    return s;
                }
            }
        }
        return cidpu;
    }
}
