package com.selvivan.glide.utils.analytics;

import android.content.Context;
import android.os.Bundle;

import com.selvivan.glide.models.booking.AbstractBooking;
import com.selvivan.glide.models.booking.SearchBooking;

import org.joda.time.DateTime;

/**
 * Usage tracking: screen views and events, each a Bundle of named values (pageCategory,
 * screenName, eventCategory, eventAction, eventLabel...). The app has no analytics account here,
 * so each hit is written to the Android log under the tag "Tracking".
 */
public final class TrackingUtils {

    public static final String TAG = "Tracking";

    private static boolean initialized;

    private TrackingUtils() {
    }

    public static void init(Context context) {
        initialized = context != null;
    }

    public static void trackScreenView(Bundle bundle) {
        send("screenView", bundle);
    }

    public static void trackEvent(Bundle bundle) {
        send("event", bundle);
    }

    public static void trackOpenedPushNotificationEvent(String notificationType) {
        trackEvent(event("Notification", "OpenedPushNotification", notificationType));
    }

    public static void trackReceivedPushNotificationEvent(String notificationType) {
        trackEvent(event("Notification", "ReceivedPushNotification", notificationType));
    }

    public static void trackOpenedFromDeepLinkEvent(String action) {
        trackEvent(event("DeepLink", "OpenedFromDeepLink", action));
    }

    public static void trackSearchVehiclesEvent(SearchBooking searchBooking, int resultCount, boolean success) {
        Bundle bundle = event("Booking", "SearchVehicles", String.valueOf(success));
        bundle.putInt("resultCount", resultCount);
        if (searchBooking != null) {
            bundle.putInt("passengers", searchBooking.getPassengers());
            bundle.putInt("durationInMinutes", searchBooking.getDurationInMinutes());
        }
        trackEvent(bundle);
    }

    public static void trackCreateBookingEvent(AbstractBooking booking, boolean lastSearchEmpty, boolean success) {
        Bundle bundle = bookingEvent("CreateBooking", booking, success);
        bundle.putString("lastSearchEmpty", String.valueOf(lastSearchEmpty));
        trackEvent(bundle);
    }

    public static void trackModifyBookingEvent(AbstractBooking booking) {
        trackEvent(bookingEvent("ModifyBooking", booking, true));
    }

    public static void trackStartBookingEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("StartBooking", booking, success));
    }

    public static void trackFinishBookingEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("FinishBooking", booking, success));
    }

    public static void trackCancelBookingEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("CancelBooking", booking, success));
    }

    public static void trackPreviewExtendBookingEvent(AbstractBooking booking, DateTime newEndDate, boolean success) {
        Bundle bundle = bookingEvent("PreviewExtendBooking", booking, success);
        bundle.putString("newEndDate", String.valueOf(newEndDate));
        trackEvent(bundle);
    }

    public static void trackExtendBookingEvent(AbstractBooking booking, DateTime newEndDate, boolean success) {
        Bundle bundle = bookingEvent("ExtendBooking", booking, success);
        bundle.putString("newEndDate", String.valueOf(newEndDate));
        trackEvent(bundle);
    }

    public static void trackUnlockVehicleAPIEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("UnlockVehicleAPI", booking, success));
    }

    public static void trackLockVehicleAPIEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("LockVehicleAPI", booking, success));
    }

    public static void trackUnlockVehicleBLEEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("UnlockVehicleBLE", booking, success));
    }

    public static void trackLockVehicleBLEEvent(AbstractBooking booking, boolean success) {
        trackEvent(bookingEvent("LockVehicleBLE", booking, success));
    }

    public static void trackSendNPSForBookingEvent(AbstractBooking booking, int score, boolean success) {
        Bundle bundle = bookingEvent("SendNPS", booking, success);
        bundle.putInt("score", score);
        trackEvent(bundle);
    }

    public static void trackDismissNPSForBookingEvent(AbstractBooking booking) {
        trackEvent(bookingEvent("DismissNPS", booking, true));
    }

    private static Bundle event(String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", category);
        bundle.putString("eventAction", action);
        bundle.putString("eventLabel", label);
        return bundle;
    }

    private static Bundle bookingEvent(String action, AbstractBooking booking, boolean success) {
        Bundle bundle = event("Booking", action, String.valueOf(success));
        if (booking != null) {
            bundle.putString("bookingType", String.valueOf(booking.getType()));
            bundle.putString("vehicleName", booking.getVehicleName());
        }
        return bundle;
    }

    private static void send(String hitType, Bundle bundle) {
        if (!initialized || bundle == null) {
            return;
        }
        StringBuilder hit = new StringBuilder(hitType);
        for (String key : bundle.keySet()) {
            hit.append(' ').append(key).append('=').append(bundle.get(key));
        }
        android.util.Log.i(TAG, hit.toString());
    }
}
