package com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet;

/**
 * Position and synchronisation: [8][latitude 4][longitude 4] (signed, millionths of a degree)
 * [date of the last sync 4][synchronisation state][T-count 4] = 18 bytes.
 */
public class PacketEight extends Packet {
    private PacketEight(byte[] data) {
        super(data, TYPE_POSITION, 18);
    }

    public static PacketEight parse(byte[] data) {
        return new PacketEight(data);
    }

    public float getLatitude() {
        return (int) number(1, 4) / 1_000_000f;
    }

    public float getLongitude() {
        return (int) number(5, 4) / 1_000_000f;
    }

    public long getDateLastSync() {
        return number(9, 4);
    }

    public int getSynchronizationState() {
        return unsigned(13);
    }

    public long getTCount() {
        return number(14, 4);
    }
}
