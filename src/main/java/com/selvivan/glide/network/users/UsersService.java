/*
 * Declares Retrofit POST endpoints for user accounts: sign-in and token refresh both return a
 * Member, and password reset returns no body. Each path starts with the same two caller-supplied
 * segments, the first argument filling apiPath and the second filling apiVersion. Every request is
 * sent with a JSON content type.
 */
package com.selvivan.glide.network.users;

import androidx.annotation.NonNull;

import com.selvivan.glide.models.account.Member;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UsersService {

    static final String TAG_API_PATH = "apiPath";
    String TAG_API_VERSION = "apiVersion";
    String TAG_API_LOGIN = "login";
    String TAG_API_PASSWORD = "password";

    /**
     * The whole map is sent as the JSON request body through whatever converter the Retrofit
     * instance uses.
     */
    @Headers("Content-Type: application/json")
    @POST("/{" + TAG_API_PATH + "}/{" + TAG_API_VERSION + "}/users/authenticate")
    Call<Member> authenticate(@Path(TAG_API_PATH) final String api_version, @Path(TAG_API_VERSION) final String heliosApiVersion, @Body @NonNull final Map<String, String> query);

    @Headers("Content-Type: application/json")
    @POST("/{" + TAG_API_PATH + "}/{" + TAG_API_VERSION + "}/users/auth/refresh")
    Call<Member> refreshAuthentication(@Path(TAG_API_PATH) final String api_version, @Path(TAG_API_VERSION) final String heliosApiVersion);

    /**
     * The login is sent as a query parameter rather than in the body, and Void means any response
     * body is discarded.
     */
    @Headers("Content-Type: application/json")
    @POST("/{" + TAG_API_PATH + "}/{" + TAG_API_VERSION + "}/users/password/reset")
    Call<Void> resetPassword(@Path(TAG_API_PATH) final String api_version, @Path(TAG_API_VERSION) final String heliosApiVersion, @Query(TAG_API_LOGIN) @NonNull final String login);

}
