/*
 * Stand-in: the answer of the TEE to one TSM command (vendor class).
 */
package com.tee.client.se.model;

public class SeResponse {

    public final byte[] data;

    public SeResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
