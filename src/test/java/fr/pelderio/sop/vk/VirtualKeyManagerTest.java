package fr.pelderio.sop.vk;

import static com.selvivan.glide.Screens.await;
import static fr.pelderio.sop.vk.VkPhone.onSdkThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.selvivan.glide.Screens;

import fr.pelderio.sop.vk.internal.VirtualKeyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.vk.VkCar;
import stubs.vk.VkServer;

/**
 * The virtual key jobs as the app runs them: download a right, use the key on the car through a
 * VirtualKeyActivity (as VKActivity does), delete the right. The VK server and the car are the
 * stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualKeyManagerTest {
    private static final String CAR = "VF1AG000000000001";
    private static final String CAR_ADDRESS = "AA:BB:CC:00:00:01";

    private Application app;
    private VirtualKeyManager manager;

    /** The screen of a virtual key booking, reduced to what VKActivity does with the callbacks */
    public static class CarScreen extends VirtualKeyActivity {
        final List<String> events = new ArrayList<>();

        @Override
        public void onCarInProximity(String deviceId, String carId) {
            events.add("proximity " + carId);
            if (getCurrentCar() == null && CAR.equals(carId)) {
                setCurrentCar(deviceId);
            }
        }

        @Override
        public void onCarNotInRange(String deviceId, String carId) {
            events.add("out " + carId);
            if (deviceId.equals(getCurrentCar())) {
                setCurrentCar(null);
            }
        }

        @Override
        public void onEnterStartArea(String deviceId, String carId) {
            events.add("start area " + carId);
        }

        @Override
        public void onCarIsProvisioning(String carId, boolean provisioned) {
            events.add("provisioned " + provisioned);
        }

        @Override
        public void onCommandRun(String deviceId, VirtualKey.Command command) {
            events.add("run " + command);
        }

        @Override
        public void onCommandFail(String commandError) {
            events.add("fail " + commandError);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        VkPhone.setUp();
        Screens.createProviders(); // the SDK and WorkManager start with the manifest's providers
        manager = VirtualKeyManager.getInstance();
        // log uploads wait for a validated network (WorkManager's CONNECTED constraint)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws Exception {
        VkPhone.tearDown();
    }

    private String addRight(String spInfoToken, String rightId) {
        final String[] result = new String[1];
        manager.addNewRight(spInfoToken, rightId, CAR, "Birch", new VirtualKeyManager.AddNewRightCallback() {
            @Override
            public void onSuccess(String message, String id) {
                result[0] = "ok " + id;
            }

            @Override
            public void onFailure(String id, String code, String message) {
                result[0] = "failed " + id + " " + code;
            }
        });
        await("addNewRight", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void addNewRightStoresTheKeyOfTheRight() throws Exception {
        assertEquals("ok right-1", addRight(manager.getSpInfoToken(), "right-1"));

        VirtualKey[] keys = onSdkThread(() -> manager.mDao.getAllVirtualKeyForRight("right-1"));
        assertEquals(1, keys.length);
        VirtualKey key = keys[0];
        long now = System.currentTimeMillis() / 1000L;
        assertEquals(CAR, key.getCarId());
        assertEquals("Birch", key.getName());
        assertTrue(key.getNbf() <= now && now < key.getExp());
        assertEquals(8, key.getIdentityKeyFirst().length);
        assertNotNull(key.getCarPublicKeyJwk());
        // a key is held: the background search runs
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VirtualKeyService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void addNewRightReportsTheServersCode() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        String otherDevice = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        assertEquals("ok right-2", addRight(otherDevice, "right-2"));

        assertEquals("failed right-2 right.other-device", addRight(manager.getSpInfoToken(), "right-2"));
        assertEquals("failed right-3 spInfoToken.invalid", addRight("not-a-key", "right-3"));
    }

    @Test
    public void keyOpensLocksAndStartsTheCarThroughTheActivity() throws Exception {
        VkCar car = new VkCar(CAR, CAR_ADDRESS);
        addRight(manager.getSpInfoToken(), "right-4");
        ActivityController<CarScreen> controller = Robolectric.buildActivity(CarScreen.class).setup();
        CarScreen screen = controller.get();

        car.advertise(-40);
        assertEquals(CAR_ADDRESS, screen.getCurrentCar());
        assertTrue(screen.isInStartArea(CAR_ADDRESS));

        screen.unlockNoStartEngine();
        await("unlock", () -> screen.events.contains("run UNLOCK_NO_START_ENGINE"));
        screen.authorizeStartEngine();
        await("start", () -> screen.events.contains("run AUTHORIZE_START_ENGINE"));
        assertFalse(car.locked);
        assertTrue(car.engineAuthorized);
        screen.lock();
        await("lock", () -> screen.events.contains("run LOCK"));

        assertTrue(car.locked);
        assertEquals(List.of("proximity " + CAR, "start area " + CAR, "provisioned true",
                "run UNLOCK_NO_START_ENGINE", "run AUTHORIZE_START_ENGINE", "run LOCK"), screen.events);
        Intent inProximity = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(VirtualKeyManager.ACTION_CAR_IN_PROXIMITY, inProximity.getAction());
        assertEquals(CAR, inProximity.getStringExtra(VirtualKeyManager.EXTRA_CAR_ID));

        // each command is logged to the server through WorkManager
        await("logs", () -> VkServer.get().logs().stream()
                .filter(log -> "command".equals(log.get("type").getAsString()))
                .filter(log -> CAR.equals(log.get("carId").getAsString())).count() >= 3);
        JsonObject log = VkServer.get().logs().get(VkServer.get().logs().size() - 1);
        assertEquals("OK", log.getAsJsonObject("parameters").get("result").getAsString());

        // the car leaves: the screen hears it, and the broadcast goes out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("out " + CAR, screen.events.get(screen.events.size() - 1));
        Intent lost = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(VirtualKeyManager.ACTION_CAR_NOT_IN_RANGE, lost.getAction());
        screen.lock();
        assertEquals("fail " + VirtualKeyManager.ERROR_CAR_NOT_IN_RANGE, screen.events.get(screen.events.size() - 1));
        controller.pause();
    }

    @Test
    public void aNewKeyOfTheCarReplacesTheActiveOneOnceTheCarTakesIt() throws Exception {
        VkCar car = new VkCar(CAR, CAR_ADDRESS);
        addRight(manager.getSpInfoToken(), "right-6");
        CarScreen screen = Robolectric.buildActivity(CarScreen.class).setup().get();
        car.advertise(-70);
        screen.unlockNoStartEngine();
        await("unlock", () -> screen.events.contains("run UNLOCK_NO_START_ENGINE"));
        long firstKey = onSdkThread(() -> manager.mDao.getAllVirtualKeyForRight("right-6"))[0].getId();

        // e.g. after the booking was extended: a second key for the same car waits as refresh key
        addRight(manager.getSpInfoToken(), "right-6");
        assertTrue(manager.mRepository.hasRefreshActiveVirtualKey(CAR));
        screen.lock();
        await("lock", () -> screen.events.contains("run LOCK"));
        await("switch", () -> !manager.mRepository.hasRefreshActiveVirtualKey(CAR));

        assertEquals(List.of("proximity " + CAR, "provisioned true", "run UNLOCK_NO_START_ENGINE",
                "provisioned true", "run LOCK"), screen.events);
        VirtualKey[] keys = onSdkThread(() -> manager.mDao.getAllVirtualKeyForRight("right-6"));
        assertEquals(1, keys.length);
        assertTrue(keys[0].getId() != firstKey);
        assertTrue(car.locked);
    }

    @Test
    public void backgroundSearchRunsUnderTheNotificationAndAnnouncesCars() {
        VkCar car = new VkCar(CAR, CAR_ADDRESS);
        addRight(manager.getSpInfoToken(), "right-7");
        ServiceController<VirtualKeyService> service = Robolectric.buildService(VirtualKeyService.class).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        car.advertise(-80);
        Intent inProximity = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(VirtualKeyManager.ACTION_CAR_IN_PROXIMITY, inProximity.getAction());
        assertEquals("Birch", inProximity.getStringExtra(VirtualKeyManager.EXTRA_CAR_NAME));
        assertTrue(inProximity.getLongExtra(VirtualKeyManager.EXTRA_VIRTUAL_KEY_ID, -1) > 0);
        assertFalse(manager.isInStartArea(CAR_ADDRESS));

        service.destroy();
        assertTrue(manager.mScanOwners.isEmpty());
    }

    @Test
    public void deleteRightForgetsItsKeys() throws Exception {
        addRight(manager.getSpInfoToken(), "right-5");
        manager.deleteRight("right-5");

        assertEquals(0, onSdkThread(() -> manager.mDao.getAllVirtualKeyForRight("right-5")).length);
        assertTrue(onSdkThread(() -> manager.mRepository.getAllVirtualKeys()).isEmpty());
        // no key left: the background search stops
        assertEquals(VirtualKeyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
