package com.jallazo.inblue.sdk;

import static com.selvivan.glide.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.jallazo.inblue.sdk.lib.p2.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.inblue.PlatformServer;
import stubs.server.StubServer;

/**
 * The SDK started as MIBManager starts it: InBlueLib binds InBlueService, which registers with the
 * platform stand-in, has the TA installed and personalised, and lists the user's keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InBlueLibTest {
    public static final String SP_CODE = "GLD";
    static final String ACCOUNT = "glide-inblue-jane";

    private Application app;
    private final Listener listener = new Listener();

    /** What the SDK told its listener. */
    public static class Listener implements InBlueLibListener {
        public final List<InBlueLib.State> states = Collections.synchronizedList(new ArrayList<>());
        public final List<InBlueLib.Error> errors = Collections.synchronizedList(new ArrayList<>());
        public final List<InBlueLib.KeyStatus> keyStatuses = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean initialised;
        public volatile List<? extends Vehicle> vehicles = Collections.emptyList();

        @Override
        public void onKeyLoading(InBlueLib.KeyStatus keyStatus) {
            keyStatuses.add(keyStatus);
        }

        @Override
        public void onStateHasChanged(InBlueLib.State state) {
            states.add(state);
        }

        @Override
        public void onError(InBlueLib.Error error) {
            errors.add(error);
        }

        @Override
        public void onInitSuccess() {
            initialised = true;
        }

        @Override
        public void onUpdate(List<? extends Vehicle> vehicles) {
            this.vehicles = vehicles;
        }

        @Override
        public void onPinCodeRequested(Vehicle vehicle) {
        }
    }

    @BeforeClass
    public static void startServers() {
        StubServer.start();
    }

    /** Each test is a new app process: the TA's singletons start over. */
    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        TeePhone.setUp(app);
    }

    @After
    public void tearDown() {
        TeePhone.tearDown();
    }

    static InBlueLib init(Application app, Listener listener, InBlueLibEnvironment environment) {
        TeePhone.bindable(app, SP_CODE, String.valueOf(environment));
        InBlueLib lib = new InBlueLib(listener);
        lib.init(app, SP_CODE, environment, true);
        return lib;
    }

    /** init, the platform token from the app's back end, the PIN: READY, with the account's key. */
    public static InBlueLib startReady(Application app, Listener listener) {
        return startReady(app, listener, ACCOUNT);
    }

    public static InBlueLib startReady(Application app, Listener listener, String account) {
        InBlueLib lib = init(app, listener, InBlueLibEnvironment.STAGE);
        await("init", () -> listener.initialised);
        lib.setIdentificationData("{\"token\":\"" + account + "\"}");
        await("PIN requested", () -> listener.states.contains(InBlueLib.State.PIN_CODE_NOT_SET));
        lib.setPinCode("123456", "123456");
        await("ready", () -> lib.getCurrentState() == InBlueLib.State.READY);
        return lib;
    }

    @Test
    public void initInstallsThePersonalisedTaAndListsTheKeys() {
        InBlueLib lib = startReady(app, listener);

        assertTrue(listener.states.containsAll(List.of(InBlueLib.State.TA_READY_FOR_INSTALLATION,
                InBlueLib.State.TA_INSTALLING, InBlueLib.State.TA_FINALIZING, InBlueLib.State.TA_PERSONALIZING)));
        await("the keys", () -> !lib.getVehicles().isEmpty());
        assertEquals(1, lib.getVehicles().size());
        KeyMetaData key = lib.getVehicles().get(0).getVirtualKey();
        assertEquals(TeePhone.ALDER, key.getCidpu());
        assertEquals(1577836800000L, key.getStartDate().getTime());
        assertEquals(4102444800000L, key.getEndDate().getTime());
        assertTrue(key.isAuthorizedToUnlockDriverDoor() && key.isAuthorizedToUnlockTrunk() && key.isAuthorizedToStart());
        assertFalse(key.isAuthorizedForRemoteDiagnostic());
    }

    @Test
    public void refreshVirtualKeysPicksUpAKeyAddedOnThePlatform() {
        InBlueLib lib = startReady(app, listener, "glide-inblue-sam");
        await("the keys", () -> lib.getVehicles().size() == 1);

        int refused = PlatformServer.get().refusedSignatures;
        PlatformServer.get().addKey("glide-inblue-sam", new PlatformServer.Key(TeePhone.BIRCH, 0x03, 1577836800L, 4102444800L));
        lib.refreshVirtualKeys();

        await("the new key", () -> lib.getVehicles().size() == 2);
        assertEquals(refused, PlatformServer.get().refusedSignatures);
    }

    /** Offline, an unknown platform fails the connectivity step, which waits for the network to retry. */
    @Test
    public void anUnknownEnvironmentLeavesTheInitToRetry() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        init(app, listener, null);

        await("the pending retry", () -> TeePhone.services.get(0).retryPending);
        assertFalse(listener.initialised);
    }

    @Test
    public void anAccountThePlatformDoesNotKnowReachesOnError() {
        InBlueLib lib = init(app, listener, InBlueLibEnvironment.STAGE);
        await("init", () -> listener.initialised);

        lib.setIdentificationData("{\"token\":\"someone-else\"}");

        await("the error", () -> listener.errors.contains(InBlueLib.Error.TA_DEPLOYMENT));
        assertEquals(InBlueLib.State.TA_NOT_DEPLOYED, lib.getCurrentState());
    }

    @Test
    public void threeWrongPinsBlockThePin() {
        InBlueLib lib = startReady(app, listener);
        await("the keys", () -> !lib.getVehicles().isEmpty());
        Vehicle vehicle = lib.getVehicles().get(0);

        for (int i = 0; i < 3; i++) {
            lib.presentPinCode(vehicle, "000000");
        }

        await("blocked", () -> listener.errors.contains(InBlueLib.Error.PIN_CODE_EXCEEDED));
        assertEquals(InBlueLib.State.PIN_CODE_BLOCKED, lib.getCurrentState());
        assertEquals(0, lib.getPinCodeRemainingNumber());
    }
}
