package com.obvobex.sdk;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "App initialized": tells the MIB server that this app installation (its push name, push id and
 * inBlue installation id) serves the key user. The answer's sdkData.token is the user's token for
 * the inBlue platform.
 */
public abstract class ApiRequest extends BaseRequest {

    private final String appPushName;

    public ApiRequest(Context context, String appPushName, String keyUserId) {
        super(context, MIBEnv.getInstance().getEnvUrl() + "v1/users/" + Uri.encode(keyUserId) + "/app-initialized");
        this.appPushName = appPushName;
    }

    /** Sends the request, again after a failed connection up to retries times. */
    public void launch(int timeoutMs, int retries) {
        JSONObject body = new JSONObject();
        try {
            MIBManager mib = MIBManager.getInstance();
            body.put("appPushName", appPushName);
            body.put("pushId", mib.getPushId());
            body.put("appInstallationId", mib.getIbAppInstallationId());
        } catch (JSONException e) {
            onErrorResponse(new MIBException(MIBError.Name.JSON_PARSE_ERROR, e));
            return;
        }
        send("POST", body, timeoutMs, retries);
    }
}
