package com.selvivan.glide.activities;

import static com.selvivan.glide.Screens.await;
import static fr.pelderio.sop.vk.VkPhone.onSdkThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dalvirex.ble.vk.VKActivity;
import com.dalvirex.ble.vk.VKReceiver;
import com.dalvirex.ble.vk.VKRight;
import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.views.LockUnlockContainer;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.VirtualKeyManager;
import fr.pelderio.sop.vk.VkPhone;
import fr.pelderio.sop.vk.internal.VirtualKeyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPairGenerator;
import java.time.Duration;

import stubs.vk.VkCar;

/**
 * The virtual-key jobs from the booking details screen, against the backend and VK server
 * stand-ins and the car stand-in (stubs.vk.VkCar): the start downloads the key, VKActivity opens,
 * starts and locks the car and writes the results to the booking's prefs, the finish continues
 * once the car is locked, an extend adds the new key, the next booking deletes the old right, and
 * the SDK's proximity broadcasts reach VKReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class VKJourneyTest {
    private static final String CAR = "vehicle-5";

    private Application app;
    private VkCar car;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        VkPhone.setUp();
        AppSession.freshProcess(); // the SDK and WorkManager start with the manifest's providers
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        car = new VkCar(CAR, "AA:BB:CC:00:00:05");
    }

    @After
    public void tearDown() throws Exception {
        VkPhone.tearDown();
    }

    private static VirtualKey[] keysOf(String rightId) throws Exception {
        return onSdkThread(() -> VirtualKeyManager.getInstance().mDao.getAllVirtualKeyForRight(rightId));
    }

    /** Taps the visible button of the booking's actions that carries the tag (LockUnlockContainer.TAG_*). */
    private static void tap(Activity activity, String tag) {
        View button = find(activity.findViewById(R.id.lock_unlock_container), tag);
        assertNotNull("no " + tag + " button", button);
        button.performClick();
    }

    private static View find(View view, String tag) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static VKRight rightOf(Booking booking) {
        return PreferenceHelper.getInstance().getVirtualKeyForBooking(booking.getId());
    }

    /** A booking of the virtual-key car, started from its details screen (the key downloaded). */
    private MyBookingDetailsActivity started(Booking booking) {
        MyBookingDetailsActivity details = Bookings.details(booking);
        tap(details, LockUnlockContainer.TAG_START);
        await("the key", () -> rightOf(booking) != null && rightOf(booking).isDownloaded());
        return details;
    }

    private void openedEarlierInTheTrip(MyBookingDetailsActivity details, Booking booking) {
        PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, booking.getId());
        car.locked = false;
        details.onBookingUpdated(details.currentBooking);
    }

    private static boolean shows(Activity activity, int panel) {
        return activity.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startingTheBookingDownloadsItsKey() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        MyBookingDetailsActivity details = started(booking);

        VKRight right = rightOf(booking);
        assertEquals("right-" + booking.getId(), right.getId());
        assertEquals(VirtualKeyManager.getInstance().getSpInfoToken(), right.getSpInfoToken());
        VirtualKey[] keys = keysOf(right.getId());
        assertEquals(1, keys.length);
        assertEquals(CAR, keys[0].getCarId());
        // the progress ends with the download, and the screen offers to open the car
        assertEquals(View.GONE, details.findViewById(R.id.progress_view).getVisibility());
        assertEquals(app.getString(R.string.mybookings_btn_open),
                ((TextView) find(details.findViewById(R.id.lock_unlock_container), LockUnlockContainer.TAG_UNLOCK)).getText().toString());
    }

    @Test
    public void unlockOpensTheCarThenAuthorisesTheEngineAfterTheStartReport() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        tap(started(booking), LockUnlockContainer.TAG_UNLOCK);
        Intent unlock = Bookings.lastStarted(VKActivity.class);
        assertEquals("unlock", unlock.getStringExtra(MyBookingDetailsActivity.PENDING_BOOKING_ACTION));
        VKActivity screen = Robolectric.buildActivity(VKActivity.class, unlock).setup().get();
        assertTrue(shows(screen, R.id.layout_connecting));

        car.advertise(-70);
        await("unlock", () -> !car.locked);
        assertTrue(PreferenceHelper.getInstance().isBookingVehicleUnlocked(booking.getId()));
        assertFalse(PreferenceHelper.getInstance().isBookingClosedWithBLE(booking.getId()));
        // the start report comes first, then the engine
        Intent report = Bookings.lastStarted(DamageReportsActivity.class);
        assertEquals("START_BOOKING", report.getStringExtra("feedbackType"));
        assertFalse(car.engineAuthorized);
        shadowOf(screen).receiveResult(report, Activity.RESULT_OK, null);
        await("engine", () -> car.engineAuthorized);
        // done once the phone is at the car's drop zone
        assertFalse(shows(screen, R.id.layout_success));
        car.advertise(-40);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(screen, R.id.layout_success));
        assertEquals(app.getString(R.string.ble_vehicle_unlock_success),
                ((TextView) screen.findViewById(R.id.tv_success)).getText().toString());
    }

    @Test
    public void finishLocksTheCarThenOpensTheFinishPage() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        MyBookingDetailsActivity details = started(booking);
        openedEarlierInTheTrip(details, booking);

        tap(details, LockUnlockContainer.TAG_END);
        Intent report = Bookings.lastStarted(DamageReportsActivity.class);
        assertEquals("END_BOOKING", report.getStringExtra("feedbackType"));
        shadowOf(details).receiveResult(report, Activity.RESULT_OK, null);
        Intent lock = Bookings.lastStarted(VKActivity.class);
        assertEquals("finish", lock.getStringExtra(MyBookingDetailsActivity.PENDING_BOOKING_ACTION));
        VKActivity screen = Robolectric.buildActivity(VKActivity.class, lock).setup().get();
        car.advertise(-70);
        await("lock", () -> screen.isFinishing());

        assertTrue(car.locked);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(PreferenceHelper.getInstance().isBookingClosedWithBLE(booking.getId()));
        shadowOf(details).receiveResult(lock, Activity.RESULT_OK, null);
        Bookings.lastStarted(FinalizeBookingActivity.class);
    }

    @Test
    public void aLockShownAsDoneStaysShownWhenBluetoothComesOn() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        MyBookingDetailsActivity details = started(booking);
        openedEarlierInTheTrip(details, booking);

        tap(details, LockUnlockContainer.TAG_LOCK);
        Intent lock = Bookings.lastStarted(VKActivity.class);
        assertEquals("lock", lock.getStringExtra(MyBookingDetailsActivity.PENDING_BOOKING_ACTION));
        VKActivity screen = Robolectric.buildActivity(VKActivity.class, lock).setup().get();
        car.advertise(-70);
        await("the lock", () -> car.locked && shows(screen, R.id.layout_success));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(screen, R.id.layout_success));
        assertFalse(shows(screen, R.id.layout_connecting));
    }

    @Test
    public void aRightTheServerRefusesOpensNoScreen() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        // the booking's right is already bound to another phone's key
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        String otherPhone = android.util.Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(),
                android.util.Base64.NO_WRAP);
        final boolean[] bound = new boolean[1];
        VirtualKeyManager.getInstance().addNewRight(otherPhone, "right-" + booking.getId(), CAR, "other",
                new VirtualKeyManager.AddNewRightCallback() {
                    @Override
                    public void onSuccess(String message, String rightId) {
                        bound[0] = true;
                    }

                    @Override
                    public void onFailure(String rightId, String code, String message) {
                    }
                });
        await("the other phone", () -> bound[0]);
        MyBookingDetailsActivity details = Bookings.details(booking);
        tap(details, LockUnlockContainer.TAG_START);
        await("the start", () -> rightOf(booking) != null && details.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertFalse(rightOf(booking).isDownloaded());
        Screens.startedIntents();

        tap(details, LockUnlockContainer.TAG_UNLOCK);
        await("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Failed to download virtual key!", Bookings.dialogShown());
        assertTrue(Screens.startedIntents().isEmpty());
    }

    @Test
    public void extendAddsTheNewKeyOfTheBooking() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        MyBookingDetailsActivity details = started(booking);
        assertFalse(VirtualKeyManager.getInstance().mRepository.hasRefreshActiveVirtualKey(CAR));

        tap(details, LockUnlockContainer.TAG_EXTEND);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        Forms.confirm(picker);
        // a private booking: the new price is confirmed first
        await("the price", () -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing());
        Forms.confirm(ShadowDialog.getLatestDialog());
        await("the new key", () -> VirtualKeyManager.getInstance().mRepository.hasRefreshActiveVirtualKey(CAR));

        assertEquals(2, keysOf("right-" + booking.getId()).length);
        await("the message", () -> app.getString(R.string.extend_booking_success_msg).equals(Bookings.dialogShown()));
    }

    @Test
    public void theNextBookingInProgressDeletesTheRightOfTheLastOne() throws Exception {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        started(booking);
        String rightId = rightOf(booking).getId();
        assertEquals(1, keysOf(rightId).length);

        Booking next = Bookings.book("vehicle-4", UsageType.PRIVATE, 4);
        Bookings.api((ApiService.ApiResult<Booking> cb) -> ApiService.getInstance(app).startBooking(next.getId(),
                VirtualKeyManager.getInstance().getSpInfoToken(), cb));

        assertEquals(0, keysOf(rightId).length);
        assertNull(rightOf(booking));
        assertEquals(next.getId(), PreferenceHelper.getInstance().getBookingInProgress().getId());
    }

    @Test
    public void theCarInRangeIsAnnouncedUntilItLeaves() {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        started(booking);
        ServiceController<VirtualKeyService> search = Robolectric.buildService(VirtualKeyService.class).create();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        car.advertise(-80);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(VKReceiver.TAG, CAR.hashCode());
        assertNotNull(notification);
        assertEquals(app.getString(R.string.vk_car_in_proximity), shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VKActivity.class.getName(), open.getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(notifications).getNotification(VKReceiver.TAG, CAR.hashCode()));
        search.destroy();
    }

    @Test
    public void withBluetoothOffTheScreenAsksForItFirst() {
        Booking booking = Bookings.book(CAR, UsageType.PRIVATE, 4);
        started(booking);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        VKActivity screen = Robolectric.buildActivity(VKActivity.class, VKActivity.getIntent(app)).setup().get();
        assertTrue(shows(screen, R.id.layout_bluetooth_gps));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(screen, R.id.layout_connecting));
        assertFalse(shows(screen, R.id.layout_bluetooth_gps));
        // the search starts now: the car is found
        car.advertise(-70);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AA:BB:CC:00:00:05", screen.getCurrentCar());
    }
}
