package fr.pelderio.sop.vk.internal.kamereon.model;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * ECU message: the server-made provisioning payload that the phone hands to the car for one pop
 * token (tokenId). The request carries vkEcuId and tokenId; the answer adds the payload.
 */
@JsonApi(type = "Message")
public class MessageModel extends Resource {
    public String vkEcuId;
    public String tokenId;
    /** Base64 payload for the car */
    public String payload;
}
