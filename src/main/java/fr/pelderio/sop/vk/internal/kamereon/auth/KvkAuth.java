package fr.pelderio.sop.vk.internal.kamereon.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.squareup.moshi.Moshi;

import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Connect to public client_credentials auth for kamereon.
 * Use your client id and client secret given by Kamereon.
 * A token is requested only when needed (getToken)
 * A new token is requested when the time to live is exceeded
 */
public class KvkAuth {

    /** Log cat name */
    public static final String TAG = "KvkAuth";
    /** Meta data name to configure kamereon base url */
    public static final String META_BASE_URL =
            "fr.pelderio.sop.vks.meta.KAUTH_BASE_URL";

    /** Enable / Disable some debug logs */
    public static final boolean DEBUG = false;

    /** Singleton instance*/
    public static KvkAuth sInstance;

    /** auth interface */
    public final KauthRest mKauthRest;

    /** Kamereon client id */
    public String mClientId;
    /** Kamereon client secret */
    public String mClientSecret;

    /** cached token */
    public TokenModel mToken;
    /**
     * Token expiration timestamp
     * Token is automatically renewed whenever it expires
     */
    public long mTokenExpiration;

    public KvkAuth(KauthRest kauthRest) {
        mKauthRest = kauthRest;
    }

    /**
     * Singleton entry point for accessing VK client
     * Caller must define client credential before
     * @param context user runtime context
     * @return singleton of VK client
     */
    public static KvkAuth getInstance(Context context) {
        // The lock is taken on every call. Only the first caller's context builds the instance.
        synchronized (KvkAuth.class) {
            if (sInstance == null) {
                sInstance = new KvkAuth(getRestInterface(context.getApplicationContext()));
            }
            return sInstance;
        }
    }

    /**
     * Set Kamereon's client id / secret
     * Previously cached token is discarded
     * @param clientCredential pair of <clientId, clientSecret>
     */
    public void setCredential(Pair<String, String> clientCredential) {
        // This delegates to the synchronized overload, so the credentials and the token reset
        // change under the same lock as getToken.
        setCredential(clientCredential.first, clientCredential.second);
    }

    /**
     * Set Kamereon's client id / secret
     * Previously cached token is discarded
     * @param clientId kamereon clientId
     * @param clientSecret kamereon client secret
     */
    public synchronized void setCredential(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        // Clearing the token makes the next getToken fetch a new one with these credentials. The
        // old mTokenExpiration is not consulted because the null check comes first.
        mToken = null;
        if (DEBUG)
            Log.d(TAG, "set -> " + mClientId);
    }

    /**
     * Create an http client for using with retrofit interface handling Bearer token.
     * @return usable http client
     */
    public OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // Every request sent through this client blocks on getToken first. An IOException
                // from it fails the request. addHeader appends, so a request that already has
                // Authorization ends up with two.
                TokenModel token = getToken();
                Request request = chain.request().newBuilder()
                        .addHeader("Authorization", token.token_type + " " + token.access_token)
                        .build();
                return chain.proceed(request);
            }
        });
        return builder.build();
    }

    /**
     * Get a new access token if expired, otherwise return cached one.
     * Automatically renew it when expired,
     * @return valid authentication token
     * @throws IOException if device is offline or Kamereon backend is unreachable
     */
    public synchronized TokenModel getToken() throws IOException {
        // A new token is fetched when there is none or when it is within 10 s of expiry. For
        // example, with expiration at 1_000_000 ms, any call from 990_000 ms on renews it.
        if (mToken == null || mTokenExpiration - 10_000 < System.currentTimeMillis()) {
            // The time is taken before the request, so the computed expiry never runs past the
            // server's lifetime, however long the call takes.
            long startTime = System.currentTimeMillis();
            // The credentials are sent as set; before setCredential they are null.
            Call<TokenModel> accessTokenCall = mKauthRest.getAccessToken(
                    mClientId,
                    mClientSecret, "client_credentials");

            // This is a synchronous network call made while holding the lock. Concurrent callers
            // wait, so only one refresh runs at a time. Android forbids this on the main thread.
            Response<TokenModel> response = accessTokenCall.execute();
            // On failure the previous token and expiration stay cached unchanged.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Fail to get new token");
            }

            mToken = response.body();
            // expires_in is in seconds, and 1000L keeps the product in long. For example,
            // expires_in 3600 fetched at 5_000 ms gives 3_605_000 ms.
            mTokenExpiration = startTime + 1000L * mToken.expires_in;

            if (DEBUG)
                Log.d(TAG, "end request, expiration = " + mTokenExpiration);

            Log.i(TAG, "New access token successfully received");
        }
        return mToken;
    }

    /**
     * Create retrofit interface to connect to kauth
     * @param context user runtime context
     * @return retrofit implementation of interface
     */
    public static KauthRest getRestInterface(Context context) {
        Moshi moshi = new Moshi.Builder().build();
        return new Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .baseUrl(getKauthBaseUrl(context) + "/")
                .build().create(KauthRest.class);
    }

    /**
     * Get kamereon api base url to request token
     * @param context user runtime context
     * @return base url
     */
    public static String getKauthBaseUrl(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null && bundle.containsKey(META_BASE_URL)) {
                String url = bundle.getString(META_BASE_URL);
                if (DEBUG)
                    Log.d(TAG, "META BASE URL -> " + url);
                return System.getProperty(VirtualKeyApi.PROPERTY_BASE_URL, url);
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
}
