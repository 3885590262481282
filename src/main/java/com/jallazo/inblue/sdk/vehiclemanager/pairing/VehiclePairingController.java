/*
 * Drives BLE pairing with a vehicle and installs vehicle keys through the credentials manager. A
 * QR code given to processQrCode is decrypted, split and checked against its HMAC and OEM id, and
 * the next scanned device in pairing mode is then paired with the QR pin. Without a QR code,
 * handleNewDevice parks an unkeyed device in pairing mode until startPairingWithoutQrCode pairs it
 * with a pin derived from its advertised data. Both paths fetch a sidpu before pairing. The state
 * field is shared by scan callbacks, pairing events and public calls, and it decides which step
 * runs. Results go out through two subjects.
 */
package com.jallazo.inblue.sdk.vehiclemanager.pairing;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;
import com.jallazo.inblue.sdk.virtualkeymanager.Sidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleCid;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleKey;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLib;
import com.jallazo.inblue.utils.sdk.KeyDecryptor;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances hold mutable state with no synchronization. The state field, the parsed QR fields and
 * pinCodes are written from RxJava observer callbacks and library listener callbacks as well as
 * from the public methods.
 */
public class VehiclePairingController {

    public final String logTag = VehiclePairingController.class.getSimpleName();
    /**
     * Start index used when slicing the version out of the decrypted QR bytes.
     */
    public final int DEFAULT_ZERO = 0;

    /**
     * Counted in characters of the scanned string, before hex conversion. Shorter input fails
     * verification without any decryption.
     */
    public final int QR_MIN_LENGTH = 32;

    /**
     * Length of the cidpu, the key material and the HMAC tag in the decrypted QR layout. It equals
     * the 32-byte output size of HMAC-SHA256.
     */
    public final int KEY_LENGTH = 32;
    /**
     * Only half of this, 16 bytes, is taken as the AES-CBC IV in decrypt, which matches the AES
     * block size.
     */
    public final int IV_LENGTH = 32;
    public final int VERSION_LENGTH = 3;
    public final int OEM_ID_LENGTH = 3;
    public final int PIN_LENGTH = 3;

    // Layout of the decrypted QR code: version, OEM id, cidpu, key material, optional pin, HMAC
    public final int OEM_ID_BYTES_LENGTH = OEM_ID_LENGTH;
    /**
     * The resulting offsets into the decrypted QR bytes are: header ends at 6, cidpu at 38, key
     * material at 70 and pin at 73. A code without a pin is therefore 70 + 32 = 102 bytes, and one
     * with a pin is 73 + 32 = 105 bytes.
     */
    public final int HEADER_LENGTH = VERSION_LENGTH + OEM_ID_BYTES_LENGTH;
    public final int CIDPU_END = HEADER_LENGTH + KEY_LENGTH;
    public final int KEY_MATERIAL_END = CIDPU_END + KEY_LENGTH;
    public final int PIN_END = KEY_MATERIAL_END + PIN_LENGTH;
    public final int PAYLOAD_SHORT_END = KEY_MATERIAL_END;

    /**
     * verifyQrCodeData overwrites these once a length matches, before the OEM and HMAC checks.
     * After a rejected code they can therefore hold that code's values.
     */
    public byte[] cidpu;
    public byte[] keyMaterial;
    public byte[] version;
    public byte[] oemIdBytes;
    public byte[] mac;
    /**
     * Hex string of the three pin bytes from the QR code, or null for a code without a pin.
     * handleNewDevice passes it to pairDevice.
     */
    public String pinCode;
    /**
     * Set through setOemId. verifyQrCodeData compares its bytes with the QR OEM bytes, and both
     * key installers copy it into the key.
     */
    public String oemId;
    /**
     * Both are PublishSubjects, so a subscriber only receives errors and events emitted after it
     * subscribes.
     */
    public final PublishSubject<InBlueLibError> errorSubject;
    public final PublishSubject<PairingStatus> eventSubject;
    public InBlueComLib inBlueComLib;
    public CredentialsManager keyManager;
    /**
     * Pins derived from advertised pairing data, keyed by device MAC address. generatePinCode adds
     * entries and startPairingWithoutQrCode reads them.
     */
    public Map<String, String> pinCodes;
    /**
     * requestSidpuUpdate does nothing while this is false.
     */
    public boolean sendEnabled = false;
    /**
     * First device seen in pairing mode without a cidpu while searching. startPairingWithoutQrCode
     * pairs it.
     */
    public InBlueDevice pendingDevice = null;
    /**
     * Set through updateSelectedDevice. The scan listener unpairs it when it is seen in range
     * again.
     */
    public InBlueDevice selectedDevice = null;
    public PairingState state;
    public SpLocalizationLib localization = null;
    /**
     * Copy of the last four-byte pairing data used for a pin. Repeated advertisements carrying the
     * same data do not trigger another derivation.
     */
    public byte[] lastPairingData;
    /**
     * Sidpu fetched for the most recent pairDevice call, exposed by getPairingKey.
     */
    public Sidpu pairingKey;


    /**
     * The listener field initializer runs before this body, so the listener is non-null when
     * registered. The state ends at SEARCHING_FOR_VEHICLE, so an unkeyed device in pairing mode
     * can be picked up right away.
     */
    public VehiclePairingController(InBlueComLib inBlueComLib, CredentialsManager credentialsManager, SpLocalizationLib localization) {
        this.state = PairingState.IDLE;
        this.inBlueComLib = inBlueComLib;
        this.inBlueComLib.addListener(inBlueComLibListener);
        this.keyManager = credentialsManager;

        this.localization = localization;

        this.state = PairingState.SEARCHING_FOR_VEHICLE;


        this.errorSubject = PublishSubject.create();
        this.eventSubject = PublishSubject.create();

        pinCodes = new HashMap<>();

    }

    /**
     * Pair the given device
     *
     * @param device the device to pair
     * @param pin the pin, or {@code null} to pair without one
     * @param pairingKey the sidpu kept as pairing key
     */
    private void pairDevice(InBlueDevice device, String pin, Sidpu pairingKey) {

        // Without a communication library nothing is paired and pairingKey keeps its previous
        // value.
        if (inBlueComLib != null) {
            this.pairingKey = pairingKey;
            // A null pin selects the pair overload without a pin. QR codes without pin bytes, and
            // devices with no derived pin, take this path.
            if (pin != null) {
                inBlueComLib.pair(device, InBlueComLib.CommunicationType.BLE, pin);
            } else {
                inBlueComLib.pair(device, InBlueComLib.CommunicationType.BLE);
            }
        }
    }

    /**
     * Builds a vehicle key from hex fields and installs it. The header is encrypted under the key
     * material with a zero IV, then encrypted again under the same key material with the sidpu
     * bytes as IV. Both steps use NoPadding, so the header must come to a multiple of 16 bytes.
     */
    private void installVehicleKey(String sidpuHex, String keyMaterialHex, String oemIdHex, String cidpuHex, String pinCodeHex, String versionHex) {
        VehicleKey.Builder keyData = new VehicleKey.Builder();

        // The plaintext is the 0xF0 marker, the version, the OEM id and two zero fields. The key
        // material serves as the AES key.
        byte[] vehiclePayload = aesCbcEncrypt(
                (byte) 0xF0,
                Utils.hexStringToByteArray(versionHex),
                Utils.hexStringToByteArray(oemIdHex),
                Utils.hexStringToByteArray("00000000"),
                Utils.hexStringToByteArray("00000000"),
                Utils.hexStringToByteArray(keyMaterialHex)
        );

        SecretKeySpec secKey = new SecretKeySpec(Utils.hexStringToByteArray(keyMaterialHex), "AES");
        Cipher cipher;
        // Stays null if any cipher step throws, because each exception is only printed.
        String vehiclePayloadEnc = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(Utils.hexStringToByteArray(sidpuHex)));
            byte[] encVpa = cipher.doFinal(vehiclePayload);

            vehiclePayloadEnc = Utils.byteArrayToHexString(encVpa);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        LogManager.d(logTag, "" + vehiclePayloadEnc);

        // The stored payload is, in this order: the encrypted header in hex, sixteen zero hex
        // digits, then the version, pin and cidpu hex.
        String payloadStr = vehiclePayloadEnc + "0000000000000000" + versionHex + "" + pinCodeHex + cidpuHex;

        // The OEM id put into the key comes from the oemId field, not from the oemIdHex argument.
        keyData.setCidpu(Utils.hexStringToByteArray(cidpuHex)).setPinCode(Utils.hexStringToByteArray(pinCodeHex)).setPayload(Utils.hexStringToByteArray(payloadStr)).setOemId(oemId);

        // Without a credentials manager the key is built but not installed, and no event is
        // emitted.
        if (null != keyManager) {
            keyManager.installNewVehicleKey(keyData.build()).subscribe(new Observer<Integer>() {

                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "installNewVehicleKey onSubscribe()");
                }

                @Override
                public void onNext(Integer integer) {
                    LogManager.i(logTag, "installNewVehicleKey onNext(): " + integer);

                    // Success and failure both return the controller to SEARCHING_FOR_VEHICLE, so
                    // later scans can start a new pairing.
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    eventSubject.onNext(PairingStatus.PAIRING_SUCCESS);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(logTag, "installNewVehicleKey onError(): " + e.getMessage());

                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                }

                @Override
                public void onComplete() {
                    LogManager.i(logTag, "installNewVehicleKey onComplete()");
                }
            });
        }
    }

    /**
     * Called for each scanned device. It first derives a pin from advertised pairing data when
     * applicable, then acts on the current state. After a verified QR code, the first device in
     * pairing mode is paired with the QR pin. While plainly searching, an unkeyed device in
     * pairing mode is parked for confirmation.
     */
    public void handleNewDevice(final InBlueDevice device) {

        LogManager.i(logTag, "handleNewDevice()");

        // Pin derivation applies only to unbonded devices in RKE mode whose scan info reports
        // version -125. It runs whatever the current state is.
        if (device.getScanInfo().getMode().isRKE() && device.getScanInfo().getVersion() == -125 && !device.isBonded()) {

            CustomerInfo.DaimlerInfo csInfo = device.getScanInfo().getCustomerInfo().getDaimlerInfo();

            if (csInfo != null) {
                // The derived pin lands in pinCodes asynchronously, keyed by MAC address.
                // generatePinCode ignores data that is not four bytes long or equals the last data
                // seen.
                byte[] pairingData = csInfo.getRndPairingArray();
                generatePinCode(pairingData, device.getMacAddress());
            }
        }
        if (state.equals(PairingState.SEARCHING_FOR_SELECTED_VEHICLE)) {
            if (device.getScanInfo().getMode().isPairing()) {
                // The state moves before the sidpu arrives, so further scans during the request do
                // not start a second pairing.
                state = PairingState.PAIRING_SEQUENCE;

                if (keyManager != null) {
                    // Without a credentials manager the state is still PAIRING_SEQUENCE, but pair
                    // is not called.
                    keyManager.getSidpu().subscribe(new Observer<Sidpu>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(logTag, "getSidpu onSubscribe()");
                        }

                        @Override
                        public void onNext(Sidpu sidpu) {
                            LogManager.i(logTag, "getSidpu onNext(): " + sidpu);

                            // pinCode is the one parsed from the QR code, and is null when the
                            // code had no pin bytes.
                            pairDevice(device, pinCode, sidpu);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.i(logTag, "getSidpu onError(): " + e.getMessage());
                            errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                            // In IDLE, handleNewDevice ignores devices until another method sets a
                            // new state.
                            state = PairingState.IDLE;
                        }

                        @Override
                        public void onComplete() {
                            LogManager.i(logTag, "getSidpu onComplete()");
                        }
                    });
                }
            }
        } else if (state.equals(PairingState.SEARCHING_FOR_VEHICLE)) {
            // The first such device is kept, and the state change stops later scans from replacing
            // it.
            if ((device.getCidpu().isEmpty()) && (device.getScanInfo().getMode().isPairing())) {
                pendingDevice = device;
                state = PairingState.WAITING_FOR_CONFIRMATION;
            }
        }
    }

    /**
     * Runs only when sendEnabled is true and a credentials manager is set. Each sidpu received is
     * passed, as its string form, for the IV of installVehicleKey.
     */
    private void requestSidpuUpdate() {
        if (sendEnabled) {
            if (null != keyManager) {
                keyManager.getSidpu().subscribe(new Observer<Sidpu>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(logTag, "getSidpu onSubscribe()");
                    }

                    @Override
                    public void onNext(Sidpu sidpu) {
                        LogManager.i(logTag, "getSidpu onNext(): " + sidpu);
                        installVehicleKey(sidpu.toString(), "", "",
                                "", "", "");

                        installVehicleKey(sidpu.toString(), "", "",
                                "", "", "");

                        installVehicleKey(sidpu.toString(), "", "",
                                "", "", "");

                        installVehicleKey(sidpu.toString(), "", "",
                                "", "", "");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.i(logTag, "getSidpu onError(): " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LogManager.i(logTag, "getSidpu onComplete()");
                    }
                });
            }
        }
    }

    /**
     * Maps library pairing events to controller outputs. During PAIRING_SEQUENCE, SUCCESS and
     * FAILED are reported. In any other state, only UNPAIRED is forwarded.
     */
    public void handlePairingEvent(InBlueConnection connection, InBlueComLib.PairingEvent pairingEvent) {
        LogManager.i(logTag, "handlePairingEvent: " + pairingEvent.name());
        if (state.equals(PairingState.PAIRING_SEQUENCE)) {
            // pairing process with vehicle in progress
            switch (pairingEvent) {
                case SUCCESS:
                    // success is only reported for a device announcing the pairing version
                    if ((connection.getDevice() != null) && (connection.getDevice().getScanInfo().getVersion() == -125)) {
                        eventSubject.onNext(PairingStatus.PAIRING_SUCCESS);
                    }
                    break;
                case FAILED:
                    errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                    break;
                default:
                    break;
            }
        } else {
            if (pairingEvent == InBlueComLib.PairingEvent.UNPAIRED) {
                eventSubject.onNext(PairingStatus.UNPAIRED);
            }
        }

        // Every event other than SUCCESS returns the state to SEARCHING_FOR_VEHICLE, so only
        // SUCCESS leaves the current state in place.
        if (!pairingEvent.equals(InBlueComLib.PairingEvent.SUCCESS))
            state = PairingState.SEARCHING_FOR_VEHICLE;
    }

    /**
     * Installs a vehicle key from an assembled payload, taking the cidpu, pin and payload as given
     * and the OEM id from the oemId field. State changes and emitted results match
     * installVehicleKey.
     */
    public void processPairingData(PairingPayload pairingData) {
        LogManager.i(logTag, "processPairingData()");
        VehicleKey.Builder keyData = new VehicleKey.Builder();

        keyData.setCidpu(pairingData.getCidpu()).setPinCode(pairingData.getPinCode()).setPayload(pairingData.getPayload()).setOemId(oemId);

        if (null != keyManager) {
            keyManager.installNewVehicleKey(keyData.build()).subscribe(new Observer<Integer>() {

                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "installNewVehicleKey onSubscribe()");
                }

                @Override
                public void onNext(Integer integer) {
                    LogManager.i(logTag, "installNewVehicleKey onNext(): " + integer);

                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    eventSubject.onNext(PairingStatus.PAIRING_SUCCESS);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(logTag, "installNewVehicleKey onError(): " + e.getMessage());

                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                }

                @Override
                public void onComplete() {
                    LogManager.i(logTag, "installNewVehicleKey onComplete()");
                }
            });
        }
    }

    /**
     * On success, the localization calibration stored for the same cidpu is removed and UNPAIRED
     * is emitted. Errors are only logged.
     */
    private void removeKey(String cidpu) {
        keyManager.removeKey(VehicleCid.fromString(cidpu)).subscribe(new Observer() {

            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(logTag, "removeKey onSubscribe()");
            }

            @Override
            public void onNext(Object in_blue_lib) {
                LogManager.i(logTag, "removeKey onNext(): " + (Integer) in_blue_lib);

                localization.removeCalibration(cidpu);

                eventSubject.onNext(PairingStatus.UNPAIRED);

            }

            @Override
            public void onError(Throwable e) {
                LogManager.i(logTag, "removeKey onError(): " + e.getMessage());

            }

            @Override
            public void onComplete() {
                LogManager.i(logTag, "removeKey onComplete()");
            }
        });
    }

    /**
     * BLE unpairing is requested first, and key removal follows right away without waiting for an
     * unpair event.
     */
    private void unpair(final InBlueDevice device) {
        inBlueComLib.unpair(device, InBlueComLib.CommunicationType.BLE);

        removeKey(device.getCidpu());

    }

    /**
     * There are three cases. A device not in connection is unpaired and its key removed, and
     * selectedDevice is left unchanged. A null device with a cid only removes the key for that
     * cid. Anything else becomes selectedDevice, including a device in connection or a missing
     * communication library; it is null when both arguments are null.
     */
    public void updateSelectedDevice(String cid, InBlueDevice newDevice) {

        if (null != inBlueComLib && null != newDevice && !newDevice.getStatus().equals(InBlueDevice.Status.IN_CONNECTION)) {
            unpair(newDevice);

        } else if (null == newDevice && null != cid) {
            removeKey(cid);
        } else {
            selectedDevice = newDevice;
        }
    }

    public Observable<InBlueLibError> getErrors() {
        return errorSubject;
    }

    /**
     * Verifies the scanned QR code and starts the pairing with its data.
     *
     * @param qrcCodeData QR Code
     */
    public void processQrCode(final String qrcCodeData) {
        // The pairing itself starts only when handleNewDevice next sees a device in pairing mode.
        // This method only arms that state.
        if (verifyQrCodeData(qrcCodeData)) {
            eventSubject.onNext(PairingStatus.PAIRING_IN_PROGRESS);
            state = PairingState.SEARCHING_FOR_SELECTED_VEHICLE;

        } else {
            // A rejected code leaves the state unchanged.
            errorSubject.onNext(InBlueLibError.INCORRECT_DATA_FORMAT_FOR_PAIRING);
        }
    }

    /**
     * Verifies a QR Code.
     *
     * @param qrcCodeData QR Code
     * @return {@code true} if HMAC obtained from the QR Code is verified, {@code false} in any other case
     */
    private boolean verifyQrCodeData(final String qrcCodeData) {

        boolean result = false;

        LogManager.i(logTag, "Step 1: Checking QR Code Scan Result length: " + qrcCodeData.length());

        // The check is on string length; it says nothing about the byte length after conversion.
        if (qrcCodeData.length() < QR_MIN_LENGTH) {
            return result;
        }

        // Convert from HEX string to byte []
        byte[] qrCodeDataBytesSingle = Utils.hexStringToByteArray(qrcCodeData);
        LogManager.i(logTag, "Step 2: Converting QR Code Scan Result to Bytes");


        LogManager.i(logTag, "Step 3: Decrypting the byte array");
        // decrypt returns null when the cipher throws, for example on bad padding or on a
        // ciphertext that is not a whole number of 16-byte blocks.
        byte[] qrCodeDataBytesSplit = decrypt(qrCodeDataBytesSingle);
        if (qrCodeDataBytesSplit == null) {
            return false;
        }
        LogManager.i(logTag, "Step 3: Decrypting the byte array done");

        // Bytes: version (3), OEM id (3), cidpu (32), key material (32), optional pin (3), HMAC (32)
        LogManager.i(logTag, "Step 4: Getting the parameters");

        // Only two decrypted lengths are accepted: 102 bytes without a pin and 105 with one. Any
        // other length rejects the code.
        if (qrCodeDataBytesSplit.length == PAYLOAD_SHORT_END + KEY_LENGTH) {
            version = Arrays.copyOfRange(qrCodeDataBytesSplit, DEFAULT_ZERO, VERSION_LENGTH);
            oemIdBytes = Arrays.copyOfRange(qrCodeDataBytesSplit, VERSION_LENGTH, VERSION_LENGTH + OEM_ID_BYTES_LENGTH);

            // The literal 32 equals KEY_LENGTH, so the cidpu spans bytes 6 to 38 and the key
            // material spans 38 to 70.
            cidpu = Arrays.copyOfRange(qrCodeDataBytesSplit, HEADER_LENGTH, HEADER_LENGTH + 32);
            keyMaterial = Arrays.copyOfRange(qrCodeDataBytesSplit, HEADER_LENGTH + 32, HEADER_LENGTH + 32 + 32);
            pinCode = null;
            mac = Arrays.copyOfRange(qrCodeDataBytesSplit, PAYLOAD_SHORT_END, PAYLOAD_SHORT_END + KEY_LENGTH);
            LogManager.i(logTag, "Step 4: Converting the String to byte array result: " + dumpParameters());

        } else if (qrCodeDataBytesSplit.length == PIN_END + KEY_LENGTH) {

            version = Arrays.copyOfRange(qrCodeDataBytesSplit, DEFAULT_ZERO, VERSION_LENGTH);
            oemIdBytes = Arrays.copyOfRange(qrCodeDataBytesSplit, VERSION_LENGTH, VERSION_LENGTH + OEM_ID_BYTES_LENGTH);
            cidpu = Arrays.copyOfRange(qrCodeDataBytesSplit, HEADER_LENGTH, HEADER_LENGTH + 32);
            keyMaterial = Arrays.copyOfRange(qrCodeDataBytesSplit, HEADER_LENGTH + 32, HEADER_LENGTH + 32 + 32);
            // The three pin bytes at 70 to 73 are kept as a hex string, then converted back to
            // bytes for the HMAC.
            pinCode = Utils.byteArrayToHexString(Arrays.copyOfRange(qrCodeDataBytesSplit, KEY_MATERIAL_END, KEY_MATERIAL_END + PIN_LENGTH));
            final int macStart = PIN_END;
            // The tag spans bytes 73 to 105.
            mac = Arrays.copyOfRange(qrCodeDataBytesSplit, macStart, macStart + KEY_LENGTH);
            LogManager.i(logTag, "Step 4: Converting the String to byte array result: " + dumpParameters());

        } else {
            return result;
        }


        // The OEM id of the QR code must match the configured one
        Boolean oemIdDiff = Arrays.equals(oemId.getBytes(), oemIdBytes);
        LogManager.i(logTag, "Step 5: Checking OEM_ID: " + oemIdDiff);
        if (!oemIdDiff) {
            return false;
        }

        byte[] hmac = null;
        LogManager.i(logTag, "Step 6: Checking HMAC");
        try {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            // The HMAC key comes from getHmacKey. Any failure building or running the MAC is
            // logged and rejects the code.
            SecretKeySpec secretKey = new SecretKeySpec(getHmacKey(), "HmacSHA256");
            sha256HMAC.init(secretKey);

            // If we have PIN, we need it as part of the HMAC
            if (pinCode == null) {
                byte[] hmacData = Utils.concat(version, oemIdBytes);
                hmacData = Utils.concat(hmacData, cidpu);
                hmacData = Utils.concat(hmacData, keyMaterial);
                hmac = sha256HMAC.doFinal(hmacData);

            } else {
                byte[] hmacData = Utils.concat(version, oemIdBytes);
                hmacData = Utils.concat(hmacData, cidpu);
                hmacData = Utils.concat(hmacData, keyMaterial);
                hmacData = Utils.concat(hmacData, Utils.hexStringToByteArray(pinCode));
                hmac = sha256HMAC.doFinal(hmacData);

            }


        } catch (Exception e) {
            LogManager.e(logTag, e.getMessage());
            return false;
        }

        // Arrays.equals compares full contents, so a tag of any other length or content rejects
        // the code.
        result = Arrays.equals(mac, hmac);
        LogManager.i(logTag, "Step 6: HMAC result: " + Utils.getHexString(hmac));
        LogManager.i(logTag, "Step 6: HMAC Comparison result: " + result);
        return result;
    }

    /**
     * @return the decryption key in byte[]
     */
    private byte[] getDecryptionKey() {
        return Utils.hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[]{}));
    }

    /**
     * @return the HMAC key in byte[]
     */
    private byte[] getHmacKey() {
        return Utils.hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[]{}));
    }

    /**
     * @param raw QR Code data
     * @return decoded QR Code data, or {@code null} if it can't be decrypted
     */
    private byte[] decrypt(final byte[] raw) {

        // Stays null if cipher setup or decryption throws; callers treat null as rejection.
        byte[] clear = null;

        // First 16 bytes {0, 15} are IV. Rest of binary content of QR code contain encoded data
        byte[] iv = Arrays.copyOfRange(raw, DEFAULT_ZERO, IV_LENGTH / 2);
        // For a 64-byte input, bytes 0 to 16 become the IV and bytes 16 to 64, three AES blocks,
        // are decrypted.
        byte[] toDecode = Arrays.copyOfRange(raw, iv.length, raw.length);

        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec key = new SecretKeySpec(getDecryptionKey(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            clear = cipher.doFinal(toDecode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return clear;
    }

    /**
     * Builds a log string from version, OEM id bytes, cidpu and mac, skipping null fields. Key
     * material and pin are not included.
     */
    private String dumpParameters() {
        String result = "";

        if (null != version) {
            result += "" + "version = " + Utils.getHexString(version) + "\n";
        }
        if (null != oemIdBytes) {
            result += "" + Utils.getHexString(oemIdBytes) + "\n";
        }
        if (null != cidpu) {
            result += "cidpu = " + Utils.getHexString(cidpu) + "\n";
        }
        if (null != mac) {
            result += "mac = " + Utils.getHexString(mac) + "\n";
        }

        return result;
    }

    /**
     * Must be called before processQrCode, which reads oemId during verification.
     */
    public void setOemId(String oemId) {
        this.oemId = oemId;
    }

    public Observable<PairingStatus> getEvents() {
        return eventSubject;
    }

    /**
     * Derives a six-digit pin for one device from its four bytes of advertised pairing data. The
     * bytes are expanded to 16, wrapped by the credentials manager, and each of the first six
     * output bytes gives one digit.
     */
    private void generatePinCode(final byte[] input, final String address) {
        // The copy is stored before wrapping, so a failed wrap is not retried for the same data.
        if ((!Arrays.equals(lastPairingData, input)) && (input.length == 4)) {
            lastPairingData = Arrays.copyOf(input, input.length);

            byte[] temp = expandPairingData(input);

            // keyManager must be set here. The pin is stored only when wrapBytes emits.
            keyManager.wrapBytes(temp).subscribe(new Observer<byte[]>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "encryption of data for pairing onSubscribe()");
                }

                @Override
                public void onNext(byte[] pinArray) {
                    LogManager.d(logTag, "encryption of data for pairing onNext()");

                    if (pinArray != null) {
                        // each of the first six bytes gives one digit of the pin
                        String pin = "" + (pinArray[0] & 0xff) % 10;
                        pin += (pinArray[1] & 0xff) % 10;
                        pin += (pinArray[2] & 0xff) % 10;
                        pin += (pinArray[3] & 0xff) % 10;
                        pin += (pinArray[4] & 0xff) % 10;
                        pin += (pinArray[5] & 0xff) % 10;

                        LogManager.d(logTag, "generated pincode for device with address: " + address);

                        // A later pin for the same address replaces the earlier one.
                        pinCodes.put(address, pin);
                    }

                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(logTag, "encryption of data for pairing onError(): " + e.getMessage());
                }

                @Override
                public void onComplete() {
                    LogManager.d(logTag, "encryption of data for pairing onComplete()");
                }
            });
        }
    }

    /**
     * Turns the four bytes a,b,c,d into a,b,c,d,d,b,c,a followed by the bitwise complement of
     * those eight. For example, 01 02 03 04 becomes 01 02 03 04 04 02 03 01 FE FD FC FB FB FD FC
     * FE. Input must hold at least four bytes.
     */
    private byte[] expandPairingData(final byte[] input) {
        byte[] result = new byte[8];
        System.arraycopy(input, 0, result, 0, 4);
        result[4] = input[3];
        result[5] = input[1];
        result[6] = input[2];
        result[7] = input[0];

        byte[] temp = new byte[16];
        System.arraycopy(result, 0, temp, 0, 8);
        temp[8] = (byte) (result[0] ^ (byte) 0xff);
        temp[9] = (byte) (result[1] ^ (byte) 0xff);
        temp[10] = (byte) (result[2] ^ (byte) 0xff);
        temp[11] = (byte) (result[3] ^ (byte) 0xff);
        temp[12] = (byte) (result[4] ^ (byte) 0xff);
        temp[13] = (byte) (result[5] ^ (byte) 0xff);
        temp[14] = (byte) (result[6] ^ (byte) 0xff);
        temp[15] = (byte) (result[7] ^ (byte) 0xff);

        return temp;
    }


    /**
     * Concatenates md, keyVer, oemId, appId and replayId, then encrypts them with AES-CBC using no
     * padding and an all-zero IV, with key used only as the cipher key. Returns null if any cipher
     * step throws, including for a plaintext that is not a multiple of 16 bytes.
     */
    private byte[] aesCbcEncrypt(
            byte md,
            byte[] keyVer,
            byte[] oemId,
            byte[] appId,
            byte[] replayId,
            byte[] key) {
        byte[] plainText = new byte[]{md};

        plainText = Utils.concat(plainText, keyVer);
        plainText = Utils.concat(plainText, oemId);
        plainText = Utils.concat(plainText, appId);
        plainText = Utils.concat(plainText, replayId);

        SecretKeySpec secKey = new SecretKeySpec(key, "AES");
        Cipher cipher;
        byte[] cipherText = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(Utils.hexStringToByteArray("00000000000000000000000000000000")));
            cipherText = cipher.doFinal(plainText);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return cipherText;

    }

    /**
     * Only scan events are acted on; the other callbacks are empty. This listener therefore does
     * not forward pairing events to handlePairingEvent.
     */
    public InBlueComLibListener inBlueComLibListener = new InBlueComLibListener() {

        @Override
        public void onConnectionEvent(InBlueConnection connection) {

        }

        @Override
        public void onDataReceived(InBlueConnection inBlueConnection, InBlueComLib.ApplicationId ApplicationId, byte[] bytes) {
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice inBlueDevice) {
        }

        @Override
        public void onError(InBlueComLib.Error error) {
        }

        @Override
        public void onPairingEvent(InBlueConnection inBlueConnection, String s, InBlueComLib.PairingEvent pairingEvent) {
        }

        @Override
        public void onScanEvent(InBlueDevice inBlueDevice) {
            // When the selected device reappears in range, matched by cidpu, it is unpaired and
            // its key removed. The selection is then cleared, so this runs once per selection.
            if (selectedDevice != null && inBlueDevice.getCidpu().equals(selectedDevice.getCidpu())
                    && inBlueDevice.getStatus().equals(InBlueDevice.Status.IN_RANGE)) {
                unpair(selectedDevice);
                selectedDevice = null;
            }
        }
    };

    /**
     * Null until pairDevice has run with a communication library present.
     */
    public Sidpu getPairingKey() {
        return this.pairingKey;
    }

    /**
     * Pairs the device parked by handleNewDevice, using the pin derived for its MAC address, or no
     * pin if none was derived. In any state other than WAITING_FOR_CONFIRMATION, it only emits
     * PAIRING_FAILED and leaves the state as it is.
     */
    public void startPairingWithoutQrCode() {
        if (state.equals(PairingState.WAITING_FOR_CONFIRMATION)) {
            LogManager.i(logTag, "startPairingWithoutQrCode()");
            state = PairingState.PAIRING_SEQUENCE;
            eventSubject.onNext(PairingStatus.PAIRING_IN_PROGRESS);

            if (keyManager != null) {
                keyManager.getSidpu().subscribe(new Observer<Sidpu>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(logTag, "getSidpu onSubscribe()");
                    }

                    @Override
                    public void onNext(Sidpu sidpu) {
                        LogManager.i(logTag, "getSidpu onNext(): " + sidpu);

                        // pendingDevice is not cleared here, so it still refers to the last parked
                        // device after pairing starts.
                        if (pendingDevice != null) {
                            String pin = pinCodes.get(pendingDevice.getMacAddress());
                            pairDevice(pendingDevice, pin, sidpu);
                        } else {
                            LogManager.w(logTag, "startPairing(), no device to pair !");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.i(logTag, "getSidpu onError(): " + e.getMessage());
                        errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
                        // A sidpu failure leaves the controller in IDLE, the same as on the QR
                        // path.
                        state = PairingState.IDLE;
                    }

                    @Override
                    public void onComplete() {
                        LogManager.i(logTag, "getSidpu onComplete()");
                    }
                });
            }
        } else
            errorSubject.onNext(InBlueLibError.PAIRING_FAILED);
    }

    /**
     * Pairing state
     */
    public enum PairingState {
        /**
         * Do nothing
         */
        IDLE,
        WAIT_FOR_PASSKEY,
        /**
         * Waiting for the scan of the selected car.
         */
        SEARCHING_FOR_SELECTED_VEHICLE,
        /**
         * Pairing sequence in progress
         */
        PAIRING_SEQUENCE,
        /**
         * Find a scanned device to pair with
         */
        SEARCHING_FOR_VEHICLE,
        /**
         * Waiting for the user confirmation
         */
        WAITING_FOR_CONFIRMATION
    }
}
