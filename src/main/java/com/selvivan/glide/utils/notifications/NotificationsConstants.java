/*
 * String keys shared by push handling, alarm intents and notification builders: type values,
 * intent extra keys, the member topic prefix and notification channel ids.
 */
package com.selvivan.glide.utils.notifications;

public class NotificationsConstants {

    /**
     * Type values are compared against the value stored under NOTIFICATION_EXTRA_TYPE, both in
     * push data and in alarm intents.
     */
    public static final String NOTIFICATION_TYPE_BOOKING = "notifTypeBooking";
    public static final String NOTIFICATION_TYPE_NPS = "NPS";
    public static final String NOTIFICATION_TYPE_FINISH_BOOKING_REMINDER = "finishBookingReminder";

    public static final String NOTIFICATION_EXTRA_TYPE = "type";
    public static final String NOTIFICATION_EXTRA_BOOKING_ID = "bookingId";
    public static final String NOTIFICATION_EXTRA_TOPIC = "topic";
    public static final String NOTIFICATION_EXTRA_IS_REMOTE = "isRemote";
    public static final String NOTIFICATION_EXTRA_BOOKING = "booking";
    public static final String NOTIFICATION_EXTRA_NPS_NOTIFICATION = "NPSNotification";

    /**
     * A member topic is this prefix followed by the member id, and isTopicValid relies on that
     * form.
     */
    public static final String NOTIFICATION_MEMBER_TOPIC_PREFIX = "member_topic_";

    /**
     * On Android O and above these ids name the channels registered by createNotificationChannel.
     */
    public static final String CHANNEL_ID_BOOKING = "BOOKING_NOTIFICATION_CHANNEL_ID";
    public static final String CHANNEL_ID_GENERAL = "GENERAL_NOTIFICATION_CHANNEL_ID";
}
