/*
 * Maps a Classification to a settings object bound to the given id: STANDARD gives
 * PassthroughStorage, CONFIDENTIAL gives EncryptedStorage and SECRET gives SecureStorage.
 */
package com.welrotec.core.storage;

import com.welrotec.core.BaseCryptoSettings;
import com.welrotec.core.Classification;
import com.welrotec.core.CryptoException;

public class SettingsFactory {

    public static final int MAX_BUFFER_SIZE = 524288;

    public static final int MIN_KEY_LENGTH = 64;

    public static final int SCHEME_VERSION = 4;

    public BaseCryptoSettings createSettings(final Classification classification, final String id)
            throws CryptoException {
        // An empty id or a null classification is rejected before the switch.
        if (id == null || id.length() == 0 || classification == null) {
            throw new CryptoException("Either one of your parameters is empty or null");
        }
        BaseCryptoSettings settings = null;
        switch (classification) {
            case STANDARD:
                settings = new PassthroughStorage(id);
                break;
            case CONFIDENTIAL:
                settings = new EncryptedStorage(id);
                break;
            case SECRET:
                settings = new SecureStorage(id);
                break;
            // Any other classification leaves settings null, so callers can receive null.
            default:
                break;
        }
        return settings;
    }
}
