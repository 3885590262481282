/*
 * Declares the Retrofit request that checks for a newer mobile app version: a GET whose apiPath
 * and apiVersion fill the leading path segments and whose os, type, currentVersion and locale go
 * into the query, answered as an AppVersion.
 */
package com.selvivan.glide.network.application;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.application.AppVersion;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApplicationService {
    String TAG_API_PATH = "apiPath";
    String TAG_API_VERSION = "apiVersion";

    // Application ressources

    @GET("/{apiPath}/{apiVersion}/mobile-apps/new-version")
    Call<AppVersion> getLatestAppVersion(
            @Path(TAG_API_PATH) String apiPath,
            @Path(TAG_API_VERSION) String apiVersion,
            @NonNull @Query(value = "os") String os,
            @NonNull @Query(value = "type") String type,
            @NonNull @Query(value = "currentVersion") String currentVersion,
            @NonNull @Query(value = "locale") String locale
    );
}
