package fr.pelderio.sop.vk.internal;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import fr.pelderio.sop.vk.VirtualKeyManager;

/**
 * Foreground service that keeps looking for the cars of the stored keys while the app is in the
 * background, under the notification of the app's VirtualKeyNotificationFactory. The manager
 * starts it while keys exist and stops it when none is left.
 */
public class VirtualKeyService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Pair<Notification, Integer> notification =
                VirtualKeyManager.getInstance().createNotificationFactory().getGenericNotification();
        startForeground(notification.second, notification.first);
        VirtualKeyManager.getInstance().startScan(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        VirtualKeyManager.getInstance().stopScan(this);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
