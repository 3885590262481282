/*
 * Runnable that raises the stop-session flag of the timer's BsaService while holding the lock
 * object returned for that flag, then marks the SessionTimer as no longer scheduled.
 */
package com.welrotec.teecompatibility.bsa;

import android.util.Log;

import com.welrotec.teecompatibility.bsa.BsaService.SessionTimer;
import com.calnelio.tee.agentlibrary.DebugConfig;

public class StopSessionTask implements Runnable {

    public final SessionTimer service;

    public StopSessionTask(final SessionTimer service) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized (BsaService.getStopSessionFlag(service.bsaService)) {
            if (DebugConfig.debugEnabled) {
                Log.d("BsaService", "Stop session triggered");
            }
            BsaService.setStopSessionFlag(this.service.bsaService, true);
        }
        // Runs outside the synchronized block, after the stop flag is already set.
        SessionTimer.setScheduled(this.service, false);
    }
}
