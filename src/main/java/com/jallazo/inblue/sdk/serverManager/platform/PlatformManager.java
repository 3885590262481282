package com.jallazo.inblue.sdk.serverManager.platform;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jallazo.inblue.sdk.lib.p2.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The client of the inBlue platform, for this app installation: registration, TA deployment and
 * its queue of TA operations, consents, TRX synchronisation and diagnostic logs. Every request
 * carries X-Inblue-Date and, once the TA holds its access key, an INBLUE-HMAC-SHA256 Authorization
 * computed by the TA (RequestSigner). The base URL is the system property inblue.platform.url,
 * else the environment's.
 */
public class PlatformManager {
    public static final String TAG = "InBlue.Platform";
    public static final String URL_PROPERTY = "inblue.platform.url";
    /** InstallationManager and LogcatReader tell the platform's refusals by this prefix. */
    public static final String ERROR_PREFIX = "Error with platform request: ";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static volatile boolean serverAvailable = true;

    private final InBlueLibEnvironment environment;
    private final TeeManager teeManager;
    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public PlatformManager(Context context, InBlueLibEnvironment environment, TeeManager teeManager,
                           String appInstallationId) {
        this.environment = environment;
        this.teeManager = teeManager;
        String root = System.getProperty(URL_PROPERTY,
                "https://" + environment.name().toLowerCase(Locale.ROOT) + ".platform.inblue.example/");
        this.baseUrl = (root.endsWith("/") ? root : root + "/") + "v1/installations/" + appInstallationId + "/";
    }

    /** Whether the SDK works with a platform (TA personalisation, synchronisation): always, here. */
    public static boolean isPlatformEnabled() {
        return true;
    }

    /** False after a request could not reach the platform, true again after one did. */
    public static boolean isServerAvailable() {
        return serverAvailable;
    }

    public String getPlatformInfos() {
        return environment.name() + " " + baseUrl;
    }

    public Observable<ConsentFromSmartphone> provideGtoData(PlatformRegistrationData data) {
        return post("registration", gson.toJsonTree(data).getAsJsonObject(), ConsentFromSmartphone.class);
    }

    public Observable<TaOperationFromPlatform> acknowledgeTaDeployment(PlatformToken token, int installStatus,
            Date created, Date lastSync, Date lastUpdate, Date deployment, boolean pending, boolean finalized) {
        JsonObject body = installation(installStatus, created, lastSync, lastUpdate, deployment);
        body.addProperty("token", token.getToken());
        body.addProperty("pending", pending);
        body.addProperty("finalized", finalized);
        return post("deployment", body, TaOperationFromPlatform.class);
    }

    public Observable<TaOperationFromPlatform> acknowledgeTaUpdate(int installStatus, Date created, Date lastSync,
                                                                   Date lastUpdate, Date deployment) {
        return post("update", installation(installStatus, created, lastSync, lastUpdate, deployment),
                TaOperationFromPlatform.class);
    }

    public Observable<ConsentFromPlatform> acknowledgeAskNewConsent() {
        return post("consent", new JsonObject(), ConsentFromPlatform.class);
    }

    /** The next operation of the queue; an error when the queue is empty. */
    public Observable<TaOperationFromPlatform> requestTaOperation() {
        return post("operations/next", new JsonObject(), TaOperationFromPlatform.class);
    }

    /** Emits whether another operation is waiting. */
    public Observable<Boolean> sendTaOperationResult(String id, String etag, Integer teeResult) {
        JsonObject body = new JsonObject();
        body.addProperty("etag", etag);
        body.addProperty("teeResult", teeResult);
        return post("operations/" + id + "/result", body, JsonObject.class)
                .map(answer -> answer.get("hasNext").getAsBoolean());
    }

    /** Emits the synchronisation data (hex) for the TRX. */
    public Observable<String> sendSyncRequest(PlatformSyncRequestData data) {
        return post("sync", gson.toJsonTree(data).getAsJsonObject(), JsonObject.class)
                .map(answer -> answer.get("syncData").getAsString());
    }

    public Observable<JsonObject> sendDiagnosticLog(JsonObject log) {
        return post("diagnostics", log, JsonObject.class);
    }

    private JsonObject installation(int installStatus, Date created, Date lastSync, Date lastUpdate, Date deployment) {
        JsonObject body = new JsonObject();
        body.addProperty("installStatus", installStatus);
        body.addProperty("created", created == null ? null : created.getTime());
        body.addProperty("lastSync", lastSync == null ? null : lastSync.getTime());
        body.addProperty("lastUpdate", lastUpdate == null ? null : lastUpdate.getTime());
        body.addProperty("deployment", deployment == null ? null : deployment.getTime());
        return body;
    }

    private <T> Observable<T> post(final String path, final JsonObject body, final Class<T> answerType) {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Request request = new Request.Builder().url(baseUrl + path)
                        .header("X-Inblue-Date", format.format(new Date()))
                        .post(RequestBody.create(JSON, body.toString())).build();
                request = sign(request);
                final Response response;
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    serverAvailable = false;
                    LogManager.e(TAG, path + ": " + e.getMessage());
                    throw e;
                }
                serverAvailable = true;
                try (response) {
                    String answer = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException(ERROR_PREFIX + response.code() + " " + answer);
                    }
                    return gson.fromJson(answer, answerType);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /** Until the TA holds its access key the request goes unsigned, as the registration does. */
    private Request sign(Request request) throws IOException {
        try {
            teeManager.getAccessId();
        } catch (RuntimeException e) {
            LogManager.i(TAG, "request not signed: " + e.getMessage());
            return request;
        }
        return request.newBuilder()
                .header("Authorization", new RequestSigner(teeManager).signRequest(request)).build();
    }
}
