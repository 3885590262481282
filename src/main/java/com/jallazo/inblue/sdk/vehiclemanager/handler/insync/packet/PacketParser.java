package com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet;

/**
 * Builds the packets that carry the platform's 32-byte synchronisation data to the TRX.
 */
public final class PacketParser {
    private PacketParser() {
    }

    public static Packet fromFirstHalf(byte[] half) {
        return withType(Packet.TYPE_SYNC_DATA_1, half);
    }

    public static Packet fromSecondHalf(byte[] half) {
        return withType(Packet.TYPE_SYNC_DATA_2, half);
    }

    private static Packet withType(byte type, byte[] half) {
        byte[] bytes = new byte[17];
        bytes[0] = type;
        System.arraycopy(half, 0, bytes, 1, 16);
        return new Packet(bytes, type, 17);
    }
}
