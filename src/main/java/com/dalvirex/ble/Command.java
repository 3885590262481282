package com.dalvirex.ble;

/**
 * The car-control commands the app sends to the box, each one of the bit masks of
 * {@link BleConstants}. The box receives the mask only inside the HMAC of the safe command (see
 * {@link BleTools#generateSafeCommand}), as two bytes, low byte first.
 */
public enum Command {
    CENTRAL_LOCK_CLOSE(BleConstants.CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE),
    CENTRAL_LOCK_OPEN(BleConstants.CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN),
    IMMOBILIZER_LOCK(BleConstants.CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK),
    IMMOBILIZER_UNLOCK(BleConstants.CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK);

    private final int mask;

    Command(int mask) {
        this.mask = mask;
    }

    public byte[] toByteArray() {
        return new byte[]{(byte) (mask & 0xFF), (byte) (mask >> 8 & 0xFF)};
    }
}
