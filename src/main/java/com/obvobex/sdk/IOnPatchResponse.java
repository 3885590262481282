package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * Answer of MIBManager.sendPatchApiRequest: the response body, or the error as JSON.
 */
@Deprecated
public interface IOnPatchResponse {
    void onPatchSuccess(String response);

    void onPatchError(JSONObject error);
}
