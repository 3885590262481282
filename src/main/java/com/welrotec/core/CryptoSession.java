package com.welrotec.core;

/**
 * A stream cipher session (AES) keyed by a passcode, see {@link StorageFactory#createStorage}.
 */
public interface CryptoSession {

    void open(CryptoSettings settings) throws CryptoException;

    void start(CipherMode mode) throws CryptoException;

    int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
            throws CryptoException;

    int doFinal(byte[] output, int outputOffset) throws CryptoException;

    int getOutputSize(int length);

    int getUpdateOutputSize(int length);

    boolean isOpen();

    void close();

    void destroy();
}
