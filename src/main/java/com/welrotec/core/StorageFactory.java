package com.welrotec.core;

import com.welrotec.core.storage.AesSession;
import com.welrotec.core.storage.SettingsFactory;

/**
 * Factory performing {@link CryptoSession} instance creation.
 */
public final class StorageFactory {
    /**
     * Create a crypto session with the given instance name
     *
     * @param sessionName arbitrary session name
     */
    public static CryptoSession createStorageForName(String sessionName) {
        return createStorage(sessionName);
    }

    /**
     * Create storage session with the given name
     *
     * @param name session name
     * @return instance of the AesSession
     */
    public static CryptoSession createStorage(String name) {
        // Creates a new session on every call. Two calls with the same name give two independent
        // objects.
        return new AesSession(name);
    }

    /**
     * Open a storage with given classification.
     *
     * @param classification storage classification level (STANDARD, CONFIDENTIAL,
     *                       SECRET)
     * @return Base storage with the appropriate settings applied.
     */
    public static BaseCryptoSettings openStorage(
            Classification classification, String name) throws CryptoException {

        // A new factory is created per call, so no settings state is shared between opened
        // storages.
        SettingsFactory settingsFactory = new SettingsFactory();
        return settingsFactory.createSettings(classification, name);
    }

    /**
     * Open a storage with given classification.
     *
     * @param classification storage classification level (STANDARD, CONFIDENTIAL,
     *                       SECRET)
     * @return Base storage with the appropriate settings applied.
     * @see StorageFactory#openStorage(Classification, String)
     */
    public static BaseCryptoSettings openClassifiedStorage(Classification classification, String name)
            throws CryptoException {
        // Same behaviour as openStorage. Both names are kept for callers.
        return openStorage(classification, name);
    }
}
