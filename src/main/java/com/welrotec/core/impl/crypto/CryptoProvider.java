package com.welrotec.core.impl.crypto;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Registers the security provider the Crypto API needs (SpongyCastle, for the BKS key store
 * of the storages), once per process.
 */
public final class CryptoProvider {

    private CryptoProvider() {
    }

    public static synchronized void register() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
