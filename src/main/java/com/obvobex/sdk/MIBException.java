package com.obvobex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK failure, named by a MIBError.Name.
 */
public class MIBException extends Exception {

    private final MIBError.Name name;

    public MIBException(MIBError.Name name) {
        super(name.name());
        this.name = name;
    }

    public MIBException(MIBError.Name name, String message) {
        super(message);
        this.name = name;
    }

    public MIBException(MIBError.Name name, Throwable cause) {
        super(cause == null ? name.name() : cause.getMessage(), cause);
        this.name = name;
    }

    public MIBError.Name getName() {
        return name;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name.name());
            json.put("message", getMessage());
        } catch (JSONException ignored) {
            // both values are plain strings
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
