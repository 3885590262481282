package com.obvobex.sdk;

import java.util.Date;
import java.util.Hashtable;

/**
 * Polls fetchValue() on the main looper until a reading differs from the previous one or the
 * timeout passes. A subclass gets at most one of onValueChanged or onExpired per start.
 */
public abstract class ValueObserver<T extends Comparable> {

    public static Hashtable<Integer, ValueObserver> observers = new Hashtable<>();

    public int timeout;

    public int interval;

    public Date startDate;

    public Date endDate;

    public T lastValue;

    public DelayedAction delayedAction;

    public boolean changed;

    public abstract void onValueChanged(T t);

    public abstract void onExpired();

    public abstract T fetchValue();

    public static DelayedAction getDelayedAction(ValueObserver observer) {
        return observer.delayedAction;
    }

    public static Date getEndDate(ValueObserver observer) {
        return observer.endDate;
    }

    public static Comparable getLastValue(ValueObserver observer) {
        return observer.lastValue;
    }

    public static Comparable setLastValue(ValueObserver observer, Comparable value) {
        observer.lastValue = value;
        return value;
    }

    public static boolean setChanged(ValueObserver observer, boolean changed) {
        observer.changed = changed;
        return changed;
    }

    public ValueObserver(int timeout, int interval) {
        MIBLog.d("MIBObserver");
        this.interval = interval;
        this.timeout = timeout;
    }

    /**
     * delayedAction stays set after a change, a timeout or stop(), so a started observer can never
     * be started again.
     */
    public boolean start() {
        MIBLog.d("MIBObserver");
        if (this.delayedAction != null) {
            MIBLog.notice("MIBObserver", "Already started");
            return false;
        }
        startObserving();
        return true;
    }

    public void stop() {
        MIBLog.d("MIBObserver");
        observers.remove(Integer.valueOf(hashCode()));
        if (this.delayedAction != null) {
            this.delayedAction.cancel();
        } else {
            MIBLog.warning("MIBObserver", "_delayedAction is null, cannot cancel it.");
        }
    }

    /**
     * The values are copied to an array first because stop() removes each observer from the map
     * during the loop.
     */
    public static synchronized void stopAll() {
        if (observers == null) {
            return;
        }
        for (Object obj : observers.values().toArray()) {
            ((ValueObserver) obj).stop();
        }
    }

    // Polls fetchValue() every interval until the value changes or the timeout is reached
    private void startObserving() {
        // observers is keyed by hashCode, and endDate is startDate plus timeout. The first check
        // runs one interval later. Example: with timeout 5000 and interval 1000, checks run at
        // about 1 s, 2 s and so on, and onExpired fires at the first check after 5 s.
        observers.put(Integer.valueOf(hashCode()), this);
        this.startDate = new Date();
        this.endDate = MIBHelpers.addMillisecondsToDate(this.startDate, this.timeout);
        this.lastValue = fetchValue();
        this.delayedAction = new DelayedAction(new BaseRunnable() {
            @Override
            public void run() {
                if (new Date().compareTo(ValueObserver.getEndDate(ValueObserver.this)) > 0) {
                    ValueObserver.this.onExpired();
                    observers.remove(Integer.valueOf(ValueObserver.this.hashCode()));
                    ValueObserver.getDelayedAction(ValueObserver.this).cancel();
                    return;
                }
                T current = ValueObserver.this.fetchValue();
                Comparable previous = ValueObserver.getLastValue(ValueObserver.this);
                ValueObserver.setLastValue(ValueObserver.this, current);
                // Two nulls count as unchanged, and the second condition is the exact complement,
                // so one branch always runs. lastValue is updated before the test, so each reading
                // is compared with the one before it rather than with the first.
                if ((previous == null && current == null) || (previous != null && previous.equals(current))) {
                    ValueObserver.getDelayedAction(ValueObserver.this).restart();
                } else if ((previous == null && current != null) || (previous != null && !previous.equals(current))) {
                    ValueObserver.this.onValueChanged(current);
                    ValueObserver.setChanged(ValueObserver.this, true);
                    observers.remove(Integer.valueOf(ValueObserver.this.hashCode()));
                    ValueObserver.getDelayedAction(ValueObserver.this).cancel();
                }
            }
        }, this.interval);
    }
}
