package fr.pelderio.sop.vk.internal.kamereon.auth;

/**
 * OAuth2 access token answer. Field names are the JSON names, read by Moshi.
 */
public class TokenModel {
    public String token_type;
    public String access_token;
    /** Lifetime in seconds */
    public long expires_in;
}
