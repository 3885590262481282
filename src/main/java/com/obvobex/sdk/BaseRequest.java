package com.obvobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to the MIB server, carrying the app's token (X-Api-Token). The answer reaches
 * onResponse, or onErrorResponse with a MIBExceptionApi (the HTTP status, 0 when the server was
 * not reached after the retries), on the main thread.
 */
public abstract class BaseRequest {
    public static final String TAG = "MIBRequest";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final Context context;
    public final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected BaseRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public abstract void onResponse(JSONObject data);

    public abstract void onErrorResponse(MIBException error);

    protected void send(String method, JSONObject body, int timeoutMs, int retries) {
        MIBLog.debug(TAG, method + " " + url);
        Request.Builder request = new Request.Builder().url(url)
                .method(method, body == null ? null : RequestBody.create(JSON, body.toString()));
        String token = MIBEnv.getInstance().getToken();
        if (token != null) {
            request.header("X-Api-Token", token);
        }
        enqueue(CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build(), request.build(), retries);
    }

    private void enqueue(final OkHttpClient client, final Request request, final int retries) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retries > 0) {
                    enqueue(client, request, retries - 1);
                } else {
                    deliver(null, new MIBExceptionApi(0, e.toString()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    deliver(null, new MIBExceptionApi(response.code(), e.toString()));
                    return;
                }
                if (!response.isSuccessful()) {
                    deliver(null, new MIBExceptionApi(response.code(), text));
                    return;
                }
                try {
                    deliver(text.isEmpty() ? new JSONObject() : new JSONObject(text), null);
                } catch (JSONException e) {
                    deliver(null, new MIBException(MIBError.Name.JSON_PARSE_ERROR, e));
                }
            }
        });
    }

    private void deliver(final JSONObject data, final MIBException error) {
        mainHandler.post(() -> {
            if (error == null) {
                onResponse(data);
            } else {
                MIBLog.warn(TAG, url + ": " + error.getMessage());
                onErrorResponse(error);
            }
        });
    }
}
