package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.PreferenceHelper;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackendServer;

/**
 * A booking's details and what a member does there, against the stubs/ server through the API
 * channel (vehicles without a Bluetooth key): start, cancel, extend with its price, modify,
 * locate, open and close, finish (and its retries), then the survey.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsTest {

    private ApiService api;

    @Before
    public void setUp() throws Exception {
        Bookings.janeSignedIn();
        api = ApiService.getInstance(Bookings.context());
    }

    private static String status(MyBookingDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.tv_booking_status)).getText().toString();
    }

    private static String mainAction(MyBookingDetailsActivity details) {
        TextView main = details.lockUnlockContainer.btnMainAction;
        return main.getVisibility() == View.VISIBLE ? main.getText().toString() : null;
    }

    @Test
    public void aBookedTripCanBeStartedThenOpened() {
        MyBookingDetailsActivity details = Bookings.details(Bookings.book("vehicle-1", UsageType.BUSINESS, 3));
        assertEquals(details.getString(R.string.SCHEDULED), status(details));
        assertEquals(details.getString(R.string.mybookings_btn_start), mainAction(details));

        Bookings.tap(details, R.string.mybookings_btn_start);
        assertTrue(Screens.waitFor(() -> details.getString(R.string.IN_PROGRESS).equals(status(details)), 10000));
        assertEquals(details.getString(R.string.mybookings_btn_open), mainAction(details));
        assertTrue(Screens.visibleTexts(details).contains(details.getString(R.string.unlock_tv_welcome)));
        assertEquals(1, Bookings.tracked("StartBooking", "true"));
    }

    @Test
    public void aBookedTripCanBeCancelled() {
        MyBookingDetailsActivity details = Bookings.details(Bookings.book("vehicle-2", UsageType.PRIVATE, 2));
        Bookings.tap(details, R.string.mybookings_btn_cancel);
        assertEquals(details.getString(R.string.cancel_booking_confirmation_paid), Bookings.dialogShown());
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(Screens.waitFor(() -> details.getString(R.string.CANCELED).equals(status(details)), 10000));
        assertEquals(View.GONE, details.findViewById(R.id.lock_unlock_container).getVisibility());
    }

    @Test
    public void aPrivateTripIsExtendedAfterItsNewPriceIsShown() {
        Booking started = Bookings.started("vehicle-3", UsageType.PRIVATE);
        MyBookingDetailsActivity details = Bookings.details(started);
        DateTime newEnd = started.getEnd().getDate().plusHours(2);

        Bookings.tap(details, R.string.mybookings_btn_extend);
        Bookings.pickDateTime(newEnd);
        assertTrue(Screens.waitFor(() -> Bookings.dialogShown() != null, 10000));
        String preview = Bookings.dialogShown();
        // six hours at 10.00 an hour
        assertTrue(preview, preview.contains("60.00") || preview.contains("60,00"));
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(Screens.waitFor(() -> details.getString(R.string.extend_booking_success_msg).equals(Bookings.dialogShown()), 10000));
        assertEquals(newEnd.getMillis(), details.currentBooking.getEnd().getDate().getMillis());
    }

    @Test
    public void modifyingABookingSearchesAgainAndUpdatesIt() throws Exception {
        Booking booked = Bookings.book("vehicle-1", UsageType.BUSINESS, 2);
        MyBookingDetailsActivity details = Bookings.details(booked);
        Screens.startedIntents();
        Bookings.tap(details, R.string.mybookings_btn_update);
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(booked.getId(), SessionData.getInstance().getBookingToModify().getId());

        MainActivity home = (MainActivity) Bookings.openStarted(MainActivity.class);
        com.selvivan.glide.fragments.booking.BookingSearchFragment form =
                (com.selvivan.glide.fragments.booking.BookingSearchFragment) Bookings.step(home);
        assertEquals("Head office", form.etAddressStart.getText().toString());
        form.dateViewEnd.getEtDate().performClick();
        Bookings.pickDateTime(booked.getEnd().getDate().plusHours(1));
        form.rootView.findViewById(R.id.booking_search_button).performClick();
        androidx.recyclerview.widget.RecyclerView results = BookingSearchTest.results(home);
        assertTrue(Screens.waitFor(() -> results.findViewHolderForAdapterPosition(0) != null, 3000));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.waitFor(() -> false, 300);
        home.findViewById(R.id.cgu_check_box).performClick();
        home.findViewById(R.id.summary_button_confirm).performClick();

        assertTrue(Screens.waitFor(() -> SessionData.getInstance().getBookingToModify() == null, 10000));
        Booking updated = Bookings.api((ApiService.ApiResult<Booking> cb) -> api.getBooking(booked.getId(), cb));
        assertEquals(booked.getEnd().getDate().plusHours(1).getMillis(), updated.getEnd().getDate().getMillis());
        Bookings.api((ApiService.ApiResult<Booking> cb) -> api.cancelBooking(booked.getId(), cb));
    }

    @Test
    public void locateShowsTheVehicleOnAMap() {
        Booking booking = Bookings.book("vehicle-2", UsageType.BUSINESS, 2);
        MyBookingDetailsActivity details = Bookings.details(booking);
        Screens.startedIntents();
        Bookings.tap(details, R.string.mybookings_btn_locate_vehicle);

        VehicleLocationActivity map = (VehicleLocationActivity) Bookings.openStarted(VehicleLocationActivity.class);
        assertEquals(booking.getVehicle().getCoordinates().getLatitude(), map.vehiclePosition.latitude, 1e-9);
        assertEquals(booking.getVehicle().getCoordinates().getLongitude(), map.vehiclePosition.longitude, 1e-9);
        Bookings.api((ApiService.ApiResult<Booking> cb) -> api.cancelBooking(booking.getId(), cb));
    }

    @Test
    public void afterOpeningThroughTheApiTheFinishClosesTheVehicleUnlessADoorIsOpen() {
        Booking started = Bookings.started("vehicle-1", UsageType.BUSINESS);
        MyBookingDetailsActivity details = Bookings.details(started);
        Bookings.tap(details, R.string.mybookings_btn_open);
        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().isBookingVehicleUnlocked(started.getId()), 10000));
        assertEquals(details.getString(R.string.unlock_tv_use_keys_during_trip), Bookings.dialogShown());
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(details.getString(R.string.btn_lock_and_finish), mainAction(details));

        // a door left open: the vehicle cannot be locked, which is reported at once
        BackendServer.get().setDoorOpen("vehicle-1", true);
        details.lockUnlockContainer.btnMainAction.performClick();
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.waitFor(() -> Bookings.dialogShown() != null
                && Bookings.dialogShown().contains(details.getString(R.string.vehicle_doors_unlocked)), 10000));
        assertEquals(1, Bookings.tracked("FinishBooking", null));

        BackendServer.get().setDoorOpen("vehicle-1", false);
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        details.lockUnlockContainer.btnMainAction.performClick();
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.waitFor(() -> details.getString(R.string.COMPLETED).equals(status(details)), 10000));
    }

    @Test
    public void aFailedFinishIsTriedThreeTimesThenReported() {
        Booking started = Bookings.started("vehicle-2", UsageType.BUSINESS);
        MyBookingDetailsActivity details = Bookings.details(started);
        // meanwhile the booking was finished elsewhere: this screen's finish is refused
        Bookings.api((ApiService.ApiResult<Booking> cb) -> api.finishBooking(started, false, cb));

        Bookings.tap(details, R.string.mybookings_btn_finish);
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.waitFor(() -> Bookings.dialogShown() != null
                && Bookings.dialogShown().equals(details.getString(R.string.unknown_api_error)), 10000));
        assertEquals(3, Bookings.tracked("FinishBooking", null));
        assertEquals(1, details.finishBookingErrorCounter);
    }

    @Test
    public void theFinishScreenWithNoTripInProgressClosesWithoutSendingAFinish() {
        // Android goes no further than onCreate with a screen that finishes there
        FinalizeBookingActivity finalize = Robolectric.buildActivity(FinalizeBookingActivity.class).create().get();
        assertTrue(finalize.isFinishing());
        Screens.waitFor(() -> false, 500);
        assertEquals(0, Bookings.tracked("FinishBooking", null));
    }

    @Test
    public void anOpeningAskedFromTheListIsNotRepeatedWhenTheScreenIsRecreated() {
        Booking started = Bookings.started("vehicle-1", UsageType.BUSINESS);
        // what a tap on the list's open button starts
        SessionData.getInstance().setCurrentBooking(started);
        Intent intent = new Intent(Bookings.context(), MyBookingDetailsActivity.class).putExtra("pendingBookingAction", "unlock");
        ActivityController<MyBookingDetailsActivity> details = Robolectric.buildActivity(MyBookingDetailsActivity.class, intent).setup();
        assertTrue(Screens.waitFor(() -> Bookings.tracked("UnlockVehicleAPI", null) == 1, 10000));

        // the phone is turned: the screen is made anew from its saved state
        details.recreate();
        Screens.waitFor(() -> false, 2000);
        assertEquals(1, Bookings.tracked("UnlockVehicleAPI", null));
    }

    @Test
    public void afterTheTripTheVehicleCanBeOpenedAndClosedAgain() {
        Booking started = Bookings.started("vehicle-3", UsageType.BUSINESS);
        Booking finished = Bookings.api((ApiService.ApiResult<Booking> cb) -> api.finishBooking(started, false, cb));
        MyBookingDetailsActivity details = Bookings.details(finished);
        assertTrue(Screens.visibleTexts(details).contains(details.getString(R.string.unlock_tv_after_trip)));

        Bookings.tap(details, R.string.mybookings_btn_open);
        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().isBookingVehicleUnlocked(started.getId()), 10000));
        Bookings.tap(details, R.string.mybookings_btn_close);
        assertTrue(Screens.waitFor(() -> Bookings.tracked("LockVehicleAPI", "true") == 1, 10000));
        assertEquals(null, Bookings.dialogShown());
    }

    @Test
    public void finishingOpensTheSurveyWhoseScoreAndCommentAreSent() throws Exception {
        Booking started = Bookings.started("vehicle-1", UsageType.BUSINESS);
        MyBookingDetailsActivity details = Bookings.details(started);
        Screens.startedIntents();
        Bookings.tap(details, R.string.mybookings_btn_finish);
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.waitFor(() -> details.getString(R.string.COMPLETED).equals(status(details)), 10000));

        BookingSuccessActivity survey = (BookingSuccessActivity) Bookings.openStarted(BookingSuccessActivity.class);
        assertTrue(Screens.visibleTexts(survey).contains(survey.getString(R.string.booking_confirm_finish_state)));
        View send = survey.findViewById(R.id.btn_send_nps);
        assertFalse(send.isEnabled());
        View stars = survey.findViewById(R.id.nps_rating_bar);
        Bookings.touch(stars, stars.getWidth() * 0.75f);
        assertEquals(8, (int) survey.ratingBarNPS.getRating());
        survey.etCommentNPS.setText("Clean and on time");
        send.performClick();

        assertTrue(Screens.waitFor(() -> Bookings.scoreOf(started.getId()) != null, 10000));
        String score = Bookings.scoreOf(started.getId());
        assertTrue(score, score.contains("\"value\":8") && score.contains("Clean and on time"));
    }
}
