package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.lib.p2.InBlueLibEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service provider's settings for one environment, which the MIB server gives for the app's
 * token: the inBlue service provider code and platform, and the app's push name. The server's URL
 * is the environment's, or the system property mib.server.url.
 */
public class MIBEnv {
    public static final String TAG = "MIBEnv";
    public static final String URL_PROPERTY = "mib.server.url";

    public enum MIBEnvironment {
        dev("https://dev.api.obvobex.example/"),
        preprod("https://preprod.api.obvobex.example/"),
        prod("https://api.obvobex.example/");

        public final String url;

        MIBEnvironment(String url) {
            this.url = url;
        }
    }

    private static MIBEnv instance;

    private String token;
    private String envUrl;
    private String spCode;
    private String platformId;
    private String appPushName;
    private boolean initialized;

    public static synchronized MIBEnv getInstance() {
        if (instance == null) {
            instance = new MIBEnv();
        }
        return instance;
    }

    /** Asks the server for the environment's settings; onSuccess runs once they are known. */
    public void init(Context context, String mibToken, MIBEnvironment environment, final ThrowingAction onSuccess,
                     final Callback<MIBException> onError) {
        MIBLog.trace(TAG);
        clearSecurePrefs();
        token = mibToken;
        String root = System.getProperty(URL_PROPERTY, environment.url);
        envUrl = root.endsWith("/") ? root : root + "/";

        new MIBRequestGet(context, envUrl + "v1/environment") {
            @Override
            public void onResponse(JSONObject data) {
                try {
                    spCode = data.getString("spCode");
                    platformId = data.getString("platformId");
                    appPushName = data.getString("appPushName");
                    initialized = true;
                    MIBLog.info(TAG, "Environment " + environment + ": spCode=" + spCode + ", platform=" + platformId);
                    onSuccess.execute();
                } catch (JSONException e) {
                    onError.call(new MIBException(MIBError.Name.JSON_PARSE_ERROR, e));
                } catch (MIBException e) {
                    onError.call(e);
                }
            }

            @Override
            public void onErrorResponse(MIBException error) {
                MIBLog.exception(TAG, "Environment init failed", error);
                onError.call(error);
            }
        }.launch();
    }

    /** Forgets the settings: the next init asks the server again. */
    public void clearSecurePrefs() {
        initialized = false;
        spCode = null;
        platformId = null;
        appPushName = null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getToken() {
        return token;
    }

    public String getSpCode() {
        return spCode;
    }

    public String getPlatformId() {
        return platformId;
    }

    /** The server's URL, ending with "/". */
    public String getEnvUrl() {
        return envUrl;
    }

    public String getAppPushName() {
        return appPushName;
    }

    /** The inBlue platform of this environment (platformId names it). */
    public InBlueLibEnvironment getLibEnvironment() {
        return platformId == null ? null : InBlueLibEnvironment.valueOf(platformId);
    }
}
