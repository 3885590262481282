package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * Derivation parameters the TA gives for a key.
 */
public class DerivationResult extends ByteEncoder {
    public DerivationResult(byte[] bytes) {
        super(bytes);
    }
}
