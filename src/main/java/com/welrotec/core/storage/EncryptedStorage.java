/*
 * Encrypted storage backend that hands every key and value transform, passcode change and wipe to
 * a PasscodeVault tied to this storage's name. It must be opened with StorageSettings, through
 * open or openFromBytes, before use. Open stores the passcode in the vault, records the security
 * level and sets the inherited opened flag under the inherited lock. verifyPasscode requires the
 * open state and closes the storage once the vault call returns. openDefault and putWithSettings
 * always throw.
 */
package com.welrotec.core.storage;

import com.welrotec.core.CryptoException;
import com.welrotec.core.CryptoSettings;
import com.welrotec.core.SecurityLevel;
import com.welrotec.core.api.spi.DeviceFingerprint;
import com.welrotec.core.api.spi.SecretSeed;

/**
 * Implementation of the encrypted classified storage.
 */
public class EncryptedStorage extends BaseStorage {

    // represents the name of the classified storage level
    public static final byte [] LEVEL_NAME_BYTES = {0x4c, 0x65, 0x76,
            0x65, 0x6c, 0x31};

    /**
     * Default name decoded from the byte table with the platform default charset; getDefaultName
     * returns this string.
     */
    public static final String LEVEL_NAME = new String(LEVEL_NAME_BYTES);
    /**
     * Created once per instance. Every encrypt, decrypt, passcode and wipe call on this storage
     * goes through it.
     */
    public PasscodeVault core;
    /**
     * Null until open runs; verifyPasscode passes it to the vault.
     */
    public SecurityLevel securityLevel;

    /**
     * {@inheritDoc}.
     */
    public EncryptedStorage(String storageName) {
        super(storageName);
        // Uses the name the superclass reports, so the vault is bound to the same storage name
        // that open and dropTable pass later.
        core = new PasscodeVault(getStorageName());

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final String getDefaultName() {
        return LEVEL_NAME;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void open(CryptoSettings settings) throws CryptoException {

        // A second open without an intervening close is rejected before any vault work.
        if (isOpen()) {
            throw new CryptoException(
                    "Trying to open already opened database. "
                            + "Please close first the storage");
        }

        // instanceof is false for null, so null settings are rejected too. Only builders from
        // CryptoSettings.newBuilder produce StorageSettings.
        if (!(settings instanceof StorageSettings)) {
            throw new CryptoException(
                    "Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
        }

        synchronized (lock) {
            securityLevel = ((StorageSettings) settings).getSecurityLevel();
            // The builder already defaults to MEDIUM and ignores null levels, so this covers a
            // null level in the settings.
            if (securityLevel == null) {
                // default to MEDIUM when no level was given
                securityLevel = SecurityLevel.MEDIUM;
            }
            // The opened flag is set only after storePasscode returns; if it throws, the storage
            // stays closed.
            core.storePasscode(getStorageName(), settings);

            opened = true;

        }

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void openFromBytes(byte[] passcode) throws CryptoException {
        // The passcode is passed into the builder unchanged, with the builder's default MEDIUM
        // level.
        CryptoSettings configParams = CryptoSettings.newBuilder(passcode).build();
        open(configParams);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void openDefault() throws CryptoException {
        throw new CryptoException("This method is not implemented for this kind of Storage.");
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void putWithSettings(byte[] value, DeviceFingerprint deviceId, SecretSeed packageSeed)
            throws CryptoException {
        throw new CryptoException("This method is not implemented for this kind of Storage.");

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final int getMaxValueSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void dropTable(String tableName) {
        // tableName is not used; the vault wipe covers the whole storage name.
        core.wipe(getStorageName());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean verifyPasscode(byte[] passcodeToVerify, byte[] passcode) throws CryptoException {

        if (!isOpen()) {
            throw new CryptoException("Storage is " +
                    "currently close.Please call the open method");
        }

        // Both arrays must be non-null and non-empty.
        if (passcodeToVerify == null || passcodeToVerify.length == 0
                || passcode == null || passcode.length == 0) {
            throw new CryptoException(
                    "Input passcode that is empty or null is invalid");
        }
        /*
         * call the verification process of the vault, then close the storage.
         */
        boolean resulted = core.changePasscode(passcodeToVerify, passcode,
                securityLevel);
        // Reached only if changePasscode returns normally; an exception from it leaves the storage
        // open.
        close();
        return resulted;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] encryptKey(byte[] key) throws CryptoException {
        return core.openPlain(key);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] encryptValue(byte[] value) throws CryptoException {
        return core.encryptWithMac(value);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] decryptEntry(byte[] encryptedRow)
            throws CryptoException {
        return core.encryptDirect(encryptedRow);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] decryptValue(byte[] row) throws CryptoException {
        return core.unsealData(row);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void releaseEngine() {
        // Only the vault's secrets are cleared; the opened flag is not changed here.
        core.clearSecrets();
    }

}
