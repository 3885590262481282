/*
 * Holds the PopToken JSON:API resource that VirtualKeyRest.getToken returns and VirtualKeyApi
 * registers with Moshi: the token with its validity window, tik values and period, allowed
 * commands, rights and vkEcuId.
 */
package fr.pelderio.sop.vk.internal.kamereon.model;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * Pop token resource returned by the backend
 */
@JsonApi(type = "PopToken")
public class PopTokenModel extends Resource {
    public String token;
    public long tokenStartTime;
    public long tokenExpiration;
    public long tikStartTime;
    public String carPukJwk;
    public String [] commands;
    public long startDate;
    public long endDate;
    public String tik0;
    public String rights;
    public long tikPeriod;
    public String[] tiks;
    public String vkEcuId;
}
