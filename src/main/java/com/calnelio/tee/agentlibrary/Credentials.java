package com.calnelio.tee.agentlibrary;

/**
 * What a TSM request sends as the caller's identity (the X-Admin-From header);
 * {@link CallerIdentity} is the implementation.
 */
public interface Credentials {

    byte[] getBytes();
}
