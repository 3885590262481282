/*
 * Plaintext storage backend: the key, value and row transforms all return their input array
 * itself, so stored data is never altered. open ignores the settings and only flips the inherited
 * opened flag. openFromBytes and openDefault build settings first and then call open.
 * putWithSettings always throws, verifyPasscode always returns false, and releaseEngine and
 * dropTable do nothing.
 */
package com.welrotec.core.storage;

import com.welrotec.core.CryptoException;
import com.welrotec.core.CryptoSettings;
import com.welrotec.core.api.spi.DeviceFingerprint;
import com.welrotec.core.api.spi.SecretSeed;

/**
 * Implementation of the plain text classified storage.
 */
public class PassthroughStorage extends BaseStorage {

    public static final byte[] STANDARD_BYTES = {0x73, 0x74, 0x61, 0x6e,
            0x64, 0x61, 0x72, 0x64};
    /**
     * Default name decoded from the byte table with the platform default charset; getDefaultName
     * returns this string.
     */
    public static final String NAME = new String(STANDARD_BYTES);


    /**
     * {@inheritDoc}.
     */
    public PassthroughStorage(String storageName) {
        super(storageName);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final String getDefaultName() {
        return NAME;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void open(CryptoSettings settings) throws CryptoException {

        // A second open without a close throws. Unlike the encrypted storage, no lock is taken
        // here.
        if (isOpen()) {
            throw new CryptoException(
                    "Trying to open already opened database. "
                            + "Please close first the storage");
        }
        opened = true;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void openFromBytes(byte[] passcode) throws CryptoException {
        CryptoSettings configParams = CryptoSettings.newBuilder(passcode).build();
        open(configParams);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void openDefault() throws CryptoException {
        // A null passcode goes into the builder; open discards the resulting settings anyway.
        CryptoSettings configParams = CryptoSettings.newBuilder(null).build();
        open(configParams);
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
    public final byte[] decryptValue(byte[] row) {
        // The same array reference is returned, so a caller that changes the result also changes
        // its own input.
        return row;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] decryptEntry(byte[] encryptedRow) {
        return encryptedRow;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] encryptKey(byte[] key) {
        return key;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final byte[] encryptValue(byte[] value) {
        return value;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void releaseEngine() {
        /*
         * Nothing to release for plain text storage.
         */
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void dropTable(String name) {
        /*
         * Nothing to drop for plain text storage.
         */
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean verifyPasscode(byte[] passcodeToVerify, byte[] senhas) {
        // Always false, whatever the arguments, and whether or not the storage is open.
        return false;
    }

}
