package com.welrotec.core;

import com.welrotec.core.storage.StorageSettings;

/**
 * Elementary crypto settings used for crypto session configuration.
 */
public abstract class CryptoSettings {
    /**
     * Creates a new CryptoSettings instance using a CryptoSettings builder
     * 
     * @param secureId secret key bytes of the settings
     * @return instance of the builder
     */
    public static CryptoSettingsBuilder newBuilder(final byte[] secureId) {
        // Always returns a StorageSettingsBuilder, whose build result is the only settings type
        // EncryptedStorage.open accepts. The secureId array is kept as is, not copied. The
        // security level defaults to MEDIUM.
        return new StorageSettings.StorageSettingsBuilder(secureId);

    }

    /**
     * Generic setting builder used for building crypto settings..
     * <code>
     * CryptoSettings settings = CryptoSettings.newBuilder("mysecret".getBytes())
     *                                      .withSecurityLevel(SecurityLevel.MEDIUM).build();
     * </code>
     */
    public interface CryptoSettingsBuilder {
        /**
         * Specify the security level for this settings.
         * 
         * @param level desired security level
         * @return this builder
         */
        CryptoSettingsBuilder withSecurityLevel(SecurityLevel level);

        /**
         * Specify backend specific options.. Consult with backend implementation
         * for details.
         * 
         * @param option name
         * @param value option value
         * @return this builder
         */
        CryptoSettingsBuilder withOption(String option, Object value);

        /**
         * Build immutable CryptoSettings based on the values set on this Builder.
         * 
         * @return new expandable Settings
         */
        CryptoSettings build();
    }

}
