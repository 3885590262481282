/*
 * Holds a push system name and its token in two public fields set by the constructor, with plain
 * getters.
 */
package com.jallazo.inblue.sdk.lib.p2;

public class NotificationInfos {
    public String system;
    public String token;

    public NotificationInfos(String system, String token) {
        this.system = system;
        this.token = token;
    }

    public String getSystem() {
        return system;
    }

    public String getToken() {
        return token;
    }
}
