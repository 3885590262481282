/*
 * Keeps three keys in memory, each only in masked form, for sealing app data behind a user
 * passcode: a passcode key, a device-fingerprint key and a seal key from a secret seed.
 * loadOrCreate either writes a new store entry or decrypts the existing one with a key stretched
 * from the passcode. A new entry is a random 64-byte header followed by a random 16-byte seed
 * encrypted under that key. storePasscode and storeWithFingerprint then derive the in-memory keys
 * from that seed, fixed seeds and 16-byte slices of the header. Sealing stacks three layers: the
 * passcode key innermost with an optional trailing HMAC, the fingerprint key in the middle, and
 * the seal key outermost with an optional leading IV. Only storeWithFingerprint sets all three
 * keys, and clearSecrets drops them again.
 */
package com.welrotec.core.storage;

import android.content.Context;

import com.welrotec.core.CryptoEnvironment;
import com.welrotec.core.CryptoException;
import com.welrotec.core.CryptoSettings;
import com.welrotec.core.SecurityLevel;
import com.welrotec.core.api.spi.DeviceFingerprint;
import com.welrotec.core.api.spi.SecretSeed;
import com.welrotec.core.crypto.AesCbcCipher;
import com.welrotec.core.crypto.Hashing;
import com.welrotec.core.device.PackageIdentity;
import com.welrotec.security.util.ByteUtils;
import com.welrotec.security.util.DebuggerCheck;

import java.io.File;
import java.security.MessageDigest;

public class PasscodeVault {
    /**
     * FALSE_FLAG also serves as the zero length and the zero offset in the checks and copies
     * below.
     */
    public static final int TRUE_FLAG = 1;
    public static final int FALSE_FLAG = 0;
    public static final int SINGLE_ROUND = 1;
    /**
     * Iteration count for MEDIUM and for a null security level in derivePasscodeKey; LOW uses 2000
     * and HIGH uses 8000.
     */
    public static final int DEFAULT_ITERATIONS = 5000;
    /**
     * Length requested for the passcode key in sealSeedBlob; when a MAC is wanted, its first half
     * encrypts and its second half keys the HMAC.
     */
    public static final int HASH_BITS = 256;
    /**
     * Length requested for the fingerprint key in encryptFingerprint; KEY_BITS_128 is the length
     * of the key stretched from the passcode.
     */
    public static final int KEY_BITS = 128;
    public static final int KEY_BITS_128 = 128;
    /**
     * Size of an HMAC-SHA256 tag, which decryptAndVerify splits off the end of its input.
     */
    public static final int MAC_BYTES = 32;

    // XOR masks for the salt prefixes (placeholder values)
    public static final byte[] MASK_A = new byte[32];
    /**
     * Masks pair up as A with B, C with D and E with F. combine XORs each pair byte by byte into
     * the prefix of one salt.
     */
    public static final byte[] MASK_B = new byte[32];
    public static final byte[] MASK_C = new byte[32];
    public static final byte[] MASK_D = new byte[32];
    public static final byte[] MASK_E = new byte[32];
    public static final byte[] MASK_F = new byte[32];

    /**
     * Turned into the store entry name with new String in both loadOrCreate and changePasscode, so
     * both address the same entry.
     */
    public static final byte[] STORE_ENTRY_NAME = {72, 97, 122, 101, 108, 71, 114, 111, 117, 115, 101};
    /**
     * Fixed extra input for each derivation: PASSCODE_SEED is appended to the store seed, and the
     * other two go through combine.
     */
    public static final byte[] PASSCODE_SEED = ConfigConstants.SEED_ONE;
    public static final byte[] FINGERPRINT_SEED = ConfigConstants.SEED_TWO;
    public static final byte[] SECRET_SEED = ConfigConstants.SEED_THREE;

    /**
     * Holds the single entry of header plus encrypted store seed; it is opened once in the
     * constructor.
     */
    public KeyStoreManager store;

    /**
     * Random 64-byte prefix of the stored entry. Its 16-byte slices salt the passcode stretching
     * (0-15), the passcode key (16-31), the fingerprint key (32-47) and the seal key (48-63).
     */
    public byte[] headerBlock;
    /**
     * passcodeBlob holds the passcode key XORed with passcodePad; getStoredKeyCopy XORs them again
     * to get the key back.
     */
    public byte[] passcodeBlob;
    public byte[] passcodePad;
    /**
     * fingerprintSalt is the arrangement given to gather when fingerprintBlob is stored and to
     * scatter when it is rebuilt, so the two must stay paired.
     */
    public byte[] fingerprintSalt;
    /**
     * seedBlob and saltBlock are paired the same way for the seal key.
     */
    public byte[] seedBlob;
    public byte[] saltBlock;
    public byte[] fingerprintBlob;
    public static final int HEADER_BYTES = 64;
    public static final int BLOCK_BYTES = 16;
    /**
     * Offset of the fourth 16-byte header slice, which feeds the seal key.
     */
    public static final int SEED_OFFSET = 48;
    public static final int SALT_BYTES = 16;

    /**
     * A CryptoException from opening the store surfaces here as an unchecked
     * IllegalStateException.
     */
    public PasscodeVault(String storeName) {
        try {
            store = new KeyStoreManager(storeName);
        } catch (CryptoException e) {
            throw new IllegalStateException("Unable to open key store", e);
        }
    }

    /**
     * Opens or creates the passcode-protected store and derives the passcode key
     */
    public void storePasscode(String storageFileName, CryptoSettings settings) throws CryptoException {
        // Runs before the passcode is read or the store is touched.
        if (DebuggerCheck.checkDebugger()) {
            throw new CryptoException("Please remove the debugger");
        }

        // Gets the 16-byte store seed, freshly generated or decrypted with the passcode; a wrong
        // passcode throws here.
        byte[] seedBytes = loadOrCreate(storageFileName, settings);
        try {
            // Only the passcode key is set here, so the seal and open methods that also need the
            // fingerprint and seal keys cannot work after this method alone.
            storeSeedBlob(seedBytes, PASSCODE_SEED);
        }
        finally {
            ByteUtils.clearAll(seedBytes);
        }
    }

    /**
     * Opens or creates the passcode-protected store and also binds the device fingerprint and secret seed
     */

    public void storeWithFingerprint(String storageFileName, CryptoSettings settings) throws CryptoException {
        if (DebuggerCheck.checkDebugger()) {
            throw new CryptoException("Please remove the debugger");
        }

        byte[] seedBytes = loadOrCreate(storageFileName, settings);
        try {
            // All three derivations read headerBlock set by loadOrCreate. settings must be a
            // StorageSettings, and a null option makes each derivation fall back to the device's
            // own fingerprint or package seed.
            storeSeedBlob(seedBytes, PASSCODE_SEED);
            sealFingerprint(FINGERPRINT_SEED, (DeviceFingerprint) ((StorageSettings) settings).getOption("PropertyStorage.DeviceFingerPrintManager"));
            storeSecretSeed(SECRET_SEED, (SecretSeed) ((StorageSettings) settings).getOption("PropertyStorage.SecureSecretSeedManager"));
        }
        finally {
            ByteUtils.clearAll(seedBytes);
        }
    }

    /**
     * Unmasks the passcode key, decrypts through decryptAndVerify, and wipes the key in the
     * finally block whatever the outcome.
     */
    private byte[] unwrapWithKey(byte[] inputData, boolean hasMac) throws CryptoException {
        byte[] passcodeBytes = getPasscodeKey();
        try {
            return decryptAndVerify(passcodeBytes, inputData, hasMac);
        }
        finally {
            ByteUtils.clearAll(passcodeBytes);
        }
    }

    /**
     * Same pattern as unwrapWithKey, but it encrypts through encryptAndMac.
     */
    private byte[] unwrapStored(byte[] inputData, boolean requireMac) throws CryptoException {
        byte[] passcodeBytes = getPasscodeKey();
        try {
            return encryptAndMac(passcodeBytes, inputData, requireMac);
        }
        finally {
            ByteUtils.clearAll(passcodeBytes);
        }
    }

    /**
     * Decrypts data with the passcode key and verifies its HMAC
     *
     * @param sealedData Data to be unsealed
     * @return Unsealed data, or null if the HMAC does not match
     */
    public byte[] unsealData(byte[] sealedData) throws CryptoException {
        // Expects the layout encryptWithMac produces: ciphertext followed by a 32-byte tag.
        return unwrapWithKey(sealedData, true);
    }

    /**
     * Seal the data with the seal, fingerprint and passcode keys, without HMAC or IV
     *
     * @param unsealedData Data to be sealed
     * @return Sealed data
     */
    public byte[] sealPlain(byte[] unsealedData) throws CryptoException {
        // The output has no IV prefix and no tag, so only unsealPlain, which passes the same false
        // flags, can open it.
        return sealWithFlags(unsealedData, false, false);
    }

    /**
     * Unseal data sealed by sealPlain
     *
     * @param sealedData Data to be unsealed
     * @return Unsealed data
     */
    public byte[] unsealPlain(byte[] sealedData) throws CryptoException {
        return openWithFlags(sealedData, false, false);
    }

    /**
     * Encrypts the data with the passcode key, without HMAC
     *
     * @param sealedData Data to be encrypted
     * @return Encrypted data
     */
    public byte[] openPlain(byte[] sealedData) throws CryptoException {
        // Encrypts with the whole passcode key and adds no tag; encryptDirect is the matching
        // decryption.
        return unwrapStored(sealedData, false);
    }

    /**
     * Encrypts the data with the passcode key and appends an HMAC
     *
     * @param inputData Data to be encrypted
     * @return Encrypted data with HMAC
     */
    public byte[] encryptWithMac(byte[] inputData) throws CryptoException {
        // The output is ciphertext under the key's first half followed by an HMAC keyed by its
        // second half; unsealData opens it.
        return unwrapStored(inputData, true);
    }

    /**
     * Unseal data sealed by sealAuthenticated, verifying its HMAC
     *
     * @param inputData Sealed data with a leading IV
     * @return Unsealed data, or null if the HMAC does not match
     */
    public byte[] openAuthenticated(byte[] inputData) throws CryptoException {
        // Expects a 16-byte IV up front and a tag on the inner layer, as sealAuthenticated writes.
        return openWithFlags(inputData, true, true);
    }

    /**
     * Seal the data using the passcode key and the fingerprint
     *
     * @param inputData Data to be sealed
     * @return Sealed data with HMAC and a leading IV
     */

    public byte[] sealAuthenticated(byte[] inputData) throws CryptoException {
        // Each call prefixes a fresh IV from generateIv, so sealing the same input twice gives
        // different outputs.
        return sealWithFlags(inputData, true, true);
    }

    /**
     * Encrypts the data with the inner key, then encrypts the result with the outer key
     */
    public byte[] decryptWithKey(byte[] outerKey, byte[] innerKey, byte[] inputData, boolean includeHmac) throws CryptoException {
        // The inner passcode layer comes from encryptAndMac. An empty ciphertext from it is passed
        // on as null.
        byte[] sealKey = encryptAndMac(innerKey, inputData, includeHmac);

        if (sealKey == null || sealKey.length == 0) return null;

        // The middle layer uses the fixed emptyBlock IV; encryptWithIv decrypts it with the same
        // block.
        byte[] iv = AesCbcCipher.emptyBlock();
        try {
            return AesCbcCipher.encrypt(outerKey, sealKey, iv);
        }
        finally {
            ByteUtils.clearAll(iv);
        }
    }

    /**
     * Returns an unmasked copy of the passcode key
     */
    public byte[] getPasscodeKey() {
        // Callers wipe the returned array after use, as every helper here does.
        return getStoredKeyCopy();
    }

    /**
     * Decrypts the data with the passcode key, without HMAC
     */
    public byte[] encryptDirect(byte[] inputData) throws CryptoException {
        // Decrypts with the whole passcode key and checks no tag, reversing openPlain.
        return unwrapWithKey(inputData, false);
    }

    /**
     * Decrypt the data with the key provided and, if requested, verify its trailing HMAC
     */
    public byte[] decryptAndVerify(byte[] key, byte[] inputData, boolean includeHmac) throws CryptoException {
        // Empty or null input or key yields null instead of an exception, unlike encryptAndMac.
        if (inputData == null || inputData.length == 0 || key == null || key.length == 0) return null;

        // Input shorter than 32 bytes cannot hold a tag, so it is refused.
        if (inputData.length < MAC_BYTES && includeHmac) return null;

        if (includeHmac) {
            // For example, an 80-byte input splits into 48 bytes of ciphertext and a 32-byte tag.
            byte[] cipherText = new byte[inputData.length - MAC_BYTES];
            System.arraycopy(inputData, 0, cipherText, 0, cipherText.length);

            byte[] receivedMac = new byte[MAC_BYTES];
            System.arraycopy(inputData, cipherText.length, receivedMac, 0, receivedMac.length);

            // The tag is keyed by the key's second half: with a 32-byte key, bytes 16 to 31.
            byte[] hmac = Hashing.hmacSha256Range(key,
                    key.length / 2,
                    key.length / 2,
                    cipherText);

            // MessageDigest.isEqual compares the tags. On a mismatch nothing is decrypted and the
            // method falls through to null.
            if (MessageDigest.isEqual(receivedMac, hmac)) {
                byte[] iv = AesCbcCipher.emptyBlock();
                try {
                    // Decrypts with the key's first half, the same bytes encryptAndMac encrypted
                    // with.
                    return AesCbcCipher.decrypt(key, 0, key.length / 2, cipherText, iv);
                }
                finally {
                    ByteUtils.clearAll(iv);
                }
            }
        }
        else {
            byte[] iv = AesCbcCipher.emptyBlock();
            try {
                // Without a MAC the whole key decrypts, matching the no-HMAC branch of
                // encryptAndMac.
                return AesCbcCipher.decrypt(key, inputData, iv);
            }
            finally {
                ByteUtils.clearAll(iv);
            }
        }
        // Reached only when the tag does not match.
        return null;
    }

    /**
     * Decrypts the data with the outer key, then opens the result with the inner key
     */
    public byte[] encryptWithIv(byte[] outerKey, byte[] innerKey, byte[] inputData, boolean withMac) throws CryptoException {
        // Peels the middle fingerprint-key layer with the fixed IV, then lets decryptAndVerify
        // open the passcode layer. A bad tag comes back as null.
        byte[] tempIv = AesCbcCipher.emptyBlock();
        try {
            byte[] plainData = AesCbcCipher.decrypt(outerKey, inputData, tempIv);
            return decryptAndVerify(innerKey, plainData, withMac);
        }
        finally {
            ByteUtils.clearAll(tempIv);
        }
    }

    public boolean changePasscode(byte[] oldPasscode, byte[] newPasscode, SecurityLevel cryptoSettings) throws CryptoException {
        String key = new String(STORE_ENTRY_NAME);
        if (oldPasscode == null
                || oldPasscode.length == FALSE_FLAG
                || newPasscode == null
                || newPasscode.length == FALSE_FLAG) {
            throw new CryptoException("Input passcode that is empty or null is invalid");
        }

        // Returns false, without checking the old passcode, when no entry exists yet.
        if (!store.containsKey(key)) return false;

        byte[] oldKey = null;
        byte[] storedBlob = null;
        byte[] payload = null;
        byte[] newSealedKey = null;
        byte[] newKey = null;
        byte[] newData = null;

        try {
            // Relies on headerBlock from an earlier loadOrCreate. The header is written back
            // unchanged, so every salt it holds stays the same.
            oldKey = derivePasscodeKey(oldPasscode, headerBlock, cryptoSettings);
            storedBlob = store.getKey(key);
            // An entry shorter than its 64-byte header cannot be valid.
            if (storedBlob.length < HEADER_BYTES) {
                throw new CryptoException("Internal error occurred.");
            }

            payload = new byte[storedBlob.length - HEADER_BYTES];
            System.arraycopy(storedBlob, HEADER_BYTES, payload, 0, payload.length);

            byte[] decrypted = decryptAndVerify(oldKey, payload, false);
            // The seed is one block: a wrong passcode whose garbage happens to unpad is refused too
            if (decrypted == null || decrypted.length != BLOCK_BYTES) throw new CryptoException("Invalid passcode");

            // The decrypted store seed is re-encrypted unchanged. The keys derived from it, and
            // data already sealed with them, stay valid under the new passcode.
            newKey = derivePasscodeKey(newPasscode, headerBlock, cryptoSettings);
            newSealedKey = encryptAndMac(newKey, decrypted, false);

            // Builds the same layout loadOrCreate reads: the 64-byte header followed by the new
            // ciphertext.
            newData = new byte[headerBlock.length + newSealedKey.length];
            System.arraycopy(headerBlock, 0, newData, 0, HEADER_BYTES);
            System.arraycopy(newSealedKey, 0, newData, HEADER_BYTES, newSealedKey.length);

            store.updateKey(key, newData);
            return true;
        }
        catch (Exception ex) {
            // Every failure inside the try block, including store errors, is reported as Invalid
            // passcode.
            throw new CryptoException("Invalid passcode");
        }
        finally {
            ByteUtils.clearAll(oldKey, storedBlob, payload, newSealedKey, newKey, newData);
        }
    }

    /**
     * Encrypts the data with the key, appending an HMAC when requested
     */
    public byte[] encryptAndMac(byte[] key, byte[] inputData, boolean includeHmac) throws CryptoException {
        // Throws on empty input, whereas decryptAndVerify returns null.
        if (ByteUtils.isEmpty(key)
                || ByteUtils.isEmpty(inputData)) {
            throw new CryptoException("Either one of your parameters is empty or null");
        }

        byte[] full;
        byte[] iv = AesCbcCipher.emptyBlock();
        try {
            // With a MAC the key is split, first half for encryption and second half for the HMAC,
            // so the two uses share no bytes. Without a MAC the whole key encrypts.
            if (includeHmac)
                full = AesCbcCipher.encrypt(key, 0, key.length / 2, inputData, iv);
            else
                full = AesCbcCipher.encrypt(key, 0, key.length, inputData, iv);
        }
        finally {
            ByteUtils.clearAll(iv);
        }

        // An empty ciphertext yields null, which decryptWithKey checks for.
        if (full.length > 0) {
            byte[] entireData;
            if (includeHmac) {
                byte[] hmac = Hashing.hmacSha256Range(key,
                        key.length / 2,
                        key.length / 2,
                        full);
                // The tag goes after the ciphertext; for example, 48 bytes of ciphertext become 80
                // bytes.
                entireData = new byte[full.length + hmac.length];

                System.arraycopy(full, 0, entireData, 0, full.length);
                System.arraycopy(hmac, 0, entireData, full.length, hmac.length);

                ByteUtils.clearAll(hmac);
            }
            else {
                entireData = full;
            }

            return entireData;
        }
        return null;
    }

    /**
     * Strips the optional leading IV, decrypts with the seal key and then opens the inner layers
     */
    public byte[] openWithKeys(byte[] keyBlob,
                               byte[] fingerprintKey,
                               byte[] passcodeKey,
                               byte[] inputData,
                               boolean requireMac,
                               boolean attachIv) throws CryptoException {
        // Null or empty input yields null before any key is used.
        if (inputData == null || inputData.length == 0)
            return null;

        byte[] iv;
        // With attachIv the first 16 bytes are the IV that sealWithKeys prefixed, so the input
        // must hold at least one block.
        if (attachIv)
            iv = new byte[BLOCK_BYTES];
        else
            iv = AesCbcCipher.emptyBlock();

        if (attachIv) {
            System.arraycopy(inputData, 0, iv, 0, BLOCK_BYTES);
            // For example, a 64-byte input gives a 16-byte IV and 48 bytes of outer ciphertext.
            byte[] trimmed = new byte[inputData.length - BLOCK_BYTES];
            System.arraycopy(inputData, BLOCK_BYTES, trimmed, 0, inputData.length - BLOCK_BYTES);
            inputData = trimmed;
        }

        try {
            // Removes the outer seal-key layer, then the middle and inner layers in reverse order
            // of sealWithKeys.
            byte[] decryptedWithKey = AesCbcCipher.decrypt(keyBlob, inputData, iv);
            return encryptWithIv(fingerprintKey, passcodeKey, decryptedWithKey, requireMac);
        }
        finally {
            ByteUtils.clearAll(iv);
        }
    }

    /**
     * Clear the in-memory secrets and delete the key store file
     */
    public void wipe(String fileName) {
        // The secrets are cleared first, so they are gone even if deleting the file throws.
        clearSecrets();
        try {
            store.deleteKeystoreFile();
        }
        catch (Exception ex) {
            throw new IllegalStateException("Unable to delete key store file", ex);
        }
    }

    /**
     * Returns a XOR copy of the passcode seed blob
     */
    private byte[] getStoredKeyCopy() {
        // Works on a copy so the masked blob in the field is left as it is.
        byte[] copy = new byte[passcodeBlob.length];
        System.arraycopy(passcodeBlob, 0, copy, 0, passcodeBlob.length);

        // XOR with the pad undoes the mask set in sealSeedBlob, which sets blob and pad together.
        return passcodePad != null ? ByteUtils.xor(copy, passcodePad) : copy;
    }

    /**
     * Open the data using the seal, fingerprint and passcode keys
     *
     * @param inputData  Data to be opened
     * @param requireMac if is to authenticate data
     * @param extract    whether the data starts with its IV
     * @return Either the data if verified or null if false
     */

    private byte[] openWithFlags(byte[] inputData, boolean requireMac, boolean extract) throws CryptoException {
        // All three keys are needed, so this fails unless storeWithFingerprint has run since the
        // last clearSecrets.
        byte[] key = getSealKey();
        byte[] deviceKey = getFingerprintKey();
        byte[] passcodeKey = getPasscodeKey();
        try {
            return openWithKeys(key, deviceKey, passcodeKey, inputData, requireMac, extract);
        }
        finally {
            ByteUtils.clearAll(key, deviceKey, passcodeKey);
        }
    }

    private byte[] getFingerprintKey() {
        return buildFingerprintKey();
    }

    /**
     * Returns the unmasked device fingerprint key
     */
    private byte[] buildFingerprintKey() {
        byte[] copy = new byte[fingerprintBlob.length];
        System.arraycopy(fingerprintBlob, 0, copy, 0, fingerprintBlob.length);

        // scatter with fingerprintSalt rebuilds the key that encryptFingerprint stored through
        // gather.
        return ByteUtils.scatter(fingerprintBlob, fingerprintSalt);
    }

    private byte[] getSealKey() {
        return buildSealKey();
    }

    private void storeSeedBlob(byte[] passcodeBytes, byte[] deviceFpData) throws CryptoException {
       sealSeedBlob(passcodeBytes, deviceFpData);
    }

    /**
     * Derives the passcode key from the store seed and keeps it masked with a random pad
     */
    private void sealSeedBlob(byte[] passcodeBytes, byte[] seed) throws CryptoException {
        // The key input is the 16-byte store seed followed by the fixed seed.
        byte[] keyInput = new byte[passcodeBytes.length + seed.length];
        System.arraycopy(passcodeBytes, 0, keyInput, 0, passcodeBytes.length);
        System.arraycopy(seed, 0, keyInput, passcodeBytes.length, seed.length);

        byte[] headerSegment = new byte[BLOCK_BYTES];
        // Copies header bytes 16 to 31.
        System.arraycopy(headerBlock, BLOCK_BYTES, headerSegment, 0, BLOCK_BYTES);
        // The salt is the 32-byte mask prefix, then those 16 header bytes, then the fixed seed.
        byte[] salt = combine(headerSegment, seed, MASK_A, MASK_B);
        try {
            passcodeBlob = Hashing.deriveKey(keyInput, salt, SINGLE_ROUND, HASH_BITS);
        }
        finally {
            ByteUtils.clearAll(headerSegment, keyInput, salt);
        }

        try {
            // A pad as long as the key masks it while it sits in memory.
            passcodePad = AesCbcCipher.generateRandom(passcodeBlob.length);
        }
        catch (CryptoException e) {
            // Fall back to a shuffled pad if random generation fails
            passcodePad = new byte[passcodeBlob.length];
            passcodePad = ByteUtils.fillWithIndices(passcodePad);
            passcodePad = ByteUtils.shuffle(passcodePad);
        }
        // Only the masked form stays in the field.
        passcodeBlob = ByteUtils.xor(passcodeBlob, passcodePad);
    }

    /**
     * Builds a salt from the masked prefix, the header segment and the input, in that order
     */
    private byte[] combine(byte[] headerSegment, byte[] input, byte[] mask, byte[] maskKey) {
        // For example, a 32-byte mask, a 16-byte segment and an 8-byte input give 56 bytes: mask
        // part at 0-31, segment at 32-47, input at 48-55.
        byte[] result = new byte[input.length + mask.length + headerSegment.length];
        // maskKey is indexed by mask position, so it must be at least as long as mask.
        for (int i = 0; i < mask.length; i++) {
            result[i] = (byte) (mask[i] ^ maskKey[i]);
        }
        System.arraycopy(headerSegment, 0, result, mask.length, headerSegment.length);
        System.arraycopy(input, 0, result, mask.length + headerSegment.length, input.length);
        return result;
    }

    /**
     * Derives the device fingerprint key and keeps it masked
     */
    private void encryptFingerprint(byte[] xorKey, DeviceFingerprint providedFp) throws CryptoException {
        byte[] devicePrint;

        // A provided fingerprint must be non-empty; a null provider falls back to the device
        // fingerprint singleton.
        if (providedFp != null) {
            devicePrint = providedFp.getFingerprint();
            if (ByteUtils.isEmpty(devicePrint)) {
                throw new CryptoException("Invalid device fingerprint data");
            }
        }
        else {
            devicePrint = com.welrotec.core.device.DeviceFingerprint.getInstance().getFingerprint();
        }
        if (ByteUtils.isEmpty(devicePrint)) {
            throw new CryptoException("Device fingerprint data cannot be null.");
        }

        byte[] headerSegment = new byte[BLOCK_BYTES];
        // Copies header bytes 32 to 47.
        System.arraycopy(headerBlock, BLOCK_BYTES * 2, headerSegment, 0, BLOCK_BYTES);
        byte[] combined = combine(headerSegment, xorKey, MASK_C, MASK_D);

        try {
            // The fingerprint is hashed first, so fingerprints of any size give a fixed-length
            // input.
            byte[] hashSource = Hashing.sha256(devicePrint);
            fingerprintBlob = Hashing.deriveKey(hashSource, combined, SINGLE_ROUND, KEY_BITS);
        }
        finally {
            ByteUtils.clearAll(combined, headerSegment, devicePrint);
        }

        // Each call builds a new arrangement, so the stored layout of the key changes from one
        // call to the next.
        fingerprintSalt = new byte[fingerprintBlob.length];
        fingerprintSalt = ByteUtils.fillWithIndices(fingerprintSalt);
        fingerprintSalt = ByteUtils.shuffle(fingerprintSalt);

        fingerprintBlob = ByteUtils.gather(fingerprintBlob, fingerprintSalt);
    }
    private void sealFingerprint(byte[] xorKey, DeviceFingerprint providedFp) throws CryptoException {
        encryptFingerprint(xorKey, providedFp);
    }

    private void storeSecretSeed(byte[] xorKey, SecretSeed secretSeed) throws CryptoException {
       saveSecretSeed(xorKey,secretSeed);
    }

    /**
     * Derives the seal key from the secret seed and keeps it masked
     */
    private void saveSecretSeed(byte[] input, SecretSeed providedSeed) throws CryptoException {
        byte[] storedSeedValue;

        // Same rule as for the fingerprint: a provided seed must be non-empty, and null falls back
        // to PackageIdentity.
        if (providedSeed != null) {
            storedSeedValue = providedSeed.getSeedBytes();
            if (ByteUtils.isEmpty(storedSeedValue)) {
                throw new CryptoException("Invalid secret seed data");
            }
        }
        else {
            storedSeedValue = PackageIdentity.getInstance().getSeedBytes();
        }
        if (ByteUtils.isEmpty(storedSeedValue)) {
            throw new CryptoException("Secure secret seed data cannot be null.");
        }

        byte[] mixedSeed = null;
        byte[] seedInput = null;
        byte[] headerSlice = new byte[BLOCK_BYTES];
        byte[] seedPayload = storedSeedValue;

        try {
            // Copies header bytes 48 to 63.
            System.arraycopy(headerBlock, SEED_OFFSET, headerSlice, 0, BLOCK_BYTES);

            mixedSeed = combine(headerSlice, input, MASK_E, MASK_F);
            // The hash input is the combined salt (mask prefix, header slice, fixed seed) followed
            // by the secret seed.
            seedInput = new byte[mixedSeed.length + seedPayload.length];

            System.arraycopy(mixedSeed, 0, seedInput, 0, mixedSeed.length);
            System.arraycopy(seedPayload, 0, seedInput, mixedSeed.length, seedPayload.length);

            // The seal key is the SHA-256 of that input, 32 bytes.
            seedBlob = Hashing.sha256(seedInput);
        }
        finally {
            ByteUtils.clearAll(mixedSeed, seedInput, headerSlice, seedPayload);
        }

        // Like fingerprintSalt, a new arrangement on each call, used to store the key rearranged.
        saltBlock = new byte[seedBlob.length];
        saltBlock = ByteUtils.fillWithIndices(saltBlock);
        saltBlock = ByteUtils.shuffle(saltBlock);

        seedBlob = ByteUtils.gather(seedBlob, saltBlock);
    }

    /**
     * Creates the stored entry on first use, otherwise decrypts it with the passcode.
     * Returns the store seed, or throws when no context or file is available.
     */
    private byte[] loadOrCreate(String fileName, CryptoSettings cryptoSettings) throws CryptoException {
        // settings must be a StorageSettings, or this cast throws.
        byte[] inputPasscode = ((StorageSettings) cryptoSettings).getKey();
        if (inputPasscode == null
                || inputPasscode.length == FALSE_FLAG) {
            throw new CryptoException("Either one of your parameters is empty or null");
        }

        String str = new String(STORE_ENTRY_NAME);

        Context context = CryptoEnvironment.getInstance().getApplicationContext();
        // Without a context or a file path, control reaches the final throw.
        if (context != null) {
            File storeFile = context
                    .getFileStreamPath(fileName);
            if (storeFile != null) {
                boolean isFiled = storeFile.exists();
                byte[] fullSeed = null;
                // First use: there is no file yet, so a new entry is created.
                if (!isFiled) {
                    byte[] key = null;
                    byte[] saltSeed = null;
                    byte[] passcode = null;
                    byte[] iv;
                    try {
                        // The new random header fixes every salt for the life of the entry.
                        headerBlock = AesCbcCipher.generateRandom(HEADER_BYTES);
                        key = derivePasscodeKey(inputPasscode, headerBlock, ((StorageSettings) cryptoSettings).getSecurityLevel());
                        iv = new byte[BLOCK_BYTES];
                        saltSeed = AesCbcCipher.generateRandom(BLOCK_BYTES);

                        // iv keeps a copy of the seed, so it survives the wipe of saltSeed and is
                        // returned as the store seed.
                        System.arraycopy(saltSeed, 0, iv, 0, saltSeed.length);
                        // The seed is encrypted with the whole stretched key and no tag, the form
                        // decryptAndVerify opens with the false flag.
                        passcode = encryptAndMac(key, saltSeed, false);

                        fullSeed = new byte[passcode.length + headerBlock.length];
                        System.arraycopy(headerBlock, 0, fullSeed, 0, headerBlock.length);
                        System.arraycopy(passcode, 0, fullSeed, headerBlock.length, passcode.length);

                        store.overwriteKey(str, fullSeed);
                    }
                    finally {
                        ByteUtils.clearAll(key, saltSeed, passcode, fullSeed);
                    }
                    return iv;
                }

                byte[] keyStore = store.getKey(str);

                // The minimum entry is 80 bytes: the 64-byte header plus one 16-byte block.
                if (keyStore.length < HEADER_BYTES + BLOCK_BYTES)
                    throw new CryptoException("Internal error occurred.");

                headerBlock = new byte[HEADER_BYTES];
                System.arraycopy(keyStore, FALSE_FLAG, headerBlock, FALSE_FLAG, HEADER_BYTES);

                byte[] key = null;
                byte[] seed;
                try {
                    key = derivePasscodeKey(inputPasscode, headerBlock, ((StorageSettings) cryptoSettings).getSecurityLevel());
                    byte[] encryptedSeed = new byte[keyStore.length - HEADER_BYTES];

                    System.arraycopy(keyStore, HEADER_BYTES, encryptedSeed, 0, encryptedSeed.length);

                    try {
                        // Any decryption error is reported as Invalid passcode.
                        seed = decryptAndVerify(key, encryptedSeed, false);
                    }
                    catch (Exception ex) {
                        throw new CryptoException("Invalid passcode");
                    }
                    // The length check also refuses output from a wrong passcode that decrypts
                    // without error.
                    if (seed == null || seed.length != BLOCK_BYTES) throw new CryptoException("Invalid passcode");
                }
                finally {
                    ByteUtils.clearAll(key, keyStore);
                }
                return seed;
            }
        }

        throw new CryptoException("Application context or storage file is not available");
    }

    /**
     * Derives the passcode key from the header salt with an iteration count chosen by security level
     */
    private byte[] derivePasscodeKey(byte[] inputPasscode, byte[] inputHeader, SecurityLevel cryptoSettings) throws CryptoException {
        byte[] salt = new byte[SALT_BYTES];
        // The salt is the header's first 16 bytes.
        System.arraycopy(inputHeader, FALSE_FLAG, salt, FALSE_FLAG, salt.length);

        int iterations;

        if (cryptoSettings != null) {
            // LOW gives 2000 iterations, MEDIUM 5000 and HIGH 8000; any other level throws.
            switch(cryptoSettings) {
                case LOW:
                    iterations = 2000;
                    break;
                case MEDIUM:
                    iterations = DEFAULT_ITERATIONS;
                    break;
                case HIGH:
                    iterations = 8000;
                    break;
                default:
                    throw new CryptoException("Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
            }
        }
        else {
            iterations = DEFAULT_ITERATIONS;
        }
        return Hashing.deriveKey(inputPasscode, salt, iterations, KEY_BITS_128);
    }

    /**
     * Seals the data with the inner keys and then the seal key, optionally prefixing a fresh IV
     */

    public byte[] sealWithKeys(byte[] seedKey,
                               byte[] fpKey,
                               byte[] pcKey,
                               byte[] inputData,
                               boolean requireMac,
                               boolean embedIv) throws CryptoException {
        // The inner passcode layer and the middle fingerprint layer come first; a null result is
        // passed on.
        byte[] SBytes = decryptWithKey(fpKey, pcKey, inputData, requireMac);

        if (SBytes == null || SBytes.length == 0)
            return null;

        if (embedIv) {
            // A fresh IV for the outer layer, written in front of the ciphertext.
            byte[] iv = AesCbcCipher.generateIv();
            byte[] decryptedData;

            try {
                byte[] ciphertext = AesCbcCipher.encrypt(seedKey, SBytes, iv);
                decryptedData = new byte[iv.length + ciphertext.length];

                // The layout is IV followed by ciphertext, which openWithKeys splits at 16 bytes.
                System.arraycopy(iv, 0, decryptedData, 0, BLOCK_BYTES);
                System.arraycopy(ciphertext, 0, decryptedData, BLOCK_BYTES, ciphertext.length);
            }
            finally {
                ByteUtils.clearAll(iv);
            }

            return decryptedData;
        }
        else {
            // Without an embedded IV the fixed block is used, matching openWithKeys with attachIv
            // false.
            byte[] iv = AesCbcCipher.emptyBlock();
            try {
                return AesCbcCipher.encrypt(seedKey, SBytes, iv);
            }
            finally {
                ByteUtils.clearAll(iv);
            }
        }
    }

    /**
     * Returns the unmasked seal key
     */
    private byte[] buildSealKey() {
        byte[] saltSeedKey = new byte[seedBlob.length];
        System.arraycopy(seedBlob, FALSE_FLAG, saltSeedKey, FALSE_FLAG, seedBlob.length);

        // scatter with saltBlock rebuilds the key that saveSecretSeed stored through gather.
        return ByteUtils.scatter(seedBlob, saltBlock);
    }

    private byte[] sealWithFlags(byte[] inputData, boolean requireMac, boolean embedIv) throws CryptoException {
        // All three keys are wiped after use whatever the outcome.
        byte[] seedKey = getSealKey();
        byte[] fpKey = getFingerprintKey();
        byte[] pcKey = getPasscodeKey();
        try {
            return sealWithKeys(seedKey, fpKey, pcKey, inputData, requireMac, embedIv);
        }
        finally {
            ByteUtils.clearAll(seedKey, fpKey, pcKey);
        }
    }

    /**
     * Wipe and drop the in-memory key material
     */
    public void clearSecrets() {
        // After this, the key getters and the seal and open methods fail until a store method runs
        // again.
        ByteUtils.clearAll(seedBlob, passcodeBlob, fingerprintBlob, headerBlock, saltBlock, fingerprintSalt, passcodePad);
        seedBlob = null;
        passcodeBlob = null;
        fingerprintBlob = null;
        saltBlock = null;
        fingerprintSalt = null;
        passcodePad = null;
    }
}
