package com.calnelio.tee.agentlibrary.proxy;

/**
 * Receives the progress and the end of a TEE agent session (TSM provisioning or bootstrap).
 */
public interface Notification {

    /** The session ended; 0 is success, any other value is the error code. */
    void notifyEnd(int code);

    void notifyProgress(ProgressState progress);
}
