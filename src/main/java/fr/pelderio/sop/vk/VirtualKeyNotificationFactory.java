package fr.pelderio.sop.vk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

/**
 * Builds the notification the SDK shows while it looks for cars in the background. An app
 * replaces it by naming its subclass (with a (Context) constructor) in the manifest meta-data
 * {@link VirtualKeyManager#META_NOTIFICATION_FACTORY}.
 */
public class VirtualKeyNotificationFactory {
    public static final String CHANNEL_ID = "fr.pelderio.sop.vk.NOTIF_CHANNEL";
    public static final int NOTIFICATION_ID = 0x564B;

    private final Context mContext;

    public VirtualKeyNotificationFactory(Context context) {
        mContext = context;
    }

    /**
     * @return the notification and the id to show it under
     */
    public Pair<Notification, Integer> getGenericNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = mContext.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()),
                    NotificationManager.IMPORTANCE_LOW));
        }
        int icon = mContext.getApplicationInfo().icon;
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_data_bluetooth)
                .build();
        return new Pair<>(notification, NOTIFICATION_ID);
    }
}
