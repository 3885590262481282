package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * A request to the MIB server that failed: its HTTP status (0 when the server was not reached)
 * and the answer's text.
 */
public class MIBExceptionApi extends MIBException {

    private final int httpCode;

    public MIBExceptionApi(int httpCode, String message) {
        super(MIBError.Name.API_ERROR, message);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("httpCode", httpCode);
        } catch (Exception ignored) {
            // an int always fits
        }
        return json;
    }
}
