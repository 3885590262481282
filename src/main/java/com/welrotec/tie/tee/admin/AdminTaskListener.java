/*
 * Receives admin task callbacks for a runner. The progress and end callbacks do nothing, and the
 * finish callback only normalizes its result.
 */
package com.welrotec.tie.tee.admin;

import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

public class AdminTaskListener implements ITeeAdminNotification {
    public final TeeAdminRunner owner;

    public AdminTaskListener(TeeAdminRunner aOwner) {
        owner = aOwner;
    }

    public void handleProgress(ProgressState progressState) {

    }


    @Override
    public void onTaskFinished(TaskResult result) {
        // Any result other than RUN_SUCCESS, NOT_RUN included, becomes RUN_FAILED, but only in
        // this local parameter.
        if (result != TaskResult.RUN_SUCCESS) {
            result = TaskResult.RUN_FAILED;
        }
    }

    @Override
    public void notifyProgress(ProgressState progressState) {
        
    }

    @Override
    public void notifyEnd(int i) {

    }
}
