package fr.pelderio.sop.vk.internal.kamereon.model;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * Request of a pop token for one right on one car ECU. spInfoToken is the SDK's public key, which
 * the token binds.
 */
@JsonApi(type = "PopTokenRequest")
public class PopTokenRequestModel extends Resource {
    public String vkEcuId;
    public String rightId;
    public String spInfoToken;
}
