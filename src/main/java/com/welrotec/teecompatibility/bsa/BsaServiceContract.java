package com.welrotec.teecompatibility.bsa;

import com.calnelio.tee.agentlibrary.proxy.Notification;

/**
 * The bootstrap service agent of the SoftTEE: bootstraps the TEE's keys with the bootstrap (KPS)
 * server.
 */
public interface BsaServiceContract {

    int preInstallation();

    /** 0 not done, 1 key rotation needed, 2 done, 3 key rotation jump needed. */
    int bootstrapStatus();

    /** Runs a bootstrap session against nextUri; false when it failed (notified with its code). */
    boolean performBootstrap(Notification notification, String nextUri, int timeout);

    boolean isBootstrapDone();
}
