/*
 * Fetches one JSON document of in-app messages over HTTP and hands its raw text to a result
 * callback supplied by the caller. getInAppMessage gets the shared Retrofit client from
 * getRetrofitClient, builds the single APICalls request and enqueues it. A successful response
 * with a body is read whole as a String and passed to success. Every other outcome (an HTTP error,
 * a missing body, a failed read or a network failure) ends in error(null).
 */
package com.selvivan.glide.network;

import androidx.annotation.NonNull;

import com.selvivan.glide.utils.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class InAppMessagesService {
    /**
     * Shared client that stays null until the first getRetrofitClient call; it is public and not
     * final, so other code can replace or reset it.
     */
    public static Retrofit apiClient;
    public static final String BASE_URL = "https://assets.example/mobile/inappmessaging/b2b/";

    public interface APICalls {
        /**
         * The relative path has no leading slash, so Retrofit appends it to the path of the base
         * URL, giving BASE_URL followed by latest.json.
         */
        @GET("latest.json")
        Call<ResponseBody> getInAppMessage();
    }

    public static void getInAppMessage(@NonNull final ApiService.ApiResult<String> inAppMessageResult) {
        Call<ResponseBody> call = getRetrofitClient().create(APICalls.class).getInAppMessage();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.d("InAppMessage", "InAppMessage failure !");
                    inAppMessageResult.error(null);
                } else {
                    Log.d("InAppMessage", "InAppMessage received");
                    try {
                        inAppMessageResult.success(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("InAppMessage", "InAppMessage failure !");
                        inAppMessageResult.error(null);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable) {
                Log.d("InAppMessage", "InAppMessage failure !");
                inAppMessageResult.error(null);
            }
        });
    }

    /**
     * Built lazily on first use and not synchronized, so two threads starting at once may each
     * build a client. The setting glide.inapp.url, when set, replaces BASE_URL.
     */
    public static Retrofit getRetrofitClient() {
        if (apiClient == null) {
            apiClient = new Retrofit.Builder()
                    .baseUrl(System.getProperty("glide.inapp.url", BASE_URL))
                    .build();
        }
        return apiClient;
    }
}
