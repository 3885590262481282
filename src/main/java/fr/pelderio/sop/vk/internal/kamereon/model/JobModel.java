package fr.pelderio.sop.vk.internal.kamereon.model;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * Queue job created by the backend for a token or an ECU message. While the job runs, polling
 * its status returns this resource; once done, polling returns the created resource instead.
 */
@JsonApi(type = "Job")
public class JobModel extends Resource {
    public static final String STATUS_FAILED = "failed";

    public String status;
    /** Error code and message when status is failed */
    public String code;
    public String message;
}
