package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingCreate;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.SearchDateLocation;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.views.BookingCardViewHistory;
import com.selvivan.glide.views.DateTimePickerDialog;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * What the booking tests share: a signed-in member at home, bookings made on the stubs/ server
 * (each on a day of its own, so that they never hold a vehicle another test searches), the date
 * picker and dialogs as a user works them, the tracking hits the screens log.
 */
final class Bookings {

    /** Days ahead of the next booking made through the API; far from the searches' dates. */
    private static final AtomicInteger DAY = new AtomicInteger(60 + new Random().nextInt(3000));

    /** The application of the running test (each test has its own). */
    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    private Bookings() {
    }

    /** A fresh process with no one signed in, and no search in progress. */
    static void freshStart() throws Exception {
        AppSession.freshProcess();
        SessionData.getInstance().searchBooking = new SearchBooking();
        SessionData.getInstance().selectedSharing = null;
        ShadowToast.reset();
        ShadowLog.clear();
    }

    /** A fresh process with Jane signed in earlier, and no search in progress. */
    static void janeSignedIn() throws Exception {
        freshStart();
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
    }

    /** Home as sign-in opens it, on the tab asked for (null: search). */
    static MainActivity home(String tabToShow) {
        Intent intent = new Intent(context(), MainActivity.class).putExtra("homeOpenedAfterLogin", true);
        if (tabToShow != null) {
            intent.putExtra("tabToShow", tabToShow);
        }
        MainActivity home = (MainActivity) Screens.open(intent);
        Screens.waitFor(() -> false, 300);
        return home;
    }

    /** The fragment on top of the search steps' container. */
    static Fragment step(MainActivity home) {
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment steps = home.getSupportFragmentManager().findFragmentByTag("SearchStepsFragment");
        steps.getChildFragmentManager().executePendingTransactions();
        return steps.getChildFragmentManager().findFragmentById(R.id.search_steps_container);
    }

    /** Calls the API as the screens do and waits for its answer. */
    static <T> T api(Consumer<ApiService.ApiResult<T>> request) {
        final Object[] outcome = new Object[2];
        final boolean[] done = new boolean[1];
        request.accept(new ApiService.ApiResult<T>() {
            @Override
            public void success(T result) {
                outcome[0] = result;
                done[0] = true;
            }

            @Override
            public void error(Error error) {
                outcome[1] = error;
                done[0] = true;
            }
        });
        assertTrue("no answer", Screens.waitFor(() -> done[0], 10000));
        assertTrue("refused: " + (outcome[1] == null ? "" : ((Error) outcome[1]).getStatus() + " " + ((Error) outcome[1]).getErrorCode() + " " + ((Error) outcome[1]).getMessage()), outcome[1] == null);
        @SuppressWarnings("unchecked") T result = (T) outcome[0];
        return result;
    }

    /** A booking of the vehicle, on a day no other test uses, hours long: searched, then booked as the summary books. */
    static Booking book(String vehicleId, UsageType usage, int hours) {
        DateTime start = DateTime.now().withTimeAtStartOfDay().plusDays(DAY.getAndAdd(2)).plusHours(9);
        SearchBooking search = new SearchBooking();
        SearchDateLocation from = new SearchDateLocation();
        from.setSiteId(java.util.Arrays.asList("vehicle-4", "vehicle-5", "vehicle-6").contains(vehicleId) ? "site-2" : "site-1");
        from.setDate(start);
        search.setStart(from);
        SearchDateLocation to = new SearchDateLocation();
        to.setDate(start.plusHours(hours));
        search.setEnd(to);
        search.setPassengers(1);
        search.setUsageTypes(new java.util.ArrayList<>(java.util.Collections.singletonList(usage.name())));
        ApiService api = ApiService.getInstance(context());
        SearchBookingResponse found = api((ApiService.ApiResult<SearchBookingResponse> cb) -> api.searchBookingsFiltered(search, cb));
        SearchBookingResult result = found.getResults().stream()
                .filter(r -> vehicleId.equals(r.getVehicle().getId())).findFirst().get();
        BookingCreate create = new BookingCreate();
        create.setVehicle(result.getVehicle());
        create.setStart(result.getStart());
        create.setEnd(result.getEnd());
        create.setCarSharingInfo(result.getCarSharingInfo());
        create.setReservedSeats(1);
        create.setType(SharingType.CAR_SHARING);
        return api((ApiService.ApiResult<Booking> cb) -> api.createBooking(create, cb));
    }

    /** A booking with its start and end reports sent as the report screens send them, not started yet. */
    static Booking reported(String vehicleId, UsageType usage) {
        ApiService api = ApiService.getInstance(context());
        Booking booking = book(vehicleId, usage, 4);
        for (String type : new String[]{Feedback.TYPE_START_BOOKING, Feedback.TYPE_END_BOOKING}) {
            Feedback feedback = new Feedback();
            feedback.type = type;
            feedback.bookingId = booking.getId();
            api((ApiService.ApiResult<Feedback> cb) -> api.sendFeedback(booking.getId(), feedback, cb));
        }
        return booking;
    }

    /** A booking started, with its start and end reports sent as the report screens send them. */
    static Booking started(String vehicleId, UsageType usage) {
        Booking booking = reported(vehicleId, usage);
        return api((ApiService.ApiResult<Booking> cb) -> ApiService.getInstance(context()).startBooking(booking.getId(), null, cb));
    }

    /** The booking details, opened by a tap on the booking's card (as my bookings shows it, on a screen). */
    static MyBookingDetailsActivity details(Booking booking) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BookingCardViewHistory card = new BookingCardViewHistory(new ContextThemeWrapper(screen, R.style.AppTheme));
        card.setBooking(booking, true, null);
        card.performClick();
        shadowOf(screen).getNextStartedActivityForResult(); // Robolectric lists what the tap started twice
        MyBookingDetailsActivity details = (MyBookingDetailsActivity) openStarted(MyBookingDetailsActivity.class);
        Screens.waitFor(() -> false, 500);
        // the screen reloads the booking as it opens; a tap before the answer would race with it
        assertTrue("no booking", Screens.waitFor(() -> !details.swipeRefreshLayout.isRefreshing(), 10000));
        return details;
    }

    /** Picks a date and time in the date picker on screen, then OK. */
    static void pickDateTime(DateTime date) {
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.datePicker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        dialog.timePicker.setHour(date.getHourOfDay());
        dialog.timePicker.setMinute(date.getMinuteOfHour() / dialog.timeInterval);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> false, 100);
    }

    /** Taps a button of the dialog on screen. */
    static void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        Screens.waitFor(() -> false, 100);
    }

    /** The message of the dialog on screen, or null when none is showing. */
    static String dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A tap on a view, as the finger gives it. */
    static void touch(View view, float x) {
        long now = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Screens.waitFor(() -> false, 50);
    }

    /** The shown view under root with this text, or null. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view of the screen with this text. */
    static void tap(Activity screen, int text) {
        View view = withText(screen.getWindow().getDecorView(), screen.getString(text));
        assertTrue(screen.getString(text) + " not shown", view != null);
        view.performClick();
        Screens.waitFor(() -> false, 100);
    }

    /** The score the server holds for the booking, as JSON; null when none. */
    static String scoreOf(String bookingId) {
        com.google.gson.JsonObject score = stubs.backend.BackendServer.get().scoreOf(bookingId);
        return score == null ? null : score.toString();
    }

    /** How many tracking hits of this action the screens logged since the test began. */
    static long tracked(String action, String label) {
        return ShadowLog.getLogsForTag("Tracking").stream()
                .filter(log -> log.msg.contains("eventAction=" + action + " ") || log.msg.endsWith("eventAction=" + action))
                .filter(log -> label == null || log.msg.contains("eventLabel=" + label))
                .count();
    }

    /** The last screen of this class the app started since the last look, or null. */
    static Intent started(Class<? extends Activity> type) {
        Intent found = null;
        for (Intent intent : Screens.startedIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** The activity the screen started last, opened as Android would. */
    static Activity openStarted(Class<? extends Activity> type) {
        Intent found = started(type);
        assertTrue(type.getSimpleName() + " not started", found != null);
        return Screens.open(found);
    }

    /** The screen the app started last since the last look, which must be of this class. */
    static Intent lastStarted(Class<? extends Activity> type) {
        List<Intent> intents = Screens.startedIntents();
        assertFalse("nothing started", intents.isEmpty());
        Intent last = intents.get(intents.size() - 1);
        assertEquals(type.getName(), last.getComponent().getClassName());
        return last;
    }

    /**
     * Opens the screen the caller started for a result, lets the user act on it, then hands its
     * result back to the caller as Android does when it finishes.
     */
    static void forResult(Activity caller, Class<? extends Activity> type, Consumer<Activity> user) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null
                && !started.intent.getComponent().getClassName().equals(type.getName())) {
            // an earlier screen
        }
        assertTrue(type.getSimpleName() + " not started for a result", started != null);
        Activity screen = Screens.open(started.intent);
        user.accept(screen);
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.waitFor(() -> false, 200);
    }

}
