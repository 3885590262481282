package com.selvivan.glide.activities;

import static com.jallazo.inblue.sdk.TeePhone.ALDER;
import static com.obvobex.sdk.MibTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.dalvirex.ble.mib.MIBActivity;
import com.dalvirex.ble.mib.MIBGlobalListener;
import com.dalvirex.ble.mib.MIBInitActivity;
import com.jallazo.inblue.sdk.TeePhone;
import com.obvobex.sdk.MibTests;
import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.booking.BluetoothInfo;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.inblue.InBlueVehicle;
import stubs.inblue.PlatformServer;

/**
 * The MIB key jobs from the booking details screen, against the backend, MIB server and inBlue
 * platform stand-ins and a vehicle with an inBlue TRX (stubs.inblue.InBlueVehicle): the start
 * prepares the phone's key (MIBInitActivity), an opening waits for that first, MIBActivity opens
 * and closes the vehicle and its status reaches the booking.
 */
@RunWith(RobolectricTestRunner.class)
public class MIBJourneyTest {
    private static final String VEHICLE = "vehicle-6";

    private Application app;
    private InBlueVehicle car;

    @After
    public void tearDown() {
        TeePhone.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        Bookings.janeSignedIn();
        MibTests.freshProcess(app);
        MIBGlobalListener.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // the vehicle at its parking, advertising (protocol 2: it answers with its status and position)
        car = new InBlueVehicle(ALDER, PlatformServer.get().vehicleKey(ALDER), (byte) 2, "GLD-ALDER", "AA:BB:CC:00:00:06");
        MibTests.advertise(car);
    }

    /** A booking of the MIB vehicle, started from its details screen. */
    private MyBookingDetailsActivity started() {
        MyBookingDetailsActivity details = Bookings.details(Bookings.book(VEHICLE, UsageType.PRIVATE, 4));
        Bookings.tap(details, R.string.mybookings_btn_start);
        await("the start", () -> PreferenceHelper.getInstance().getBookingInProgress() != null);
        return details;
    }

    private static boolean shows(Activity screen, int view) {
        return screen.findViewById(view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startingTheBookingPreparesThePhonesKey() throws Exception {
        started();
        await("the key screen", () -> Screens.startedIntents().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(MIBInitActivity.class.getName())));
        MIBInitActivity init = (MIBInitActivity) Screens.open(new Intent(app, MIBInitActivity.class));

        await("the key", init::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
        assertTrue(PreferenceHelper.getInstance().isMIBInitializedForBookingInProgress());
        assertEquals(100, init.progressBar.getProgress());
    }

    @Test
    public void openingPreparesTheKeyFirstThenUnlocksTheVehicle() throws Exception {
        MyBookingDetailsActivity details = started();
        Screens.startedIntents();
        // the vehicle refuses a first opening: the screen shows it, its OK closes it, the next opening runs
        car.refusing = true;
        Bookings.tap(details, R.string.mybookings_btn_open);
        Bookings.forResult(details, MIBInitActivity.class, init -> await("the key", init::isFinishing));
        ActivityController<MIBActivity> refused = Robolectric.buildActivity(MIBActivity.class,
                Bookings.lastStarted(MIBActivity.class)).setup();
        await("the refusal", () -> refused.get().vehicleConnectionView.viewFailure.getVisibility() == View.VISIBLE);
        refused.get().findViewById(R.id.btn_ok_failure).performClick();
        refused.pause().stop().destroy();
        car.refusing = false;

        Bookings.tap(details, R.string.mybookings_btn_open);
        Intent unlock = Bookings.lastStarted(MIBActivity.class);
        assertEquals("unlock", unlock.getStringExtra(MyBookingDetailsActivity.PENDING_BOOKING_ACTION));
        MIBActivity screen = (MIBActivity) Screens.open(unlock);

        await("the unlock", () -> screen.commandSuccess);
        assertFalse(car.locked);
        // the start report comes next
        Intent report = Bookings.lastStarted(DamageReportsActivity.class);
        assertEquals("START_BOOKING", report.getStringExtra("feedbackType"));
        // the vehicle's status may come in just after the command's result
        await("the status", () -> PreferenceHelper.getInstance().getBookingInProgress().getBluetoothInfoStart() != null);
        Booking booking = PreferenceHelper.getInstance().getBookingInProgress();
        assertTrue(PreferenceHelper.getInstance().isBookingVehicleUnlocked(booking.getId()));
        BluetoothInfo status = booking.getBluetoothInfoStart();
        assertEquals(12345, status.getMileage(), 0.1);
        assertEquals(48.8566, status.getLatitude(), 1e-4);
        assertFalse(status.isLockedDoors());
        shadowOf(screen).receiveResult(report, Activity.RESULT_OK, null);
        assertTrue(shows(screen, R.id.view_vehicle_connection));
        assertEquals(View.VISIBLE, screen.vehicleConnectionView.viewSuccess.getVisibility());
        assertEquals(app.getString(R.string.ble_vehicle_unlock_success), screen.vehicleConnectionView.tvSuccess.getText().toString());
    }

    @Test
    public void finishingLocksTheVehicleFirst() throws Exception {
        MyBookingDetailsActivity details = started();
        MIBInitActivity init = (MIBInitActivity) Screens.open(new Intent(app, MIBInitActivity.class));
        await("the key", init::isFinishing);
        Booking booking = PreferenceHelper.getInstance().getBookingInProgress();
        // opened a moment ago, then driven 12 km; its key is not back in its holder
        Bookings.tap(details, R.string.mybookings_btn_open);
        ActivityController<MIBActivity> open = Robolectric.buildActivity(MIBActivity.class,
                Bookings.lastStarted(MIBActivity.class)).setup();
        await("the unlock", () -> open.get().commandSuccess);
        open.pause().stop().destroy();
        car.mileageKm += 12;
        car.keyFixed = false;
        details.onBookingUpdated(details.currentBooking);
        Screens.startedIntents();

        Bookings.tap(details, R.string.btn_lock_and_finish);
        Bookings.forResult(details, DamageReportsActivity.class, report -> {
            report.setResult(Activity.RESULT_OK);
            report.finish();
        });
        MIBActivity[] lock = new MIBActivity[1];
        Bookings.forResult(details, MIBActivity.class, screen -> {
            lock[0] = (MIBActivity) screen;
            assertEquals("lock", screen.getIntent().getStringExtra(MyBookingDetailsActivity.PENDING_BOOKING_ACTION));
            await("the checks", () -> shows(screen, R.id.layout_ble_check_and_lock));
            assertFalse(car.locked);
            await("the key's check", () -> !lock[0].btnLockAndFinish.isEnabled());
            car.keyFixed = true;
            await("the key back", () -> lock[0].btnLockAndFinish.isEnabled());
            screen.findViewById(R.id.btn_lock_and_finish).performClick();
            await("the lock", screen::isFinishing);
        });

        assertTrue(car.locked);
        assertEquals(Activity.RESULT_OK, shadowOf(lock[0]).getResultCode());
        assertTrue(PreferenceHelper.getInstance().isBookingClosedWithBLE(booking.getId()));
        await("the status", () -> PreferenceHelper.getInstance().getBookingInProgress().getBluetoothInfoEnd() != null);
        // the lock's own status, not the opening's
        assertEquals(12357, PreferenceHelper.getInstance().getBookingInProgress().getBluetoothInfoEnd().getMileage(), 0.1);
        assertTrue(PreferenceHelper.getInstance().getBookingInProgress().getBluetoothInfoEnd().isLockedDoors());
        Bookings.lastStarted(FinalizeBookingActivity.class);
    }
}
