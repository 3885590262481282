package com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet;

/**
 * The TRX's result: [5][result][16 bytes of data] (the data is the first part of a sync request
 * when the TSR has expired).
 */
public class PacketFive extends Packet {
    public enum Result {
        OK, TIMER_RESYNCHRO, KEY_OUTDATED, KEY_NOT_YET_ACTIVE, PIN_CODE_EXCEEDED, TSR_EXPIRED, SYNC_ALREADY_ONGOING, UNKNOWN
    }

    private PacketFive(byte[] data) {
        super(data, TYPE_RESULT, 18);
    }

    public static PacketFive parse(byte[] data) {
        return new PacketFive(data);
    }

    public Result getResult() {
        int code = unsigned(1);
        return code < Result.UNKNOWN.ordinal() ? Result.values()[code] : Result.UNKNOWN;
    }

    public byte[] getData() {
        return range(2, 16);
    }
}
