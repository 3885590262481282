/*
 * Receives push messages through the SDK service base class, filters them and turns each one into
 * a local notification. onMessageReceived lets the base class handle the message first, then
 * showNotification drops messages whose topic fails the member check or that carry no notification
 * payload. A booking-typed message with a booking id becomes a booking notification, and anything
 * else becomes a general notification. The received type is tracked afterwards.
 */
package com.selvivan.glide.utils.notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.obvobex.sdk.MIBFirebaseService;

public class MyFirebaseMessagingService extends MIBFirebaseService {


    //region PRIVATE METHODS
    private void showNotification(RemoteMessage message) {

        if (message == null)
            return;

        // A missing topic passes this check. A member topic that no longer matches the stored
        // member fails it and is unsubscribed as a side effect.
        if (!NotificationsUtils.isTopicValid(message.getData().get(NotificationsConstants.NOTIFICATION_EXTRA_TOPIC))) {
            return;
        }

        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages have no notification block, so nothing is shown and nothing is
        // tracked.
        if (notification == null) {
            return;
        }

        Context context = getApplicationContext();

        String type = null;
        if (message.getData() != null) {
            type = message.getData().get(NotificationsConstants.NOTIFICATION_EXTRA_TYPE);
        }

        if (NotificationsConstants.NOTIFICATION_TYPE_BOOKING.equals(type) && message.getData() != null && message.getData().containsKey(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID)) {
            // if the notification is about a booking, display a booking notification
            String bookingId = message.getData().get(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID);
            NotificationsUtils.showBookingNotification(context, bookingId, notification.getTitle(), notification.getBody(), true);
        } else {
            // if the notification type doesn't imply an action, a general notification is displayed
            NotificationsUtils.showGeneralNotification(context, notification.getTitle(), notification.getBody(), type, true);
        }

        // Tracked for both branches, and the type may be null when the data has no type key.
        TrackingUtils.trackReceivedPushNotificationEvent(type);
    }
    //endregion

    //region OVERRIDE
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // The base class sees the message before it is turned into a notification.
        super.onMessageReceived(remoteMessage);

        showNotification(remoteMessage);
    }
    //endregion
}
