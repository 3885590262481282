package fr.pelderio.sop.vk.internal.kamereon.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.squareup.moshi.Moshi;

import fr.pelderio.sop.vk.internal.kamereon.auth.KvkAuth;
import fr.pelderio.sop.vk.internal.kamereon.model.JobModel;
import fr.pelderio.sop.vk.internal.kamereon.model.LogModel;
import fr.pelderio.sop.vk.internal.kamereon.model.MessageModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenRequestModel;

import moe.banana.jsonapi2.JsonApiConverterFactory;
import moe.banana.jsonapi2.ResourceAdapterFactory;

import retrofit2.Retrofit;

/**
 * VK Api entry point
 */
public class VirtualKeyApi {
    /** Log cat tag */
    public static final String TAG = "VirtualKeyApi";
    /** Meta data name to configure kamereon base url */
    public static final String META_BASE_URL = "fr.pelderio.sop.vk.meta.BASE_URL";
    /** System property that replaces the manifest's base url of the API and of its auth (points them at another host) */
    public static final String PROPERTY_BASE_URL = "vk.server.url";

    /** Singleton instance */
    public static VirtualKeyApi sInstance;
    /** Retrofit wrapper instance */
    public final Retrofit mRetrofit;
    /** Service to access VirtualKeyRest interface */
    public final VirtualKeyRest mVirtualKeyRest;
    public final Moshi mMoshi;

    public VirtualKeyApi(Context context) {
        // Each model exchanged through VirtualKeyRest is listed here. A model class left out is
        // unknown to the JSON:API converter.
        final ResourceAdapterFactory resourceAdapterFactory = ResourceAdapterFactory.builder()
                .add(JobModel.class)
                .add(PopTokenModel.class)
                .add(PopTokenRequestModel.class)
                .add(MessageModel.class)
                .add(LogModel.class)
                .build();
        mMoshi = new Moshi.Builder().add(resourceAdapterFactory).build();

        mRetrofit = new Retrofit.Builder()
                .client(KvkAuth.getInstance(context).createHttpClient())
                .addConverterFactory(JsonApiConverterFactory.create(mMoshi))
                .baseUrl(getBaseUrl(context))
                .build();
        mVirtualKeyRest = mRetrofit.create(VirtualKeyRest.class);
    }

    /**
     * Get kamereon API base url from manifest meta
     * @param context application runtime context
     * @return base url
     */
    public static String getBaseUrl(@NonNull Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // A missing entry throws, so a misconfigured app fails when the API is first created
            // rather than on a later call.
            if (bundle != null && bundle.containsKey(META_BASE_URL)) {
                Log.i(TAG, "META BASE URL -> " + bundle.getString(META_BASE_URL));
                return System.getProperty(PROPERTY_BASE_URL, bundle.getString(META_BASE_URL));
            } else {
                Log.e(TAG, "Missing kamereon base address in the manifest !");
                Log.e(TAG, "Please add the following line in AndroidManifset.xml:");
                Log.e(TAG, "<meta-data android:name=\"" + META_BASE_URL +
                        "\" android:value=\"https://....kamereon.io\" />");
                throw new RuntimeException("Missing meta " + META_BASE_URL +
                        " in app manifest");
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found: " + e);
            throw new RuntimeException("Unexpected error");
        }

    }

    /**
     * Singleton entry point for VK API
     * @param context user application context
     * @return singleton instance of VK API
     */
    public static VirtualKeyApi getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (VirtualKeyApi.class) {
                if (sInstance == null) {
                    // Only the first caller's context is used, and later contexts are ignored. The
                    // application context is kept so the singleton holds no Activity.
                    sInstance = new VirtualKeyApi(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * VirtualKeyRest service to call endpoints
     * @return VirtualKeyRest interface service
     */
    public VirtualKeyRest getService() {
        return mVirtualKeyRest;
    }
}
