package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * Answer of MIBManager.sendPostAPIRequest: the response body, or the error as JSON.
 */
@Deprecated
public interface IOnPostResponse {
    void onPostSuccess(String response);

    void onPostError(JSONObject error);
}
