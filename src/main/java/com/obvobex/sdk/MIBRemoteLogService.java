package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The remote log: once started, warnings and errors are queued with the log context and sent to
 * the MIB server (POST v1/logs) every MIBManager.Configuration.getDelayRemoteLogForeground() ms.
 */
public final class MIBRemoteLogService {
    public static final String TAG = "MIBRemoteLogService";

    public static boolean remoteLogEnabled;
    public static int iconId;
    public static String spCode;
    public static String appVersion;
    public static String deviceType;

    private static Context context;
    private static JSONArray pending = new JSONArray();

    private MIBRemoteLogService() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void start(Context appContext, int icon, String sp, String version, String device) {
        init(appContext);
        iconId = icon;
        spCode = sp;
        appVersion = version;
        deviceType = device;
        if (!remoteLogEnabled) {
            remoteLogEnabled = true;
            schedule();
        }
    }

    public static synchronized void addLog(Context appContext, MIBLog.Level level, String tag, String message, Object extra) {
        if (!remoteLogEnabled) {
            return;
        }
        try {
            pending.put(new JSONObject().put("date", new Date().getTime()).put("level", level.name())
                    .put("tag", tag).put("message", message));
        } catch (JSONException ignored) {
            // plain values
        }
    }

    private static void schedule() {
        new DelayedAction(MIBRemoteLogService::send, MIBManager.Configuration.getDelayRemoteLogForeground());
    }

    private static synchronized void send() {
        if (pending.length() == 0 || MIBEnv.getInstance().getEnvUrl() == null) {
            schedule();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("spCode", spCode).put("appVersion", appVersion).put("deviceType", deviceType)
                    .put("context", MIBManager.getInstance().getLogContext()).put("logs", pending);
        } catch (JSONException ignored) {
            // plain values
        }
        pending = new JSONArray();
        new MIBRequestPost(context, MIBEnv.getInstance().getEnvUrl() + "v1/logs") {
            @Override
            public void onResponse(JSONObject data) {
                schedule();
            }

            @Override
            public void onErrorResponse(MIBException error) {
                MIBLog.error(TAG, "Logs not sent: " + error.getMessage(), false);
                schedule();
            }
        }.launch(body);
    }
}
