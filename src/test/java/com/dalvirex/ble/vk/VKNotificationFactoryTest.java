package com.dalvirex.ble.vk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;

import fr.pelderio.sop.vk.VkPhone;
import fr.pelderio.sop.vk.internal.VirtualKeyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The SDK's background search runs under the notification of the factory that the manifest names
 * (fr.pelderio.sop.vk.meta.NOTIFICATION_FACTORY), on the app's low-importance channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VKNotificationFactoryTest {

    @Test
    public void backgroundSearchShowsTheAppsNotification() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        VkPhone.setUp();
        Screens.createProviders();

        ServiceController<VirtualKeyService> service = Robolectric.buildService(VirtualKeyService.class).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        assertEquals(VKNotificationFactory.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertEquals(app.getString(R.string.vk_notif_text), shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(VKNotificationFactory.DEFAULT_CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        service.destroy();
        VkPhone.tearDown();
    }
}
