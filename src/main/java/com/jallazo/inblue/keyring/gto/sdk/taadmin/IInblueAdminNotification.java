package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import com.calnelio.tee.agentlibrary.proxy.ProgressState;

/**
 * Progress and outcome (0 = success) of a TA installation, update or removal.
 */
public interface IInblueAdminNotification {
    void notifyProgress(ProgressState progressState);

    void notifyEnd(int returnCode);
}
