/*
 * Schedules a Runnable to run once on the main thread's Handler, delay milliseconds after the
 * constructor. cancel drops the pending run, reschedule posts it again, and restart drops any
 * pending run before posting again.
 */
package com.obvobex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class DelayedAction {

    public static String TAG = "MIBDelayedAction";

    public Hashtable<Integer, DelayedAction> actions;

    public Handler handler;

    public Runnable runnable;

    public long delay;

    public DelayedAction(Runnable runnable, long delay) {
        MIBLog.d(TAG);
        // actions is null in every new object, so each instance gets its own table, keyed by its
        // handler's hashCode.
        if (this.actions == null) {
            this.actions = new Hashtable<>();
        }
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = runnable;
        this.delay = delay;
        this.handler.postDelayed(this.runnable, this.delay);
        this.actions.put(Integer.valueOf(this.handler.hashCode()), this);
    }

    public void cancel() {
        MIBLog.d(TAG);
        if (this.handler == null || this.runnable == null) {
            MIBLog.d(TAG, "_handler or _runnable null");
            return;
        }
        this.handler.removeCallbacks(this.runnable);
        this.actions.remove(Integer.valueOf(this.handler.hashCode()));
    }

    public void reschedule() {
        MIBLog.d(TAG);
        // No pending run is removed here, so calling reschedule while one is queued leaves the
        // runnable queued twice; restart avoids that by removing it first.
        this.handler.postDelayed(this.runnable, this.delay);
        if (!this.actions.containsKey(Integer.valueOf(this.handler.hashCode()))) {
            this.actions.put(Integer.valueOf(this.handler.hashCode()), this);
        }
    }

    public void restart() {
        MIBLog.d(TAG);
        if (this.handler != null && this.runnable != null) {
            this.handler.removeCallbacks(this.runnable);
        }
        reschedule();
    }
}
