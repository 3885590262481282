/*
 * Supplies the virtual-key library with its generic notification. The constructor creates or
 * updates a low-importance channel named after the app and keeps its id for every notification
 * built later.
 */
package com.dalvirex.ble.vk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;

import fr.pelderio.sop.vk.VirtualKeyNotificationFactory;

import java.util.Random;

public class VKNotificationFactory extends VirtualKeyNotificationFactory {
    /**
     * A fixed id means repeated calls to getNotificationChannel update the same channel rather
     * than adding new ones.
     */
    public static final String DEFAULT_CHANNEL_ID = "com.selvivan.renault_mobility_B2B.VK_NOTIF_CHANNEL";
    public final String mChannelId;
    public final Context mContext;

    public VKNotificationFactory(Context context) {
        super(context);
        mContext = context;
        mChannelId = getNotificationChannel(mContext);
    }

    public static String getNotificationChannel(Context context) {
        String channelId = null;
        // Channels exist only from API 26. Below that the method returns null, and
        // NotificationCompat ignores the channel id on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = ThemeUtils.getAppName(context);
            channelId = DEFAULT_CHANNEL_ID;
            NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW);

            // Configure the channel
            channel.setDescription("");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    @Override public Pair<Notification, Integer> getGenericNotification() {
        String title = ThemeUtils.getAppName(mContext);
        String text = mContext.getString(R.string.vk_notif_text);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, mChannelId) //
                .setContentTitle(title) //
                .setContentText(text) //
                .setSmallIcon(ThemeUtils.getNotificationIcon());
        Notification notification = notificationBuilder.build();
        // The id is a random value from 0 to 9999. If two calls draw the same id, the later
        // notification replaces the earlier one.
        int notificationId = new Random().nextInt(10000);
        return new Pair<>(notification, notificationId);
    }
}
