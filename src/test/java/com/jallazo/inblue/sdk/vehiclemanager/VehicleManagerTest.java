package com.jallazo.inblue.sdk.vehiclemanager;

import static com.jallazo.inblue.sdk.TeePhone.ALDER;
import static com.jallazo.inblue.sdk.TeePhone.BIRCH;
import static com.selvivan.glide.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.test.core.app.ApplicationProvider;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.TeePhone;
import com.jallazo.inblue.sdk.InBlueLibTest;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.p2.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.inblue.InBlueVehicle;
import stubs.inblue.PlatformServer;
import stubs.server.StubServer;

/**
 * The vehicle jobs with the SDK started as MIBManager starts it: the vehicle stand-in advertises,
 * its key's vehicle comes in range, and commands go through VehicleManagerImpl to the vehicle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VehicleManagerTest {
    private Application app;
    private final InBlueLibTest.Listener listener = new InBlueLibTest.Listener();
    private InBlueLib lib;
    private VehicleManagerImpl vehicleManager;

    @BeforeClass
    public static void startServers() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        TeePhone.setUp(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAdapter.getDefaultAdapter().setName("Jane phone");
    }

    @After
    public void tearDown() {
        TeePhone.tearDown();
    }

    private Vehicle start(InBlueVehicle vehicle) {
        lib = InBlueLibTest.startReady(app, listener);
        vehicleManager = TeePhone.services.get(TeePhone.services.size() - 1).vehicleManager;
        await("the keys", () -> !lib.getVehicles().isEmpty());
        return inRange(vehicle);
    }

    private Vehicle inRange(InBlueVehicle vehicle) {
        await("in range", () -> {
            vehicle.advertise(-60, 0);
            return lib.getVehicles().get(0).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE;
        });
        return lib.getVehicles().get(0);
    }

    /** Advertises every 20 ms until the condition holds (each advertisement moves the vehicle's state). */
    private void advertiseUntil(String what, InBlueVehicle vehicle, java.util.function.BooleanSupplier condition) {
        long[] last = {0};
        await(what, () -> {
            if (System.currentTimeMillis() - last[0] > 20) {
                last[0] = System.currentTimeMillis();
                vehicle.advertise(-60, 0);
            }
            return condition.getAsBoolean();
        });
    }

    private InBlueVehicle alder(int version) {
        return new InBlueVehicle(ALDER, PlatformServer.get().vehicleKey(ALDER), (byte) version, "GLD-ALDER",
                "AA:BB:CC:00:00:01");
    }

    @Test
    public void aVehicleInRangeIsKnownByItsKeyFromTheAdvertisement() {
        InBlueVehicle car = alder(3);
        car.locked = false;
        start(car);

        InBlueDevice device = vehicleManager.comLib.getDevice(ALDER);
        assertEquals("AA:BB:CC:00:00:01", device.getMacAddress());
        assertEquals(3, device.getScanInfo().getVersion());
        assertFalse(device.getScanInfo().isLocked());
        assertTrue(device.getScanInfo().getMode().isRKE());
    }

    @Test
    public void lockOverTheLegacyHandshake() {
        InBlueVehicle car = alder(3);
        car.locked = false;
        Vehicle vehicle = start(car);

        vehicleManager.lock(vehicle);

        await("the result", () -> listener.errors.contains(InBlueLib.Error.NO_ERROR)
                && lib.getVehicles().get(0).getInsyncData() != null);
        assertTrue(car.locked);
        assertEquals(1, (int) car.commands.get(0));
        assertTrue(lib.getVehicles().get(0).getInsyncData().isLocked());
    }

    @Test
    public void lockWhenTheVehicleStartsWithTheChallenge() {
        InBlueVehicle car = alder(0x83);
        car.locked = false;
        Vehicle vehicle = start(car);

        vehicleManager.lock(vehicle);

        await("the result", () -> listener.errors.contains(InBlueLib.Error.NO_ERROR));
        assertTrue(car.locked);
    }

    @Test
    public void unlockOverThePacketHandshake() {
        InBlueVehicle car = alder(2);
        Vehicle vehicle = start(car);

        vehicleManager.unlock(vehicle);

        await("the vehicle status", () -> lib.getVehicles().get(0).getInsyncData() != null);
        assertEquals(2, (int) car.commands.get(0));
        InsyncData status = lib.getVehicles().get(0).getInsyncData();
        assertEquals(false, status.isLocked());
        assertEquals(48.8566f, status.getLatitude(), 1e-4);
        assertEquals(12345, status.getTotalDistanceDriven());
    }

    @Test
    public void unlockOverTheStandardSession() {
        InBlueVehicle car = alder(4);
        Vehicle vehicle = start(car);

        vehicleManager.unlock(vehicle);

        await("the result", () -> listener.errors.contains(InBlueLib.Error.NO_ERROR));
        assertEquals(false, car.locked);
    }

    @Test
    public void aCommandWithBluetoothOffReportsABluetoothError() {
        Vehicle vehicle = start(alder(3));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        int before = listener.errors.size();

        vehicleManager.lock(vehicle);

        await("the error", () -> listener.errors.size() > before);
        assertEquals(InBlueLib.Error.OS_CONNECTION_ERROR, listener.errors.get(before));
    }

    @Test
    public void aWrongResponseIsRefusedByTheVehicle() {
        InBlueVehicle car = new InBlueVehicle(ALDER, new byte[32], (byte) 4, "GLD-ALDER", "AA:BB:CC:00:00:01");
        Vehicle vehicle = start(car);

        vehicleManager.unlock(vehicle);

        await("the refusal", () -> listener.errors.contains(InBlueLib.Error.INVALID_CREDENTIALS));
        assertTrue(car.locked);
        assertEquals(1, car.refusedResponses);
    }

    /** finish, then init again: the service still runs and its vehicle manager still reaches the vehicle. */
    @Test
    public void lockAfterTheClientRegistersAgain() {
        InBlueVehicle car = alder(3);
        car.locked = false;
        start(car);
        lib.finish(app);

        InBlueLibTest.Listener again = new InBlueLibTest.Listener();
        lib = new InBlueLib(again);
        lib.init(app, InBlueLibTest.SP_CODE, InBlueLibEnvironment.STAGE, true);
        await("init", () -> again.initialised);
        lib.lock(inRange(car));

        await("the result", () -> again.errors.contains(InBlueLib.Error.NO_ERROR));
        assertTrue(car.locked);
    }

    @Test
    public void trxSynchronisationThroughThePlatform() {
        synchronise(alder(2));
    }

    @Test
    public void trxSynchronisationOverTheStandardSession() {
        synchronise(alder(4));
    }

    private void synchronise(InBlueVehicle car) {
        start(car);
        car.askSynchronisation();

        advertiseUntil("the synchronisation", car, () -> car.synchronisations == 1
                && lib.getVehicles().get(0).getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
        assertEquals(2, car.commands.size());
    }

    @Test
    public void pairingByQrCode() {
        pairByQrCode("123456", new byte[]{0x12, 0x34, 0x56});
    }

    @Test
    public void pairingByAQrCodeWithoutPin() {
        pairByQrCode(null, null);
    }

    private void pairByQrCode(String pin, byte[] qrCodePin) {
        start(alder(3));
        InBlueVehicle birch = birchInPairingMode(pin);
        List<PairingStatus> events = Collections.synchronizedList(new ArrayList<>());
        vehicleManager.getSyncStatus().subscribe(events::add);

        vehicleManager.setAccessKeyId(birch.qrCode(InBlueLibTest.SP_CODE, qrCodePin));
        advertiseUntil("the pairing", birch, () -> events.contains(PairingStatus.PAIRING_SUCCESS));

        assertEquals(PairingStatus.PAIRING_IN_PROGRESS, events.get(0));
        assertEquals(BluetoothDevice.BOND_BONDED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(birch.address).getBondState());
    }

    private InBlueVehicle birchInPairingMode(String pin) {
        InBlueVehicle birch = new InBlueVehicle(BIRCH, PlatformServer.get().vehicleKey(BIRCH), (byte) 3, "GLD-BIRCH",
                "AA:BB:CC:00:00:02");
        birch.mode = InBlueVehicle.MODE_PAIRING;
        birch.pairingPin = pin;
        return birch;
    }

    @Test
    public void pairingWithAWrongPinIsReportedAsFailed() {
        start(alder(3));
        InBlueVehicle birch = birchInPairingMode("654321");
        int before = listener.errors.size();

        vehicleManager.setAccessKeyId(birch.qrCode(InBlueLibTest.SP_CODE, new byte[]{0x12, 0x34, 0x56}));
        advertiseUntil("the failure", birch, () -> listener.errors.size() > before);

        assertEquals(InBlueLib.Error.PAIRING_FAILED, listener.errors.get(before));
        assertEquals(BluetoothDevice.BOND_NONE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(birch.address).getBondState());
    }

    @Test
    public void calibrationFromTheAdvertisements() {
        InBlueVehicle car = alder(3);
        Vehicle vehicle = start(car);

        vehicleManager.calibrate(vehicle);
        int[] advertisements = {0};
        await("the calibration", () -> {
            car.advertise(-55 - advertisements[0] % 3 * 5, advertisements[0]++ % 3);
            return lib.getVehicles().get(0).getCalibrationStatus() != Vehicle.CalibrationStatus.IN_PROGRESS;
        });

        assertEquals(Vehicle.CalibrationStatus.DONE, lib.getVehicles().get(0).getCalibrationStatus());
        assertTrue(vehicleManager.localizationLib.isCalibrated(ALDER));
        float channel37 = vehicleManager.localizationLib.getCalibrationRssi(ALDER, ScanInfo.ChannelId.CHANNEL_37);
        float channel38 = vehicleManager.localizationLib.getCalibrationRssi(ALDER, ScanInfo.ChannelId.CHANNEL_38);
        float channel39 = vehicleManager.localizationLib.getCalibrationRssi(ALDER, ScanInfo.ChannelId.CHANNEL_39);
        assertEquals(5f, channel37 - channel38, 0.01f);
        assertEquals(5f, channel38 - channel39, 0.01f);
    }
}
