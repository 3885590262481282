/*
 * Runnable that marks a session as due to stop and then clears the scheduler's scheduled state.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;

public class SessionStopTask implements Runnable{
	
	public final SppaTsmService.StopScheduler scheduler;

	public SessionStopTask(SppaTsmService.StopScheduler stopScheduler) {
		this.scheduler = stopScheduler;
	}

	@Override
	public void run() {
		// The flag object itself serves as the lock, so this update is serialized with other code
		// synchronizing on it; the scheduled state is reset outside the lock.
		synchronized(SppaTsmService.getStopSessionFlag(scheduler.service)) {
			if(DebugConfig.debugEnabled)
				Log.d("SppaTsmService", "Stop session triggered");
			SppaTsmService.setStopSessionFlag(scheduler.service,true);
		}
		SppaTsmService.StopScheduler.setScheduled(scheduler,false);
	}
}
