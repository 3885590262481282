package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.BluetoothInfo;
import com.selvivan.glide.models.booking.BluetoothToken;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import stubs.box.BleBox;
import stubs.box.BoxKeys;

/**
 * Opening and closing a vehicle through its Bluetooth box, from the screens that
 * MyBookingDetailsActivity starts for a booking with a box token, with the box stand-in
 * (stubs/server/java/stubs/box) and the backend's vehicle-4.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJourneyTest {
    private static final String DEVICE = "GLBOX-201";

    private Application app;
    private BleBox box;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        Bookings.janeSignedIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        box = new BleBox(DEVICE, "00:11:22:33:44:55");
        box.startAdvertising();
        BleBox.hostService(app);
    }

    /**
     * The box's vehicle booked (its reports sent), then started from its details screen, which
     * leaves it the session's booking (the screens below read it) with the box token of its start.
     */
    private static Booking booking() {
        Booking booked = Bookings.reported("vehicle-4", UsageType.BUSINESS);
        Bookings.tap(Bookings.details(booked), R.string.mybookings_btn_start);
        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().getBluetoothTokenForBooking(booked.getId()) != null, 10000));
        return SessionData.getInstance().getCurrentBooking();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean shown(BleCustomerJourneyActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(BleCustomerJourneyActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unlockChecksBluetoothThenOpensTheCarAndStoresItsStartInfo() throws Exception {
        Booking booking = booking();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleUnlockActivity screen = Robolectric.buildActivity(BleUnlockActivity.class).setup().get();
        wait(3);
        assertTrue(shown(screen, R.id.layout_enable_ble_gps));
        assertEquals(app.getString(R.string.enable_bluetooth), ((TextView) screen.findViewById(R.id.tv_enable_ble_gps)).getText().toString());
        assertTrue(box.commands.isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wait(10);
        assertEquals(List.of(BleBox.CENTRAL_LOCK_OPEN, BleBox.IMMOBILIZER_UNLOCK), box.commands);
        assertFalse(box.centralLocked || box.immobilizerLocked);
        assertTrue(shown(screen, R.id.layout_success));
        assertFalse(shown(screen, R.id.layout_connection_error));

        BluetoothInfo start = PreferenceHelper.getInstance().getBookingInProgress().getBluetoothInfoStart();
        assertNotNull(start);
        assertEquals(15234.0, start.getMileage(), 0.001);
        assertTrue(start.isLockedImmobilizer());
        assertTrue(PreferenceHelper.getInstance().isBookingVehicleUnlocked(booking.getId()));

        screen.successUnderstoodAction(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lockOnlyClosesAReadyCarAndStoresItsEndInfo() throws Exception {
        Booking booking = booking();
        box.centralLocked = box.immobilizerLocked = false;
        box.publish();
        Intent intent = new Intent(app, BleLockActivity.class).putExtra(BleCustomerJourneyActivity.ARG_IS_LOCK_ONLY, true);
        BleLockActivity screen = Robolectric.buildActivity(BleLockActivity.class, intent).setup().get();
        wait(10);
        assertEquals(List.of(BleBox.CENTRAL_LOCK_CLOSE, BleBox.IMMOBILIZER_LOCK), box.commands);
        assertTrue(box.centralLocked && box.immobilizerLocked);
        assertTrue(shown(screen, R.id.layout_success_completed_booking));
        BluetoothInfo end = PreferenceHelper.getInstance().getBookingInProgress().getBluetoothInfoEnd();
        assertTrue(end.isLockedDoors() && end.isLockedImmobilizer());
        assertTrue(PreferenceHelper.getInstance().isBookingClosedWithBLE(booking.getId()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void lockWaitsForTheChecksThenClosesAndGoesOnToFinish() throws Exception {
        // an electric car, left at a parking that checks the charger
        Booking booking = booking();
        booking.getVehicle().setFuelType(FuelType.ELECTRIC);
        booking.getEnd().getParking().pluggedCheck = true;
        box.keyOut = true;
        box.chargerAdapterOut = true;
        BleLockActivity screen = Robolectric.buildActivity(BleLockActivity.class).setup().get();
        wait(10);
        assertTrue(shown(screen, R.id.layout_success));
        assertFalse(screen.findViewById(R.id.btn_lock_and_finish).isEnabled());
        assertEquals(R.drawable.ic_unchecked_red, icon(screen, R.id.iv_key));
        assertEquals(R.drawable.ic_unchecked_red, icon(screen, R.id.iv_charger));
        assertEquals(R.drawable.ic_checked_green, icon(screen, R.id.iv_engine));
        assertTrue(box.commands.isEmpty());

        box.keyOut = false;
        box.publish();
        wait(2);
        assertFalse(screen.findViewById(R.id.btn_lock_and_finish).isEnabled());
        box.chargerAdapterOut = false;
        box.publish();
        wait(2);
        assertTrue(screen.findViewById(R.id.btn_lock_and_finish).performClick());
        wait(5);
        assertEquals(List.of(BleBox.CENTRAL_LOCK_CLOSE, BleBox.IMMOBILIZER_LOCK), box.commands);
        assertEquals(FinalizeBookingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScooterIsNotClosedWhileItsHelmetIsOut() throws Exception {
        booking().getVehicle().setType("MOTOR_SCOOTER"); // the backend has no scooter
        box.helmetOut = true;
        BleLockActivity screen = Robolectric.buildActivity(BleLockActivity.class).setup().get();
        wait(5);
        assertEquals(app.getString(R.string.ble_lock_refused), Bookings.dialogShown());
        assertTrue(shown(screen, R.id.layout_success));
        assertTrue(shown(screen, R.id.layout_helmet));
        assertEquals(R.drawable.ic_unchecked_red, icon(screen, R.id.iv_helmet));
        assertTrue(box.commands.isEmpty());

        box.helmetOut = false;
        box.publish();
        wait(2);
        screen.findViewById(R.id.btn_lock_and_finish).performClick();
        wait(5);
        assertEquals(List.of(BleBox.CENTRAL_LOCK_CLOSE, BleBox.IMMOBILIZER_LOCK), box.commands);
    }

    @Test
    public void leavingTheChecksStopsTheirPollFromConnectingAgain() throws Exception {
        booking();
        box.keyOut = true;
        ActivityController<BleLockActivity> controller = Robolectric.buildActivity(BleLockActivity.class).setup();
        BleLockActivity screen = controller.get();
        wait(10);
        assertTrue(shown(screen, R.id.layout_success));
        assertTrue(screen.bleConnectedToVehicle);

        screen.onBackPressed();
        controller.pause().stop().destroy();
        wait(5);
        assertTrue("registered again", shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == screen.gattUpdateReceiver));
        assertTrue("bound again", shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(screen.isBleServiceBound);
    }

    @Test
    public void anErrorByteFromTheBoxShowsTheErrorScreen() throws Exception {
        // the token of the start has expired
        Booking booking = booking();
        long now = System.currentTimeMillis() / 1000;
        String[] keys = BoxKeys.issue(DEVICE, now - 3600, now - 60, BoxKeys.ALL_COMMANDS);
        BluetoothToken token = PreferenceHelper.getInstance().getBluetoothTokenForBooking(booking.getId());
        token.setToken(keys[0]);
        token.setSessionKey(keys[1]);
        PreferenceHelper.getInstance().setBluetoothTokenForBooking(token, booking.getId());
        BleUnlockActivity screen = Robolectric.buildActivity(BleUnlockActivity.class).setup().get();
        wait(5);
        assertEquals(List.of(BleBox.TIME_WINDOW), box.results);
        assertTrue(shown(screen, R.id.layout_connection_error));
        assertFalse(shown(screen, R.id.layout_connection));
        assertTrue(box.commands.isEmpty());
        assertTrue(box.centralLocked);
    }
}
