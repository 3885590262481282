package com.welrotec.core;

/**
 * AES cipher mode for encrypt/decrypt functions
 */
public enum CipherMode {
    /**
     * Encryption cipher mode
     */
    ENCRYPT,

    /**
     * Decryption cipher mode
     */
    DECRYPT

}
