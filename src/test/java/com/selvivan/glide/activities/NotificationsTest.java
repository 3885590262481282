package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.notifications.MyFirebaseMessagingService;
import com.selvivan.glide.utils.notifications.NotificationsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Notifications: a push about a booking opens its details; a push of another kind opens the app,
 * one for another member is dropped; the reminder to finish a booking and the survey reminder
 * fire from their alarms, the survey being answered from it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private NotificationManager notifications;
    private String memberId;

    @Before
    public void setUp() throws Exception {
        Bookings.janeSignedIn();
        memberId = SessionData.getInstance().getMember().getId();
        notifications = (NotificationManager) Bookings.context().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
    }

    /** A push as FCM hands it to the app's messaging service. */
    private static void push(String topic, String type, String bookingId) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Your booking");
        message.putString("gcm.n.body", "Something changed");
        message.putString("topic", topic);
        message.putString("type", type);
        if (bookingId != null) {
            message.putString("bookingId", bookingId);
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
    }

    /**
     * The tap starts the app's process again: Branch, a singleton that would otherwise outlive
     * the tests' "fresh process" (and the Application it watches), starts again with it.
     */
    private static void freshBranch() throws ReflectiveOperationException {
        java.lang.reflect.Method shutDown = io.branch.referral.Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
        io.branch.referral.Branch.getAutoInstance(Bookings.context());
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    /** What a tap on the notification opens. */
    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The alarm the context set goes off. */
    private static void alarmGoesOff(Context context) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue("no alarm set", alarm != null);
        alarms.getScheduledAlarms().clear();
        alarm.operation.send();
        Screens.waitFor(() -> false, 100);
    }

    @Test
    public void aPushAboutABookingOpensItsDetails() throws Exception {
        Booking booking = Bookings.book("vehicle-2", UsageType.BUSINESS, 3);
        push("member_topic_" + memberId, "notifTypeBooking", booking.getId());
        assertEquals(1, shown().size());
        assertEquals("Your booking", shown().get(0).extras.getString(Notification.EXTRA_TITLE));

        SessionData.getInstance().setCurrentBooking(null);
        freshBranch();
        android.app.Activity splash = Screens.open(tap(shown().get(0)));
        assertTrue(Screens.waitFor(splash::isFinishing, 10000));
        MyBookingDetailsActivity details = (MyBookingDetailsActivity) Bookings.openStarted(MyBookingDetailsActivity.class);
        assertTrue(Screens.waitFor(() -> details.getString(R.string.SCHEDULED).equals(
                ((TextView) details.findViewById(R.id.tv_booking_status)).getText().toString()), 10000));
        assertEquals(booking.getVehicle().getRegistrationNumber(), details.currentBooking.getVehicle().getRegistrationNumber());
        Bookings.api((ApiService.ApiResult<Booking> cb) -> ApiService.getInstance(Bookings.context()).cancelBooking(booking.getId(), cb));
    }

    @Test
    public void otherPushesOpenTheAppAndThoseForAnotherMemberAreDropped() {
        push("member_topic_someone-else", "notifTypeBooking", "booking-1");
        assertEquals(0, shown().size());

        push("member_topic_" + memberId, "news", null);
        assertEquals(1, shown().size());
        Intent opened = tap(shown().get(0));
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getStringExtra("bookingId"));
        assertEquals("news", opened.getStringExtra("type"));
    }

    @Test
    public void anEarlierPushStillOpensItsOwnBookingAfterALaterOne() {
        push("member_topic_" + memberId, "notifTypeBooking", "booking-1");
        Screens.waitFor(() -> false, 20);
        push("member_topic_" + memberId, "notifTypeBooking", "booking-2");
        assertEquals(2, shown().size());
        java.util.Set<String> opened = new java.util.HashSet<>();
        for (Notification notification : shown()) {
            assertFalse(shadowOf(notification.contentIntent).isCanceled());
            opened.add(tap(notification).getStringExtra("bookingId"));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("booking-1", "booking-2")), opened);
    }

    @Test
    public void theFinishReminderFiresWhileTheBookingIsInProgress() throws Exception {
        Booking started = Bookings.started("vehicle-3", UsageType.PRIVATE);
        SessionData.getInstance().onBookingUpdated(started);
        // set when the vehicle is closed through its Bluetooth box
        NotificationsUtils.scheduleFinishBookingReminderNotification(Bookings.context(), started.getId());
        alarmGoesOff(Bookings.context());
        assertEquals(1, shown().size());
        assertEquals(Bookings.context().getString(R.string.finish_booking_notif_title),
                shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(started.getId(), tap(shown().get(0)).getStringExtra("bookingId"));

        // once the booking is finished, a reminder left behind shows nothing
        Booking finished = Bookings.api((ApiService.ApiResult<Booking> cb) -> ApiService.getInstance(Bookings.context()).finishBooking(started, false, cb));
        finished.getAllowedActions().setLockUnlock(false);
        SessionData.getInstance().onBookingUpdated(finished);
        notifications.cancelAll();
        NotificationsUtils.scheduleFinishBookingReminderNotification(Bookings.context(), started.getId());
        alarmGoesOff(Bookings.context());
        assertEquals(0, shown().size());
    }

    @Test
    public void leavingTheSurveyUnansweredRemindsOfItAndItIsAnsweredFromTheReminder() throws Exception {
        Booking started = Bookings.started("vehicle-1", UsageType.BUSINESS);
        Booking finished = Bookings.api((ApiService.ApiResult<Booking> cb) -> ApiService.getInstance(Bookings.context()).finishBooking(started, false, cb));
        BookingSuccessActivity survey = (BookingSuccessActivity) Screens.open(new Intent(Bookings.context(), BookingSuccessActivity.class)
                .putExtra("booking", com.bluelinelabs.logansquare.LoganSquare.serialize(finished)).putExtra("isFinishSuccess", true));
        survey.findViewById(R.id.btn_right).performClick();

        alarmGoesOff(survey);
        assertEquals(1, shown().size());
        Intent opened = tap(shown().get(0));
        assertEquals(NPSActivity.class.getName(), opened.getComponent().getClassName());
        NPSActivity nps = (NPSActivity) Screens.open(opened);
        View stars = nps.findViewById(R.id.nps_rating_bar);
        Bookings.touch(stars, stars.getWidth() * 0.35f);
        assertEquals(4, (int) nps.ratingBarNPS.getRating());
        nps.etCommentNPS.setText("A bit late");
        nps.btnContinue.performClick();
        assertTrue(Screens.waitFor(() -> Bookings.scoreOf(started.getId()) != null, 10000));
        assertTrue(Bookings.scoreOf(started.getId()).contains("\"value\":4"));
        assertTrue(nps.isFinishing());
    }
}
