package com.welrotec.core.device;

import com.welrotec.core.CryptoEnvironment;
import com.welrotec.core.api.spi.SecretSeed;

/**
 * Package dependent part of the device fingerprint..
 */
public final class PackageIdentity implements SecretSeed {
    public static PackageIdentity instance;

    public PackageIdentity() {
    }

    private byte[] getPackageNameBytes() {
        // Throws IllegalStateException if CryptoEnvironment has not been configured yet.
        String packageName = CryptoEnvironment.getInstance()
                .getApplicationContext().getPackageName();
        // Uses the platform default charset, so the seed bytes depend on that charset for
        // non-ASCII package names.
        return packageName.getBytes();

    }

    /**
     * Get instance of PackageIdentity which provides package specific data.
     * @return PackageIdentity instance with lazy initialization.
     */
    public synchronized static PackageIdentity getInstance() {
        // Lazy singleton. The synchronized method keeps two threads from creating separate
        // instances.
        if (instance == null) {
            instance = new PackageIdentity();
        }
        return instance;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public byte[] getSeedBytes() {
        return getPackageNameBytes();
    }

}
