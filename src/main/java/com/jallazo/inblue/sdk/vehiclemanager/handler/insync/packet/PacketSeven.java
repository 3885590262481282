package com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet;

/**
 * The vehicle status: [7][flags: 0x01 locked, 0x02 ignition, 0x04 service, 0x08 trunk, 0x10 hood,
 * 0x20 rear window][doors: 0x01 front left, 0x02 front right, 0x04 rear left, 0x08 rear right]
 * [fuel x0.5][battery][4 tyres x0.1 bar, 0xFF n/a][distance to service 2][total distance 3]
 * [TRX resets][CC resets][successful commands 2][failed commands 2][SW CC 2][SW RL78 2]
 * [time since reset 4] = 28 bytes.
 */
public class PacketSeven extends Packet {
    private PacketSeven(byte[] data) {
        super(data, TYPE_STATUS, 28);
    }

    public static PacketSeven parse(byte[] data) {
        return new PacketSeven(data);
    }

    public boolean getLockStatus() {
        return bit(1, 0x01);
    }

    public boolean getIgnitionStatus() {
        return bit(1, 0x02);
    }

    public boolean getServiceStatus() {
        return bit(1, 0x04);
    }

    public boolean getTrunkState() {
        return bit(1, 0x08);
    }

    public boolean getHoodState() {
        return bit(1, 0x10);
    }

    public boolean getRearWindowState() {
        return bit(1, 0x20);
    }

    public boolean getFrontLeftDoorState() {
        return bit(2, 0x01);
    }

    public boolean getFrontRightDoorState() {
        return bit(2, 0x02);
    }

    public boolean getRearLeftDoorState() {
        return bit(2, 0x04);
    }

    public boolean getRearRightDoorState() {
        return bit(2, 0x08);
    }

    public float getFuelLevel() {
        return unsigned(3) * 0.5f;
    }

    public byte getBatteryLevel() {
        return data[4];
    }

    private float tyre(int index) {
        return unsigned(index) == 0xFF ? -1 : unsigned(index) * 0.1f;
    }

    public float getTireFrontLeftPressure() {
        return tyre(5);
    }

    public float getTireFrontRightPressure() {
        return tyre(6);
    }

    public float getTireRearLeftPressure() {
        return tyre(7);
    }

    public float getTireRearRightPressure() {
        return tyre(8);
    }

    public int getDistanceToNextMaintenanceService() {
        return (int) number(9, 2);
    }

    public long getTotalDistanceDriven() {
        return number(11, 3);
    }

    public int getNumberTrxReset() {
        return unsigned(14);
    }

    public int getNumberCcReset() {
        return unsigned(15);
    }

    public int getNumberSuccessfulCommands() {
        return (int) number(16, 2);
    }

    public int getNumberFailedCommands() {
        return (int) number(18, 2);
    }

    public int getSwVersionCc() {
        return (int) number(20, 2);
    }

    public int getSwVersionRl78() {
        return (int) number(22, 2);
    }

    public long getTimeSinceReset() {
        return number(24, 4);
    }
}
