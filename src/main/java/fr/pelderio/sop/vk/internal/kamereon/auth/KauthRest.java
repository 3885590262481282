package fr.pelderio.sop.vk.internal.kamereon.auth;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * OAuth2 token endpoint of Kamereon auth (client credentials grant).
 * The path is relative, so it sits under the auth base URL.
 */
public interface KauthRest {

    @FormUrlEncoded
    @POST("oauth2/token")
    Call<TokenModel> getAccessToken(@Field("client_id") String clientId,
                                    @Field("client_secret") String clientSecret,
                                    @Field("grant_type") String grantType);
}
