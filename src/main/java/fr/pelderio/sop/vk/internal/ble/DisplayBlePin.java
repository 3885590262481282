package fr.pelderio.sop.vk.internal.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Shows the car's pairing PIN to the user, for phones where the SDK cannot enter it itself
 * (see BleAdapter.isSetPinSupported), and removes it once the bond state changes.
 */
public final class DisplayBlePin {
    public static final String PIN_CHANNEL_ID = "fr.pelderio.sop.vk.PIN_CHANNEL";
    public static final int NOTIFICATION_ID = 0x564C;

    private DisplayBlePin() {
    }

    public static void display(Context context, String pin) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    PIN_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(context, PIN_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Bluetooth PIN")
                .setContentText(pin)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public static void remove(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
