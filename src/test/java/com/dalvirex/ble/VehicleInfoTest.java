package com.dalvirex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvirex.ble.VehicleInfo.VehicleStateCheckValue;
import com.selvivan.glide.models.booking.BluetoothInfo;

import org.junit.Test;

/**
 * Decoding the box's status characteristics, as the BLE screens, the checks view and the booking's
 * Bluetooth info read them.
 */
public class VehicleInfoTest {
    private static final byte[] DRIVING = {(byte) 0xA4, 0x3B, 0x02, 0x00, 76, 0x36, 0x01};   // 146340 hm, 76 %, 310 km
    private static final byte[] GPS = {(byte) 0x94, (byte) 0xB9, (byte) 0xB9, 0x02,             // 45.7261
            (byte) 0xCC, 0x52, 0x4D, (byte) 0xFF,                                                // -11.709748
            0x10, 0x20, 0x30, 0x40};

    @Test
    public void aCarReadyToCloseAndItsBluetoothInfo() {
        VehicleInfo info = new VehicleInfo(new byte[]{0, 0, 0x01, 0, 0, 0}, new byte[]{0x01, 0x01}, DRIVING, GPS);
        assertFalse(info.isEngineOn() || info.areDoorsOpen() || info.isKeyOut() || info.isChargerAdapterOut());
        assertFalse(info.isCard1Out() || info.isCard2Out() || info.isImmobilizerUnlocked());
        for (VehicleStateCheckValue check : new VehicleStateCheckValue[]{info.getEngineState(), info.getKeyState(),
                info.getCardsState(), info.getDoorsState(), info.getChargerState()}) {
            assertEquals(VehicleStateCheckValue.OK, check);
        }

        BluetoothInfo bluetoothInfo = new BluetoothInfo(info);
        assertTrue(bluetoothInfo.isLockedDoors());
        assertTrue(bluetoothInfo.isLockedImmobilizer());
        assertEquals(14634.0, bluetoothInfo.getMileage(), 0.001);
        assertEquals(-11.709748, bluetoothInfo.getLongitude(), 1e-9);
    }

    @Test
    public void whatIsNotReadyIsNotOk() {
        VehicleInfo car = new VehicleInfo(new byte[]{0x01, 0x01, 0x02, 0x01, 0, 0x01}, new byte[]{0x01, 0x02}, DRIVING, GPS);
        assertTrue(car.isEngineOn() && car.areDoorsOpen() && car.isImmobilizerUnlocked() && car.isKeyOut());
        assertTrue(car.isChargerAdapterOut() && car.isCard2Out());
        assertFalse(car.isCard1Out());
        assertEquals(VehicleStateCheckValue.NOT_OK, car.getCardsState());
        assertEquals(VehicleStateCheckValue.NOT_OK, car.getEngineState());

        VehicleInfo scooter = new VehicleInfo(new byte[]{0, 0, 0x01, 0, 0x03, 0}, null, null, null);
        assertTrue(scooter.isHelmetOut() && scooter.isHandlebarUp());
        assertEquals(VehicleStateCheckValue.NOT_OK, scooter.getHelmetState());
        assertEquals(VehicleStateCheckValue.UNKNOWN, scooter.getCardsState());
        scooter = new VehicleInfo(new byte[]{0, 0, 0x01, 0, 0x02, 0}, null, null, null);
        assertFalse(scooter.isHelmetOut());
        assertTrue(scooter.isHandlebarUp());
    }

    @Test
    public void missingDataIsUnknownOrZero() {
        VehicleInfo info = new VehicleInfo(new byte[]{0x01}, new byte[0], null, new byte[4]);
        assertTrue(info.isEngineOn());
        assertFalse(info.areDoorsOpen());
        assertEquals(VehicleStateCheckValue.UNKNOWN, info.getCardsState());
        assertEquals(0.0, info.getMileageInKM(), 0);
        assertEquals(0.0, info.getLatitude(), 0);
    }
}
