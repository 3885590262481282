package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * A POST request with a JSON body to any URL of the MIB server.
 */
public abstract class MIBRequestPost extends BaseRequest {

    public MIBRequestPost(Context context, String url) {
        super(context, url);
    }

    public void launch(JSONObject body) {
        send("POST", body, 30000, 0);
    }
}
