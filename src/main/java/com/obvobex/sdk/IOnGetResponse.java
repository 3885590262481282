package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * Answer of MIBManager.sendGetAPIRequest: the response body, or the error as JSON.
 */
@Deprecated
public interface IOnGetResponse {
    void onGetSuccess(String response);

    void onGetError(JSONObject error);
}
