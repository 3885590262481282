/*
 * Declares a Retrofit endpoint that fetches one notification by id with a GET, the path built from
 * three substituted segments.
 */
package com.selvivan.glide.network.notifications;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.notification.Notification;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface NotificationsService
{

    String TAG_API_PATH = "apiPath";

    String TAG_API_VERSION = "apiVersion";

    String TAG_API_NOTIFICATION_ID = "notificationId";

    /**
     * The first argument fills the leading path segment and the second fills the version segment,
     * so callers must pass them in that order.
     */
    @GET("/{" + TAG_API_PATH + "}/{" + TAG_API_VERSION + "}/notifications/{" + TAG_API_NOTIFICATION_ID + "}")
    Call<Notification> getNotification(@Path(TAG_API_PATH) final String api_version,
            @Path(TAG_API_VERSION) final String heliosApiVersion,
            @Path(TAG_API_NOTIFICATION_ID)
            @NonNull final String notificationId);
}
