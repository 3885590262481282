/*
 * Wraps one retry of user initialization as a Runnable: run asks MIBManager to initialize again
 * with null data and wires success and failure callbacks back to this task. A failure reported
 * through the callback asks the owning MIBTa for another passive retry, which counts against its
 * retry limit.
 */
package com.obvobex.sdk;

/**
* UserInitRetryTask encapsulates initializeUser call, useful to try again 
* an initialization.
*/
public class UserInitRetryTask implements Runnable {

    final MIBTa ta;

    public UserInitRetryTask(MIBTa mibTa) {
        this.ta = mibTa;
    }

    public static void handleInitFailure(UserInitRetryTask task,  MIBException e) {
        task.onInitializeUserFailed(e);
    }


    @Override
    public void run() {
        try {
            // An exception thrown directly by retryInitializeUser is only logged, and no further
            // retry is started from here.
            MIBManager.getInstance().retryInitializeUser(null, new InitializeUserSuccessCallback(this),
                    new InitializeUserFailureCallback(this));
        } catch (MIBException ex) {
            MIBLog.debugError(MIBTa.getTag(), "Retry initialize user failed", ex);
        }
    }

    private void onInitializeUserFailed(MIBException e) {
        MIBLog.error(MIBTa.getTag(), "initializeUser: failed");
        MIBTa.retryInstallationOf(this.ta, true);
    }

}
