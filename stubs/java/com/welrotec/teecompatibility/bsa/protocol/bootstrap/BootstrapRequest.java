/*
 * Stand-in: the signed bootstrap request parameter that the SoftTEE hands to the bootstrap agent
 * (see BootstrapManager).
 */
package com.welrotec.teecompatibility.bsa.protocol.bootstrap;

public final class BootstrapRequest {

    private final byte[] enc;
    private final byte[] mac;

    public BootstrapRequest(byte[] enc, byte[] mac) {
        this.enc = enc;
        this.mac = mac;
    }

    public byte[] getEnc() {
        return enc.clone();
    }

    public byte[] getMac() {
        return mac.clone();
    }
}
