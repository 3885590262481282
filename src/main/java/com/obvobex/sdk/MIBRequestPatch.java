package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * A PATCH request to any URL of the MIB server (with an empty JSON body).
 */
public abstract class MIBRequestPatch extends BaseRequest {

    public MIBRequestPatch(Context context, String url) {
        super(context, url);
    }

    public void launch() {
        send("PATCH", new JSONObject(), 30000, 0);
    }
}
