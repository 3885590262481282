package com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * An access packet of the version 2 (handshake) protocol: its type byte, then its fields. Types
 * continue the handshake's numbering: 5 result, 6 second half of a TRX sync request, 7 vehicle
 * status, 8 position and synchronisation; 9 and 10 carry the two halves of the platform's
 * synchronisation data to the TRX.
 */
public class Packet {
    public static final byte TYPE_RESULT = 5;
    public static final byte TYPE_SYNC_REQUEST_2 = 6;
    public static final byte TYPE_STATUS = 7;
    public static final byte TYPE_POSITION = 8;
    public static final byte TYPE_SYNC_DATA_1 = 9;
    public static final byte TYPE_SYNC_DATA_2 = 10;

    protected final byte[] data;

    protected Packet(byte[] data, byte type, int length) {
        if (data == null || data.length != length || data[0] != type) {
            throw new IllegalArgumentException("Not a packet " + type + " of " + length + " bytes");
        }
        this.data = data.clone();
    }

    public byte[] toBytes() {
        return data.clone();
    }

    protected byte[] range(int from, int length) {
        return Arrays.copyOfRange(data, from, from + length);
    }

    protected int unsigned(int index) {
        return data[index] & 0xFF;
    }

    protected long number(int from, int length) {
        return Utils.getLongFromByteArray(range(from, length));
    }

    protected boolean bit(int index, int mask) {
        return (data[index] & mask) != 0;
    }
}
