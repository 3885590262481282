/*
 * Concrete storage that hands every key and value transformation to a PasscodeVault engine built
 * for the combined storage name, while BaseStorage does validation, locking and table access. open
 * stores a security level and passes the settings to the engine before marking the storage opened;
 * the two convenience openers only build settings and call open. On write, keys go through
 * sealPlain and values through sealAuthenticated; get reverses values with openAuthenticated, and
 * getAllValues reverses the stored key column with unsealPlain.
 */
package com.welrotec.core.storage;

import com.welrotec.core.CryptoException;
import com.welrotec.core.CryptoSettings;
import com.welrotec.core.SecurityLevel;
import com.welrotec.core.api.spi.DeviceFingerprint;
import com.welrotec.core.api.spi.SecretSeed;

/**
 * This class extends Storage class and provides analogous functionality by using some different internal components
 * during internal operations
 */

public class SecureStorage extends BaseStorage {
    /**
     * The bytes become DEFAULT_NAME through the platform default charset; that string is both the
     * table name and the suffix in getStorageName.
     */
    public static final byte[] defaultNameBytes = {76, 101, 118, 101, 108, 51};
    public static final String DEFAULT_NAME = new String(defaultNameBytes);

    /**
     * super(name) runs first and already calls getDefaultName to build the table; engine is
     * assigned only afterwards, so no method that uses engine may be reached from the BaseStorage
     * constructor.
     */
    public SecureStorage(String name) {
        super(name);
        this.engine = new PasscodeVault(this.getStorageName());
    }

    @Override
    public void openFromBytes(byte[] password) throws CryptoException {
        // Settings carry only the password here, so no fingerprint or seed manager options are
        // set.
        this.open(CryptoSettings.newBuilder(password).build());
    }

    @Override
    public final byte[] encryptValue(byte[] value) throws CryptoException {
        return this.engine.sealAuthenticated(value);
    }

    /**
     * Returns a static constant, which is why it is usable from the BaseStorage constructor before
     * this subclass's fields are set.
     */
    @Override
    public final String getDefaultName() {
        return DEFAULT_NAME;
    }

    @Override
    public final byte[] decryptValue(byte[] value) throws CryptoException {
        return this.engine.openAuthenticated(value);
    }

    @Override
    public final byte[] decryptEntry(byte[] value) throws CryptoException {
        // getAllValues feeds it entries from the key column, so it must undo encryptKey rather
        // than encryptValue.
        return this.engine.unsealPlain(value);
    }

    @Override
    public final byte[] encryptKey(byte[] key) throws CryptoException {
        // The table finds rows by comparing encoded keys for equality, so get, put and remove only
        // hit an existing row when this returns the same bytes for the same key.
        return this.engine.sealPlain(key);
    }

    public PasscodeVault engine;

    @Override
    public final void releaseEngine() {
        this.engine.clearSecrets();
    }

    @Override
    public void openWithManagers(byte[] password, DeviceFingerprint fingerprintManager, SecretSeed secureSecretSeedManager) throws CryptoException {
        // Both managers are added as named options so they reach the engine through open's
        // settings.
        CryptoSettings settings = CryptoSettings.newBuilder(password).withOption("PropertyStorage.DeviceFingerPrintManager", fingerprintManager).withOption("PropertyStorage.SecureSecretSeedManager", secureSecretSeedManager).build();
        this.open(settings);
    }

    @Override
    public final void dropTable(String name) {
        // The argument is ignored; BaseStorage.destroy passes getStorageName anyway, so the same
        // name is wiped.
        this.engine.wipe(this.getStorageName());
    }

    @Override
    public void open(CryptoSettings options) throws CryptoException {
        if (this.isOpen()) {
            throw new CryptoException("Trying to open already opened database. Please close first the storage");
        } else if (!(options instanceof StorageSettings)) {
            throw new CryptoException("Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
        } else {
            synchronized (this.lock) {

                SecurityLevel securityLevel = ((StorageSettings) options).getSecurityLevel();
                // Settings without a level fall back to MEDIUM; the stored level is used later by
                // verifyPasscode.
                this.securityLevel = securityLevel == null ? SecurityLevel.MEDIUM : securityLevel;

                this.engine.storeWithFingerprint(this.getStorageName(), options);
                // opened is set only after the engine call returns, so if it throws the storage
                // stays closed.
                this.opened = true;
            }
        }
    }

    @Override
    public final int getMaxValueSize() {
        // 524288 is 512 × 1024, matching the 512KB limit named in BaseStorage's length check.
        return 524288;
    }

    public SecurityLevel securityLevel;

    /**
     * Checks the passcodes against the vault and closes the storage afterwards.
     */
    @Override
    public boolean verifyPasscode(byte[] password, byte[] salt) throws CryptoException {
        if (!this.isOpen()) {
            throw new CryptoException("Storage is currently close.Please call the open method");
        } else if (password != null && password.length != 0 && salt != null && salt.length != 0) {
            boolean verified = this.engine.changePasscode(password, salt, this.securityLevel);
            // The storage is closed whether verification succeeded or not; if changePasscode
            // throws, close is skipped and it stays open.
            this.close();
            return verified;
        } else {
            throw new CryptoException("Input passcode that is empty or null is invalid");
        }
    }

    @Override
    public void unsupportedOperation() throws CryptoException {
        throw new CryptoException("This method is not implemented for this kind of Storage.");
    }
}
