package com.welrotec.core.api.spi;

/**
 * Supplies the application secret seed that a SECRET storage key is derived from.
 */
public interface SecretSeed {

    byte[] getSeedBytes();
}
