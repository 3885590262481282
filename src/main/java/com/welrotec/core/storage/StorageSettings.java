package com.welrotec.core.storage;

import com.welrotec.core.CryptoSettings;
import com.welrotec.core.SecurityLevel;
import com.welrotec.security.util.DebuggerCheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is an extension of CryptoSettings to accommodate Android specific
 * crypto settings.
 */
public class StorageSettings extends CryptoSettings {
    /**
     * All fields are final, but key is the caller's array, not a copy, so changes to that array
     * are visible here.
     */
    public final SecurityLevel securityLevel;
    public final byte[] key;
    public final Map<String, Object> options;

    public byte[] getKey() {
        // An attached debugger makes every key read throw, not only construction.
        if (DebuggerCheck.checkDebugger()) {
            throw new IllegalArgumentException("Please remove the debugger");
        }
        return key;
    }

    /**
     * Return the current security level
     *
     * @return security level
     */
    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    /**
     * Return the option with the given name
     *
     * @param name name of option
     * @return value or null if unspecified
     */
    public Object getOption(String name) {
        // Returns null both for a missing option and for an option stored with a null value.
        return options.get(name);
    }

    private StorageSettings(StorageSettingsBuilder builder) {
        if (DebuggerCheck.checkDebugger()) {
            throw new IllegalArgumentException("Please remove the debugger");
        }
        this.key = StorageSettingsBuilder.getKey(builder);
        this.securityLevel = StorageSettingsBuilder.getSecurityLevel(builder);

        // The options are copied into a new map, so clearing the builder in build does not affect
        // these settings.
        this.options = new HashMap<String, Object>(StorageSettingsBuilder.getOptions(builder).size());
        for (Map.Entry<String, Object> o : (Set<Map.Entry<String, Object>>) StorageSettingsBuilder.getOptions(builder).entrySet()) {
            options.put(o.getKey(), o.getValue());
        }
    }

    public static class StorageSettingsBuilder implements CryptoSettingsBuilder {

        public final byte[] key;
        /**
         * Once true, every setter and build throw IllegalStateException.
         */
        public boolean built = false;
        public SecurityLevel securityLevel;
        public Map<String, Object> options;

        /**
         * Constructs a builder with the specified passcode.
         *
         * @param passcode passcode for the this settings.
         */
        public StorageSettingsBuilder(byte[] passcode) {
            // A null passcode is accepted. PassthroughStorage.openDefault relies on this.
            this.key = passcode;
            this.securityLevel = SecurityLevel.MEDIUM;
            this.options = new HashMap<String, Object>();
        }

        public static byte[] getKey(StorageSettingsBuilder builder) {
            return builder.key;
        }

        public static SecurityLevel getSecurityLevel(StorageSettingsBuilder builder) {
            return builder.securityLevel;
        }

        public static Map getOptions(StorageSettingsBuilder builder) {
            return builder.options;
        }

        private void checkNotBuilt() {
            if (built)
                throw new IllegalStateException("This method cannot be called once build() is called");
        }
        /**
         * Set security level, defaults to MEDIUM
         *
         * @param level new security level
         * @return same builder
         */
        public StorageSettingsBuilder setSecurityLevel(SecurityLevel level) {
            checkNotBuilt();
            // A null level is ignored and the previous value is kept, MEDIUM unless set otherwise.
            if (level != null) {
                this.securityLevel = level;
            }

            return this;
        }

        /**
         * Put the value of generic parameter
         *
         * @param key   the key to put the value in parameter config
         * @param value the value to put
         * @return same builder
         */
        public StorageSettingsBuilder putOption(String key, Object value) {
            checkNotBuilt();
            // HashMap allows null keys and values, and a repeated key replaces the earlier value.
            options.put(key, value);
            return this;
        }

        /**
         * Build the StorageSettings; the builder cannot be used afterwards.
         *
         * @return new settings
         */
        @Override
        public StorageSettings build() {
            checkNotBuilt();
            // The settings are constructed before the builder is cleared, because the constructor
            // reads the builder's fields.
            StorageSettings result = new StorageSettings(this);
            built = true;
            securityLevel = null;
            // Values are nulled before the map is dropped, so nothing left in the builder still
            // refers to them.
            for (String s : options.keySet()) options.put(s, null);
            options = null;
            return result;
        }

        @Override
        public CryptoSettingsBuilder withSecurityLevel(SecurityLevel level) {
            return setSecurityLevel(level);
        }

        @Override
        public CryptoSettingsBuilder withOption(String option, Object value) {
            return putOption(option, value);
        }
    }
}
