package com.welrotec.core;

import com.welrotec.core.api.spi.DeviceFingerprint;
import com.welrotec.core.api.spi.SecretSeed;

import java.util.ArrayList;

/**
 * A key/value storage of one {@link Classification}, opened with a passcode, see
 * {@link StorageFactory#openStorage}. Operations a classification does not offer throw.
 */
public interface BaseCryptoSettings {

    void open(CryptoSettings settings) throws CryptoException;

    void openFromBytes(byte[] passcode) throws CryptoException;

    void close();

    void destroy();

    boolean isOpen();

    boolean exists();

    void put(byte[] key, byte[] value) throws CryptoException;

    void putSlice(byte[] key, byte[] value, int offset, int length) throws CryptoException;

    byte[] get(byte[] key) throws CryptoException;

    ArrayList<byte[]> getAllValues() throws CryptoException;

    void remove(byte[] key) throws CryptoException;

    void deleteAll() throws CryptoException;

    /** Checks the passcode and sets the new one; the storage is closed afterwards. */
    boolean verifyPasscode(byte[] passcode, byte[] newPasscode) throws CryptoException;

    default void openDefault() throws CryptoException {
        unsupportedOperation();
    }

    default void putWithSettings(byte[] value, DeviceFingerprint deviceId, SecretSeed packageSeed)
            throws CryptoException {
        unsupportedOperation();
    }

    default void openWithManagers(byte[] passcode, DeviceFingerprint fingerprint, SecretSeed seed)
            throws CryptoException {
        unsupportedOperation();
    }

    default void unsupportedOperation() throws CryptoException {
        throw new CryptoException("This method is not implemented for this kind of Storage.");
    }
}
