package com.obvobex.sdk;

import android.content.Context;

/**
 * A GET request to any URL of the MIB server.
 */
public abstract class MIBRequestGet extends BaseRequest {

    public MIBRequestGet(Context context, String url) {
        super(context, url);
    }

    public void launch() {
        send("GET", null, 30000, 0);
    }
}
