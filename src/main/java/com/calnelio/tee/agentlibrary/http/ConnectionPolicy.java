/*
 * Holds which security relaxations a connection may use; flags are kept and reported only while
 * DebugConfig.debugEnabled is true.
 */
package com.calnelio.tee.agentlibrary.http;

import com.calnelio.tee.agentlibrary.DebugConfig;

import java.util.Arrays;

public final class ConnectionPolicy {

    public static enum SecurityFlag {
        UNSECURE_CONNECTIONS, INVALID_CERTIFICATE
    };

    public final transient SecurityFlag[] policies;

    public ConnectionPolicy(SecurityFlag... policies) {
        if (DebugConfig.debugEnabled) {
            this.policies = policies;
        } else {
            this.policies = new SecurityFlag[0];
        }
    }

    public boolean allows(SecurityFlag flag) {
        // Rechecks debug mode at each call, so flags stored earlier stop counting once debugging
        // is off.
        return DebugConfig.debugEnabled ? Arrays.asList(policies).contains(flag) : false;
    }
    

}
