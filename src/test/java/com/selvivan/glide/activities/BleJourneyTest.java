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

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.BluetoothInfo;
import com.selvivan.glide.models.booking.BluetoothToken;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import stubs.box.BleBox;
import stubs.box.BoxKeys;

/**
 * Opening and closing a vehicle through its Bluetooth box, from the screens that
 * MyBookingDetailsActivity starts for a booking with a box token, with the box stand-in
 * (stubs/server/java/stubs/box).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleJourneyTest {
    private static final String DEVICE = "GLBOX-201";

    private Application app;
    private BleBox box;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        PreferenceHelper.getInstance().initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        box = new BleBox(DEVICE, "00:11:22:33:44:55");
        box.startAdvertising();
        BleBox.hostService(app);
    }

    /** The booking in progress, as the details screen leaves it, with the box token of its start. */
    private Booking booking(String vehicleType, String fuelType, long validUntil) throws Exception {
        Booking booking = LoganSquare.parse("{\"id\":\"booking-7\",\"status\":\"IN_PROGRESS\",\"state\":\"UPCOMING\",\"type\":\"CAR_SHARING\",\"vehicle\":{\"id\":\"vehicle-4\","
                + "\"type\":\"" + vehicleType + "\",\"fuelType\":\"" + fuelType + "\",\"transmissionType\":\"AUTOMATIC\"},\"allowedActions\":{\"lockUnlock\":true},"
                + "\"end\":{\"parking\":{\"id\":\"parking-2\",\"pluggedCheck\":true}}}", Booking.class);
        long now = System.currentTimeMillis() / 1000;
        String[] keys = BoxKeys.issue(DEVICE, Math.min(now, validUntil) - 600, validUntil, BoxKeys.ALL_COMMANDS);
        BluetoothToken token = new BluetoothToken();
        token.setDeviceId(DEVICE);
        token.setToken(keys[0]);
        token.setSessionKey(keys[1]);
        PreferenceHelper.getInstance().setBookingInProgress(booking);
        PreferenceHelper.getInstance().setBluetoothTokenForBooking(token, booking.getId());
        SessionData.getInstance().setCurrentBooking(booking);
        return booking;
    }

    private Booking booking(String vehicleType) throws Exception {
        return booking(vehicleType, "ELECTRIC", System.currentTimeMillis() / 1000 + 3600);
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
        booking("CAR");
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
        assertTrue(PreferenceHelper.getInstance().isBookingVehicleUnlocked("booking-7"));

        screen.successUnderstoodAction(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lockOnlyClosesAReadyCarAndStoresItsEndInfo() throws Exception {
        booking("CAR");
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
        assertTrue(PreferenceHelper.getInstance().isBookingClosedWithBLE("booking-7"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void lockWaitsForTheChecksThenClosesAndGoesOnToFinish() throws Exception {
        booking("CAR");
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
        booking("MOTOR_SCOOTER");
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
    public void anErrorByteFromTheBoxShowsTheErrorScreen() throws Exception {
        booking("CAR", "DIESEL", System.currentTimeMillis() / 1000 - 60);
        BleUnlockActivity screen = Robolectric.buildActivity(BleUnlockActivity.class).setup().get();
        wait(5);
        assertEquals(List.of(BleBox.TIME_WINDOW), box.results);
        assertTrue(shown(screen, R.id.layout_connection_error));
        assertFalse(shown(screen, R.id.layout_connection));
        assertTrue(box.commands.isEmpty());
        assertTrue(box.centralLocked);
    }
}
