/*
 * Handles a successful retried user initialization: it clears MIBTa's installing flag, because
 * forceInstallTa ignores calls while that flag is set, then forces TA installation with the
 * response; a thrown MIBException rejoins the failure and retry path.
 */
package com.obvobex.sdk;

import org.json.JSONObject;

public class InitializeUserSuccessCallback extends Callback<JSONObject> {

    private final UserInitRetryTask task;

    public InitializeUserSuccessCallback(UserInitRetryTask initRetryTask) {
        this.task = initRetryTask;
    }

    @Override
    public void onResult(JSONObject json) {
        MIBLog.info(MIBTa.getTag(), "InitializeUser: success");
        try {
            MIBTa.setTaInstalling(this.task.ta, false);
            this.task.ta.forceInstallTa(json);

        } catch (MIBException e) {
           UserInitRetryTask.handleInitFailure(this.task, e);
        }
    }
}
