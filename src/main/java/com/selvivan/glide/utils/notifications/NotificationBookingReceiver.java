/*
 * Handles the reminder alarms scheduled by NotificationsUtils, reading the type and booking id
 * extras from the broadcast intent. An NPS alarm shows the NPS notification for its booking. A
 * finish-booking alarm shows its reminder only while the stored in-progress booking is the same
 * booking and still IN_PROGRESS, so an alarm for a booking that has since ended shows nothing.
 */
package com.selvivan.glide.utils.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.utils.PreferenceHelper;

/**
 * Broadcast receiver used when an alarm is triggered (scheduled not pushed)
 */
public class NotificationBookingReceiver extends BroadcastReceiver {

    /**
     * Any type other than the two reminder types, including a missing one, is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(NotificationsConstants.NOTIFICATION_EXTRA_TYPE);
        if (NotificationsConstants.NOTIFICATION_TYPE_NPS.equals(type)) {
            String bookingId = intent.getStringExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID);
            // An empty or missing booking id shows nothing, since the NPS screen needs it.
            if (!TextUtils.isEmpty(bookingId)) {
                NotificationsUtils.showNpsNotification(context, bookingId);
            }
        } else if (NotificationsConstants.NOTIFICATION_TYPE_FINISH_BOOKING_REMINDER.equals(type)) {
            String bookingId = intent.getStringExtra(NotificationsConstants.NOTIFICATION_EXTRA_BOOKING_ID);
            if (TextUtils.isEmpty(bookingId)) {
                return;
            }
            // The booking is read from preferences at fire time, not from the intent, so its
            // current status decides.
            Booking bookingInProgress = PreferenceHelper.getInstance().getBookingInProgress();
            if (bookingInProgress != null
                    && bookingId.equals(bookingInProgress.getId())
                    && bookingInProgress.getStatus() == BookingStatus.IN_PROGRESS) {
                NotificationsUtils.showFinishBookingReminderNotification(context, bookingInProgress);
            }
        }
    }
}
