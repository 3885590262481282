package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * The mode a dongle advertises (3 bits of the advertising data): remote keyless entry (its normal
 * mode), pairing, T-count synchronisation asked, passive entry or passive start.
 */
public final class ScanMode {

    public static final byte RKE = 0;
    public static final byte PAIRING = 1;
    public static final byte TCOUNT_SYNC_ASKED = 2;
    public static final byte PASSIVE_ENTRY = 3;
    public static final byte PASSIVE_START = 4;

    private final byte mode;

    private ScanMode(byte mode) {
        this.mode = mode;
    }

    public boolean isRKE() {
        return mode == RKE;
    }

    public boolean isPairing() {
        return mode == PAIRING;
    }

    public boolean isTCountSyncAsked() {
        return mode == TCOUNT_SYNC_ASKED;
    }

    public boolean isPassiveEntry() {
        return mode == PASSIVE_ENTRY;
    }

    public boolean isPassiveStart() {
        return mode == PASSIVE_START;
    }

    @Override
    public String toString() {
        return "ScanMode(" + mode + ")";
    }

    /** Advertising Data Protocol v3: the mode is the low 3 bits of the mode byte. */
    public static final class BuilderProtocolV3 {
        public ScanMode build(byte mode) {
            return new ScanMode((byte) (mode & 0x07));
        }
    }
}
