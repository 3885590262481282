package com.dalvirex.ble;

/**
 * The vehicle's state as its Bluetooth box reports it in four characteristics (status 1, card
 * monitoring, driving information and GPS; see {@link BleConstants}), or as the seven checks a
 * key SDK gives. Multi-byte numbers are little-endian.
 * <pre>
 * status 1:    [0] engine: 0x01 running
 *              [1] doors: 0x01 a door is open
 *              [2] immobilizer: 0x02 unlocked, 0x01 locked
 *              [3] key: 0x01 out of its holder
 *              [4] scooter: bit 0 helmet out of the top case, bit 1 handlebar unlocked (up)
 *              [5] charger adapter: 0x01 out of its holder
 * card monitoring: [0] fuel card 1, [1] fuel card 2: 0x01 in its holder, 0x02 out
 * driving information: [0..3] mileage in units of 100 m, [4] fuel level in %, [5..6] cruising range in km
 * GPS:         [0..3] latitude, [4..7] longitude, in millionths of a degree (signed), [8..11] fix time (s)
 * </pre>
 * A missing or short array leaves what it would carry at false or zero, and its checks UNKNOWN.
 * A characteristic that the box has not filled yet is all zeros: the status 1 immobilizer and the
 * card bytes are never 0 once filled, which is how the BLE screens tell the data is there.
 */
public class VehicleInfo {

    public enum VehicleStateCheckValue {
        OK,
        NOT_OK,
        UNKNOWN
    }

    private final byte[] status1;
    private final byte[] cardMonitoring;
    private final byte[] drivingInformation;
    private final byte[] gps;
    private final VehicleStateCheckValue[] checks;

    public VehicleInfo(byte[] status1, byte[] cardMonitoring, byte[] drivingInformation, byte[] gps) {
        this(status1, cardMonitoring, drivingInformation, gps, (VehicleStateCheckValue[]) null);
    }

    /**
     * The checks as a key SDK reports them, with no box data behind them.
     */
    public VehicleInfo(VehicleStateCheckValue engine, VehicleStateCheckValue key, VehicleStateCheckValue cards,
                       VehicleStateCheckValue doors, VehicleStateCheckValue helmet, VehicleStateCheckValue handlebar,
                       VehicleStateCheckValue charger) {
        this(null, null, null, null, engine, key, cards, doors, helmet, handlebar, charger);
    }

    private VehicleInfo(byte[] status1, byte[] cardMonitoring, byte[] drivingInformation, byte[] gps,
                        VehicleStateCheckValue... checks) {
        this.status1 = status1;
        this.cardMonitoring = cardMonitoring;
        this.drivingInformation = drivingInformation;
        this.gps = gps;
        this.checks = checks;
    }

    private static int unsigned(byte[] data, int index) {
        return data != null && data.length > index ? data[index] & 0xFF : 0;
    }

    private static long littleEndian(byte[] data, int offset, int length) {
        if (data == null || data.length < offset + length) {
            return 0;
        }
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public boolean isEngineOn() {
        return unsigned(status1, 0) == 0x01;
    }

    public boolean areDoorsOpen() {
        return unsigned(status1, 1) == 0x01;
    }

    public boolean isImmobilizerUnlocked() {
        return unsigned(status1, 2) == 0x02;
    }

    public boolean isKeyOut() {
        return unsigned(status1, 3) == 0x01;
    }

    public boolean isHelmetOut() {
        return (unsigned(status1, 4) & 0x01) != 0;
    }

    public boolean isHandlebarUp() {
        return (unsigned(status1, 4) & 0x02) != 0;
    }

    public boolean isChargerAdapterOut() {
        return unsigned(status1, 5) == 0x01;
    }

    public boolean isCard1Out() {
        return unsigned(cardMonitoring, 0) == 0x02;
    }

    public boolean isCard2Out() {
        return unsigned(cardMonitoring, 1) == 0x02;
    }

    public double getMileageInKM() {
        return littleEndian(drivingInformation, 0, 4) / 10.0;
    }

    public int getFuelLevel() {
        return unsigned(drivingInformation, 4);
    }

    public int getCruisingRangeInKM() {
        return (int) littleEndian(drivingInformation, 5, 2);
    }

    public double getLatitude() {
        return (int) littleEndian(gps, 0, 4) / 1_000_000.0;
    }

    public double getLongitude() {
        return (int) littleEndian(gps, 4, 4) / 1_000_000.0;
    }

    public int getTimestamp() {
        return (int) littleEndian(gps, 8, 4);
    }

    /**
     * OK when the flag read from the box is false, NOT_OK when true, UNKNOWN without the data.
     */
    private VehicleStateCheckValue check(int index, byte[] source, boolean notOk) {
        if (checks != null) {
            return checks[index];
        }
        if (source == null || source.length < (source == cardMonitoring ? 2 : 6)) {
            return VehicleStateCheckValue.UNKNOWN;
        }
        return notOk ? VehicleStateCheckValue.NOT_OK : VehicleStateCheckValue.OK;
    }

    public VehicleStateCheckValue getEngineState() {
        return check(0, status1, isEngineOn());
    }

    public VehicleStateCheckValue getKeyState() {
        return check(1, status1, isKeyOut());
    }

    public VehicleStateCheckValue getCardsState() {
        return check(2, cardMonitoring, isCard1Out() || isCard2Out());
    }

    public VehicleStateCheckValue getDoorsState() {
        return check(3, status1, areDoorsOpen());
    }

    public VehicleStateCheckValue getHelmetState() {
        return check(4, status1, isHelmetOut());
    }

    public VehicleStateCheckValue getHandlebarState() {
        return check(5, status1, isHandlebarUp());
    }

    public VehicleStateCheckValue getChargerState() {
        return check(6, status1, isChargerAdapterOut());
    }
}
