package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * A PATCH request with a JSON body to any URL of the MIB server.
 */
public abstract class MIBRequestPatch extends BaseRequest {

    public MIBRequestPatch(Context context, String url) {
        super(context, url);
    }

    public void launch(JSONObject body) {
        send("PATCH", body, 30000, 0);
    }
}
