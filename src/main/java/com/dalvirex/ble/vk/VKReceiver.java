/*
 * Turns the virtual-key library's proximity broadcasts into one notification per car. An
 * in-proximity event posts or updates a notification that opens VKActivity, and a not-in-range
 * event cancels it. Any other action is ignored.
 */
package com.dalvirex.ble.vk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;

public class VKReceiver extends BroadcastReceiver {
    public static final String TAG = "VKReceiver";

    @Override public void onReceive(Context context, Intent intent) {
        String carName = intent.getStringExtra("fr.pelderio.sop.vk.EXTRA_CAR_NAME");
        String carId = intent.getStringExtra("fr.pelderio.sop.vk.EXTRA_CAR_ID");
        // Defaults to -1 when the extra is absent.
        long vehicleAuthorizationId = intent.getLongExtra("fr.pelderio.sop.vk.EXTRA_VIRTUAL_KEY_ID", -1);

        if ("fr.pelderio.sop.vk.ACTION_CAR_IN_PROXIMITY".equals(intent.getAction())) {
            startService(context, true, carName, vehicleAuthorizationId, carId);
        } else if ("fr.pelderio.sop.vk.ACTION_CAR_NOT_IN_RANGE".equals(intent.getAction())) {
            startService(context, false, carName, vehicleAuthorizationId, carId);
        }
    }

    /**
     * While a car of a stored key is in range, a notification (one per car) opens VKActivity on it;
     * it goes away when the car is out of range.
     */
    private void startService(Context context, boolean inProximity, String carName, long vehicleAuthorizationId, String carId) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // String.valueOf turns a null id into "null", so the hash is always defined. The same car
        // id always gives the same id, which lets a later out-of-range event cancel exactly the
        // notification that was posted, under the shared TAG.
        int notificationId = String.valueOf(carId).hashCode();
        if (!inProximity) {
            notificationManager.cancel(TAG, notificationId);
            return;
        }
        // Using the per-car id as request code keeps each car's PendingIntent separate.
        // UPDATE_CURRENT refreshes an existing one, and IMMUTABLE satisfies the mutability flag
        // that newer Android versions require.
        PendingIntent openVK = PendingIntent.getActivity(context, notificationId, VKActivity.getIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(TAG, notificationId,
                new NotificationCompat.Builder(context, VKNotificationFactory.getNotificationChannel(context))
                        .setContentTitle(carName != null ? carName : ThemeUtils.getAppName(context))
                        .setContentText(context.getString(R.string.vk_car_in_proximity))
                        .setSmallIcon(ThemeUtils.getNotificationIcon())
                        .setContentIntent(openVK)
                        .setAutoCancel(true)
                        .build());
    }
}
