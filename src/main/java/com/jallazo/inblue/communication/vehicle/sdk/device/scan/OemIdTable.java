package com.jallazo.inblue.communication.vehicle.sdk.device.scan;

/**
 * The OEM ids a dongle advertises.
 */
public final class OemIdTable {

    public enum OemId {
        DAIMLER((byte) 0x01),
        P2((byte) 0x02),
        MIB((byte) 0x03),
        GEELY((byte) 0x04);

        private final byte value;

        OemId(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public static OemId fromId(byte id) {
            for (OemId oemId : values()) {
                if (oemId.value == id) {
                    return oemId;
                }
            }
            return null;
        }
    }

    private OemIdTable() {
    }
}
