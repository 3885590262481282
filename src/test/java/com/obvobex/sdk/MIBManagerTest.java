package com.obvobex.sdk;

import static com.jallazo.inblue.sdk.TeePhone.ALDER;
import static com.jallazo.inblue.sdk.TeePhone.BIRCH;
import static com.obvobex.sdk.MibTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.TeePhone;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.notifications.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.inblue.InBlueVehicle;
import stubs.mib.MibServer;

/**
 * The MIB SDK's jobs as the app runs them, against the MIB server, the inBlue platform and the
 * vehicle stand-ins: init, the key user's TA installation and keys, the push that refreshes the
 * keys, a command the vehicle refuses; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MIBManagerTest {

    /** What the SDK told the app. */
    static class Events extends MIBListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        final List<MIBTa.InstallationStatus> installation = Collections.synchronizedList(new ArrayList<>());
        final List<MIBTa.KeyRetryStatus> refreshes = Collections.synchronizedList(new ArrayList<>());
        final List<MIBCommand.CommandStatus> commands = Collections.synchronizedList(new ArrayList<>());
        volatile boolean initEnded;
        volatile MIBException initError;
        volatile MIBException userError;
        volatile MIBException installError;
        volatile MIBException commandError;
        volatile ArrayList<MIBKey> received;

        @Override
        public void onInitLibEnded(MIBException error) {
            initError = error;
            initEnded = true;
        }

        @Override
        public void onInitializeUserEnded(String keyUserId, MIBException error) {
            userError = error;
            log.add("user " + keyUserId);
        }

        @Override
        public void onTAInstalling(int percentage) {
            progress.add(percentage);
        }

        @Override
        public void onTAInstallationEnded(MIBTa.InstallationStatus status, MIBException error) {
            installError = error;
            installation.add(status);
        }

        @Override
        public void onTAReady() {
            log.add("ta ready");
        }

        @Override
        public void onReadyToSendCommand() {
            log.add("ready to send");
        }

        @Override
        public void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> receivedKeys, ArrayList<MIBKey> awaited,
                                  ArrayList<MIBKey> planned, MIBException error) {
            received = receivedKeys;
            refreshes.add(status);
        }

        @Override
        public void onCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType actionType,
                                       MIBCommand.CommandStatus status, MIBException error) {
            commandError = error;
            commands.add(status);
        }
    }

    private Application app;
    private final Events events = new Events();

    @After
    public void tearDown() {
        TeePhone.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        MibTests.freshProcess(app);
    }

    private MIBManager init(String token) throws MIBException {
        MIBManager mib = MIBManager.getInstance();
        mib.init(events, app, token, MIBEnv.MIBEnvironment.prod, MIBLog.Level.DEBUG, false);
        await("init", () -> events.initEnded);
        return mib;
    }

    /** The SDK started and the key user's TA installed, as MIBGlobalListener does it. */
    private MIBManager ready(String keyUserId) throws MIBException {
        MIBManager mib = init(MibTests.APP_TOKEN);
        assertNull(events.initError);
        mib.initializeUser(keyUserId, true);
        await("the TA", () -> events.log.contains("ta ready"));
        return mib;
    }

    @Test
    public void initAndTheKeyUserInstallTheTaWithTheUsersKeys() throws Exception {
        MIBManager mib = ready("member-1");

        // 0, then 5 more per installing step, 90 personalising, 100 ready
        assertEquals(List.of(0, 25, 30), events.progress.subList(0, 3));
        assertEquals(List.of(90, 100), events.progress.subList(events.progress.size() - 2, events.progress.size()));
        assertEquals(List.of(MIBTa.InstallationStatus.SUCCESS), events.installation);
        assertTrue(events.log.contains("ready to send"));
        // the server knows this installation and its push id
        List<JsonObject> installations = MibServer.get().installations.get("member-1");
        JsonObject installation = installations.get(installations.size() - 1);
        assertEquals(mib.getPushId(), installation.get("pushId").getAsString());
        // the TA's key, listed under its transceiver id, is the server's key
        await("the vehicle", () -> !MIBVehicle.allVehicles.isEmpty());
        MIBVehicle alder = MIBVehicle.allVehicles.lookForVehicleWithCidpu(ALDER.toLowerCase());
        assertSame(alder, MIBVehicle.findByTransceiverId(mib.getAllVehicles(), ALDER.toLowerCase()));
        assertTrue(alder.isKeyTimeAvailable());
        assertTrue(mib.refreshKeys());
        await("the keys", () -> !events.refreshes.isEmpty());
        assertEquals(List.of(MIBTa.KeyRetryStatus.NO_AWAITING_KEY), events.refreshes);
        assertEquals("vehicle-6", events.received.get(0).getApiVehicleId());
        assertEquals(MIBKey.computeIdentifier(alder.getMibKey()), MIBKey.computeIdentifier(events.received.get(0)));
    }

    @Test
    public void aPushFromTheServerBringsTheUsersNewKey() throws Exception {
        MIBManager mib = ready("member-1");
        await("the vehicle", () -> MIBVehicle.allVehicles.size() == 1);
        JsonObject key = new JsonObject();
        key.addProperty("transceiverId", BIRCH);
        key.addProperty("apiVehicleId", "vehicle-7");
        key.addProperty("rights", 3);
        key.addProperty("start", 1577836800L);
        key.addProperty("end", 4102444800L);
        key.addProperty("status", "ACTIVE");
        MibServer.get().addKey("member-1", key);
        try {
            PreferenceHelper.getInstance().initialize(app);
            Bundle push = new Bundle();
            push.putString(MIBFirebaseService.KEY_MIB_EVENT, MIBFirebaseService.EVENT_KEYS_UPDATED);
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

            await("the new key", () -> events.refreshes.contains(MIBTa.KeyRetryStatus.NO_AWAITING_KEY));
        } finally {
            MibServer.get().removeKey("member-1", BIRCH);
        }
        assertEquals(MIBTa.KeyRetryStatus.TRY_TO_REQUEST_AWAITED_KEYS, events.refreshes.get(0));
        assertNotNull(MIBVehicle.allVehicles.lookForVehicleWithCidpu(BIRCH));
        assertTrue(mib.isPushReceived());
        assertFalse(mib.isRefreshingKeys());
    }

    @Test
    public void anUnknownAppTokenEndsTheInit() throws Exception {
        init("not-our-token");

        assertEquals(401, ((MIBExceptionApi) events.initError).getHttpCode());
        assertFalse(MIBEnv.getInstance().isInitialized());
    }

    @Test
    public void anUnknownKeyUserIsRefusedOnce() throws Exception {
        init(MibTests.APP_TOKEN).initializeUser("member-9", true);

        await("the answer", () -> events.userError != null);
        assertEquals(404, ((MIBExceptionApi) events.userError).getHttpCode());
        assertEquals(List.of("user member-9"), events.log);
    }

    /** TA state machine: the platform does not know the user's account; three more tries, then FAILED. */
    @Test
    public void aTaThePlatformDoesNotDeployFailsAfterThreeTries() throws Exception {
        MIBManager.Configuration.setTaInstallationTimeOut(2);
        int before = MibServer.get().installations.getOrDefault("member-3", List.of()).size();
        init(MibTests.APP_TOKEN).initializeUser("member-3", true);

        await("the end", () -> events.installation.contains(MIBTa.InstallationStatus.FAILED));
        assertEquals(List.of(MIBTa.InstallationStatus.RETRY, MIBTa.InstallationStatus.RETRY,
                MIBTa.InstallationStatus.FAILED), events.installation);
        // no push came from the platform meanwhile
        assertEquals(MIBError.Name.NO_PUSH_RECEIVED, events.installError.getName());
        assertFalse(MIBManager.getInstance().isTAInstalled());
        assertEquals(before + 4, MibServer.get().installations.get("member-3").size());
    }

    /** ready(member-1) on a phone whose Bluetooth is on and allowed to scan. */
    private MIBManager readyWithBluetooth() throws MIBException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return ready("member-1");
    }

    /** Command retries: a vehicle that refuses the phone's answer is tried four times, then the command fails. */
    @Test
    public void aRefusedUnlockIsTriedFourTimes() throws Exception {
        MIBManager mib = readyWithBluetooth();
        MIBManager.Configuration.setDelayWaitForVehicleReady(500);
        List<Map<String, String>> errors = new ArrayList<>();
        mib.setiCommand(new ICommand() {
            @Override
            public void onCommandSent(Map<String, String> commandSent) {
            }

            @Override
            public void onCommandSuccess(Map<String, String> response) {
            }

            @Override
            public void onCommandError(Map<String, String> response) {
                errors.add(new java.util.HashMap<>(response));
            }
        });
        InBlueVehicle car = new InBlueVehicle(ALDER, new byte[32], (byte) 4, "GLD-ALDER", "AA:BB:CC:00:00:01");
        mib.startBleScan();
        MIBVehicle vehicle = nearby(car);

        vehicle.unlock();
        await("the end", () -> events.commands.contains(MIBCommand.CommandStatus.ERROR));

        assertEquals(List.of(MIBCommand.CommandStatus.RETRY, MIBCommand.CommandStatus.RETRY,
                MIBCommand.CommandStatus.RETRY, MIBCommand.CommandStatus.ERROR), events.commands);
        assertEquals(MIBError.Name.INVALID_CREDENTIALS, events.commandError.getName());
        assertEquals(4, car.refusedResponses);
        assertTrue(car.locked);
        assertEquals(Map.of("CIDPU", ALDER, "COMMAND", "UNLOCK", "RESPONSE", "INVALID_CREDENTIALS"), errors.get(0));
    }

    /**
     * Command end: the vehicle drops the link as it answers, and the link's error can reach the SDK
     * before the result; the result ends the command, and no retry is left to send it again.
     */
    @Test
    public void aResultAfterTheDroppedLinksErrorEndsTheCommand() throws Exception {
        MIBManager mib = readyWithBluetooth();
        mib.startBleScan();
        MIBVehicle vehicle = nearby(new InBlueVehicle(ALDER, new byte[32], (byte) 4, "GLD-ALDER", "AA:BB:CC:00:00:01"));
        MIBCommand command = MIBCommand.getInstance();
        command.notifyCommandSent(vehicle, "UNLOCK", MIBCommand.ActionType.UNLOCK);

        mib.inblueListener.onError(InBlueLib.Error.CONNECTION_INTERRUPTED_BLE);
        mib.inblueListener.onError(InBlueLib.Error.NO_ERROR);

        assertEquals(List.of(MIBCommand.CommandStatus.RETRY, MIBCommand.CommandStatus.OK), events.commands);
        assertFalse(command.isProcessing());
        assertFalse(command.hasPendingWait());
    }

    /** Advertises until the vehicle is in range, and keeps it there while the test waits. */
    private static MIBVehicle nearby(InBlueVehicle car) {
        MibTests.advertise(car);
        await("in range", () -> MIBVehicle.allVehicles.get(ALDER) != null
                && MIBVehicle.allVehicles.get(ALDER).getProximityState() == MIBVehicle.ProximityState.YES);
        return MIBVehicle.allVehicles.get(ALDER);
    }

    /** Sync data expiry: a cached status older than the maximum age, or unreadable, is stale. */
    @Test
    public void syncDataOlderThanTheMaximumAgeIsStale() throws Exception {
        KeyValueStore.init(app);
        com.jallazo.inblue.sdk.InsyncData status = new com.jallazo.inblue.sdk.InsyncData.Builder()
                .setTotalDistanceDriven(12345).setFuelLevel(42.5f).setLatitude(48.5f).build();
        new MIBSyncData(status).storeToCache(ALDER);
        assertFalse(MIBSyncData.isStale(ALDER));
        assertEquals(12345, MIBSyncData.loadFromCache(ALDER).getMileage());

        JsonObject old = com.google.gson.JsonParser.parseString(KeyValueStore.get("lastSyncData-" + ALDER)).getAsJsonObject();
        old.addProperty("genDataTimeStamp", System.currentTimeMillis() - MIBSyncData.getMaxAge() - 1000);
        KeyValueStore.put("lastSyncData-" + ALDER, old.toString());
        assertTrue(MIBSyncData.isStale(ALDER));

        KeyValueStore.put("lastSyncData-" + ALDER, "{\"mileage\": 1}");
        assertNull(MIBSyncData.loadFromCache(ALDER));
        assertTrue(MIBSyncData.isStale(ALDER));
    }
}
