package fr.pelderio.sop.vk.internal.kamereon.model;

import java.util.Map;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * One SDK log entry uploaded to the backend.
 */
@JsonApi(type = "Log")
public class LogModel extends Resource {
    public String carId;
    public String type;
    /** Epoch milliseconds */
    public long date;
    public Map<String, Object> parameters;
}
