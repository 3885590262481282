/*
 * Builds, schedules and shows the app's local notifications and manages member topic subscriptions
 * on Firebase messaging. Every show method goes through createNotificationBuilder, which registers
 * a channel on O and above or sets sound, vibration and lights on the notification itself below
 * that. Each show method then attaches a PendingIntent that opens SplashActivity or NPSActivity
 * and posts the notification under an id taken from the current time. Reminders are one-shot
 * AlarmManager broadcasts to NotificationBookingReceiver, told apart by fixed request codes. Topic
 * validity ties the member topic to the member stored in PreferenceHelper.
 */
package com.selvivan.glide.utils.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.RemoteViews;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.NPSActivity;
import com.selvivan.glide.activities.SplashActivity;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.Random;

public class NotificationsUtils {

    /**
     * Both alarm intents target the same receiver class, and PendingIntent matching ignores
     * extras, so these distinct codes are what keep the NPS and finish-reminder alarms from
     * matching each other.
     */
    public static final int REQUEST_CODE_NPS = 769;
    public static final int REQUEST_CODE_FINISH_BOOKING_REMINDER = 655;


    //region PRIVATE METHODS
    public static Notification.Builder createNotificationBuilder(Context context, String channelId, String channelTitle, String titleText, String contentText) {

        // Returns null when the service is unavailable, and every caller then returns without
        // showing anything.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentTitle(titleText);
        notificationBuilder.setContentText(contentText);

        // On O and above, sound, vibration and lights belong to the channel. Creating a channel
        // whose id already exists does not change those settings afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            // Pattern in milliseconds: wait 0, vibrate 200, pause 100, vibrate 200.
            notificationChannel.setVibrationPattern(new long[]{0, 200, 100, 200});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelId);
        } else {
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            notificationBuilder.setVibrate(new long[]{0, 200, 100, 200});
            // Green light, 1000 ms on and 2000 ms off.
            notificationBuilder.setLights(Color.GREEN, 1000, 2000);
        }

        notificationBuilder.setSmallIcon(ThemeUtils.getNotificationIcon());
        notificationBuilder.setColor(context.getResources().getColor(ThemeUtils.getNotificationTinColor()));
        // The notification is dismissed when the user taps it.
        notificationBuilder.setAutoCancel(true);

        return notificationBuilder;
    }

    /**
     * For example, "42" gives "member_topic_42". A null or empty id gives null.
     */
    public static String getMemberTopicName(String memberId) {
        if (!TextUtils.isEmpty(memberId)) {
            return NotificationsConstants.NOTIFICATION_MEMBER_TOPIC_PREFIX.concat(memberId);
        }
        return null;
    }

    public static PendingIntent npsReminderIntent(Context context, String bookingId) {
        Intent intent = new Intent(context, NotificationBookingReceiver.class);
        intent.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_TYPE, NotificationsConstants.NOTIFICATION_TYPE_NPS);
        intent.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID, bookingId);

        // Cancels any existing NPS PendingIntent and creates a new one carrying the current
        // booking id.
        return PendingIntent.getBroadcast(context, REQUEST_CODE_NPS, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent finishBookingReminderIntent(Context context, String bookingId) {
        Intent intent = new Intent(context, NotificationBookingReceiver.class);
        intent.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_TYPE, NotificationsConstants.NOTIFICATION_TYPE_FINISH_BOOKING_REMINDER);
        intent.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID, bookingId);

        // Keeps the same PendingIntent and replaces its extras. The cancel in
        // cancelFinishBookingReminderNotification therefore matches the alarm set earlier whatever
        // booking id it carried.
        return PendingIntent.getBroadcast(context, REQUEST_CODE_FINISH_BOOKING_REMINDER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts at the middle index and walks right to the first space, then splits there and drops
     * that space. For "ab cd ef" (length 8) it starts at index 4, finds the space at index 5, and
     * returns "ab cd" and "ef".
     */
    public static Pair<String, String> splitTextTo2Lines(String text) {
        int index = text.length() / 2;

        while (text.charAt(index) != ' ')
            index++;

        return new Pair<>(text.substring(0, index), text.substring(index + 1));

    }
    //endregion

    //region PUBLIC METHODS
    public static void subscribeToMemberTopic(String memberId) {
        // Gives the same topic name as getMemberTopicName for a non-empty id.
        FirebaseMessaging.getInstance().subscribeToTopic(NotificationsConstants.NOTIFICATION_MEMBER_TOPIC_PREFIX + memberId);
    }

    public static void unsubscribeFromMemberTopic(String memberId) {
        unsubscribeFromTopic(getMemberTopicName(memberId));
    }

    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static boolean isTopicValid(String topic) {
        // Only member-prefixed topics are checked, and any other or missing topic counts as
        // general and passes. A member topic is valid only if it equals the stored member's topic,
        // and otherwise the device unsubscribes from it so it stops receiving that member's
        // messages.
        if (!TextUtils.isEmpty(topic) && topic.startsWith(NotificationsConstants.NOTIFICATION_MEMBER_TOPIC_PREFIX)) {
            // Checking if user is still logged with the selected Member in order to remove all unused notification topics
            Member selectedMember = PreferenceHelper.getInstance().getMember();
            boolean validTopic = selectedMember != null && topic.equals(getMemberTopicName(selectedMember.getId()));

            if (!validTopic) {
                unsubscribeFromTopic(topic);
            }
            return validTopic;
        }
        return true; // general notifications
    }

    public static void scheduleNpsNotification(Context context, String bookingId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // Get between 5 and 15 minutes to schedule next check
        int min = 5;
        int max = 15;
        Random r = new Random();
        // nextInt(11) gives 0 to 10, so the delay is 5 to 15 minutes inclusive. For example, 10
        // gives 15 minutes, or 900000 ms.
        int schedulingTime = r.nextInt((max - min) + 1) + min;

        // Elapsed time since boot keeps counting during sleep, and the wakeup variant wakes the
        // device to deliver the broadcast.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + schedulingTime * 60 * 1000, npsReminderIntent(context, bookingId));
    }

    public static void scheduleFinishBookingReminderNotification(Context context, String bookingId) {
        // Removes any pending finish reminder before the new one is set, so only one stays
        // scheduled.
        cancelFinishBookingReminderNotification(context, bookingId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // 5 × 60 × 1000 = 300000 ms.
        int schedulingTime = 5 * 60 * 1000; // Minutes to schedule next check in milliseconds

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + schedulingTime, finishBookingReminderIntent(context, bookingId));
    }

    public static void cancelFinishBookingReminderNotification(Context context, String bookingId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(finishBookingReminderIntent(context, bookingId));
        }
    }

    public static void showBookingNotification(Context context, String bookingId, String titleText, String contentText, boolean isRemoteMessage) {
        // The booking channel is titled with the tab_booking string.
        Notification.Builder notificationBuilder = createNotificationBuilder(context, NotificationsConstants.CHANNEL_ID_BOOKING, context.getString(R.string.tab_booking), titleText, contentText);
        if (notificationBuilder == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        Intent booking = new Intent(context, SplashActivity.class);
        booking.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID, bookingId);
        booking.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_TYPE, NotificationsConstants.NOTIFICATION_TYPE_BOOKING);
        // Records for the opened activity whether the notification came from a push message.
        booking.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_IS_REMOTE, isRemoteMessage);

        Random random = new Random();
        // A random request code gives each notification its own PendingIntent, so a later
        // notification does not overwrite the booking id of an earlier one.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, random.nextInt() + 1, booking, PendingIntent.FLAG_CANCEL_CURRENT));
        Notification bookingNotification = notificationBuilder.build();

        // The current millisecond time truncated to int serves as the id, so successive
        // notifications do not replace each other unless they are posted within the same
        // millisecond.
        int notificationId = (int) new Date().getTime();
        notificationManager.notify(notificationId, bookingNotification);
    }

    public static void showFinishBookingReminderNotification(Context context, Booking booking) {
        Notification.Builder notificationBuilder = createNotificationBuilder(
                context, NotificationsConstants.CHANNEL_ID_BOOKING, context.getString(R.string.tab_booking),
                context.getString(R.string.finish_booking_notif_title),
                booking.isPrivate() ? context.getString(R.string.finish_booking_notif_body) : null);

        if (notificationBuilder == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        Intent booking1 = new Intent(context, SplashActivity.class);
        // Only the booking id is passed, with no type or remote flag, unlike
        // showBookingNotification.
        booking1.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID, booking.getId());

        Random random = new Random();
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, random.nextInt() + 1, booking1, PendingIntent.FLAG_CANCEL_CURRENT));
        Notification bookingNotification = notificationBuilder.build();

        int notificationId = (int) new Date().getTime();
        notificationManager.notify(notificationId, bookingNotification);
    }

    public static void showGeneralNotification(Context context, String titleText, String contentText, String type, boolean isRemoteMessage) {
        Notification.Builder notificationBuilder = createNotificationBuilder(context, NotificationsConstants.CHANNEL_ID_GENERAL, context.getString(R.string.action_notifications), titleText, contentText);
        if (notificationBuilder == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        Intent generalIntent = new Intent(context, SplashActivity.class);
        // The type is forwarded as received and may be null.
        generalIntent.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_TYPE, type);
        generalIntent.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_IS_REMOTE, isRemoteMessage);

        Random random = new Random();
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, random.nextInt() + 1, generalIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        Notification generalNotification = notificationBuilder.build();

        int notificationId = (int) new Date().getTime();
        notificationManager.notify(notificationId, generalNotification);

    }

    public static void showNpsNotification(Context context, String bookingId) {
        String appName = ThemeUtils.getAppName(context);

        // The title is formatted with the app name, and the notification has no content text.
        String titleText = context.getString(R.string.nps_notification_title, appName);
        Notification.Builder notificationBuilder = createNotificationBuilder(context, NotificationsConstants.CHANNEL_ID_BOOKING, context.getString(R.string.tab_booking), titleText, null);
        if (notificationBuilder == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String subText = context.getString(R.string.nps_recommend_service_notification, appName);
        // On N and above the expanded view is a custom themed layout holding the recommendation
        // text. Below N, an inbox style shows that text split into two lines by splitTextTo2Lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteViews smallView = new RemoteViews(context.getPackageName(), ThemeUtils.getNotificationCustomLayout());
            smallView.setTextViewText(R.id.tv_title, subText);

            notificationBuilder.setCustomBigContentView(smallView);
        } else {
            Notification.InboxStyle inBoxStyle = new Notification.InboxStyle();

            Pair<String, String> texts = splitTextTo2Lines(subText);
            inBoxStyle.addLine(texts.first);
            inBoxStyle.addLine(texts.second);
            notificationBuilder.setStyle(inBoxStyle);
        }

        // Tapping opens NPSActivity directly for the booking rather than going through
        // SplashActivity.
        Intent npsNotification = new Intent(context, NPSActivity.class);
        npsNotification.putExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID, bookingId);

        Random random = new Random();
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, random.nextInt() + 1, npsNotification, PendingIntent.FLAG_CANCEL_CURRENT));
        Notification generalNotification = notificationBuilder.build();

        int notificationId = (int) new Date().getTime();
        notificationManager.notify(notificationId, generalNotification);
    }
    //endregion
}
