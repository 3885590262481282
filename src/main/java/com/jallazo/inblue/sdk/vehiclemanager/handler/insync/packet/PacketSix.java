package com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet;

/**
 * The second part of a TRX sync request: [6][16 bytes].
 */
public class PacketSix extends Packet {
    private PacketSix(byte[] data) {
        super(data, TYPE_SYNC_REQUEST_2, 17);
    }

    public static PacketSix parse(byte[] data) {
        return new PacketSix(data);
    }

    public byte[] getData() {
        return range(1, 16);
    }
}
