/*
 * Marks a session for stopping when run: while holding the lock of the object returned for the
 * service's stop-session flag, it sets that flag to true, then, outside that lock, clears the
 * scheduler's scheduled marker.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;

public class StopSessionRunnable implements Runnable {
    
    public final SppaTsmService.SessionStopScheduler session;

    public StopSessionRunnable(SppaTsmService.SessionStopScheduler session) {
        this.session = session;
    }

    @Override
    public void run() {
        synchronized (SppaTsmService.getStopSessionFlag(session.service)) {
            if (DebugConfig.debugEnabled) {
                Log.d("SppaTsmService", "Stop session triggered");
            }

            SppaTsmService.setStopSessionFlag(session.service, true);
        }
        SppaTsmService.SessionStopScheduler.setScheduled(session, false);
    }
}
