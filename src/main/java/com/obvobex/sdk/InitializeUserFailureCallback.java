/*
 * Forwards a failed user initialization to the owning UserInitRetryTask, which asks MIBTa for
 * another passive retry.
 */
package com.obvobex.sdk;

public class InitializeUserFailureCallback extends Callback<MIBException> {

    private final UserInitRetryTask task;

    public InitializeUserFailureCallback(UserInitRetryTask initRetryTask) {
        this.task = initRetryTask;
    }

    @Override
    public void onResult(MIBException e) {
        UserInitRetryTask.handleInitFailure(this.task, e);
    }

}
