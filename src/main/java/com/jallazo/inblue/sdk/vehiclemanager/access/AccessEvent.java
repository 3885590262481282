/*
 * Repeats pre-authentication for one vehicle for as long as it stays in its start position and
 * keeps sending scan updates. Every scan update refreshes startTime; the first update that arrives
 * while the vehicle is in start position and no loop is running sets started and calls
 * checkAndStart. checkAndStart calls router.preAuthenticate and schedules another check
 * START_DELAY_MS later, so the loop only continues while scan updates keep arriving. When they
 * stop, or the vehicle leaves its start position, started is cleared and the next qualifying
 * update starts a new loop. The constructor subscribes at once, so vehicle must be non-null.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class AccessEvent {
    public static final String LOG_TAG = "InBlue.AccessEvent";
    /**
     * Example: a scan update at t=0 triggers a pre-authentication at once and another check at 6.5
     * s, where the gap is 6500 < 8000 ms, so it runs again. The next check at 13 s stops the loop
     * unless a newer scan update has reset startTime.
     */
    public static final int START_DELAY_MS = 6_500;
    public static final int MAX_WINDOW_MS = 8_000;

    public InternalVehicle vehicle;
    public Disposable timeoutDisposable;
    public final VehicleManager router;
    public boolean started = false;
    public long startTime = 0L;

    public AccessEvent(VehicleManager router, InternalVehicle vehicle) {
        this.router = router;
        this.vehicle = vehicle;
        subscribeToScanUpdates();
    }

    private void subscribeToScanUpdates() {
        vehicle.observeScanUpdates()
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(Boolean __) {
                        // Locks the same monitor as the synchronized checkAndStart, so the scan
                        // thread and the timer thread never update started and startTime at the
                        // same time.
                        synchronized (AccessEvent.this) {
                            // Refreshed on every update, even while a loop is running; this is
                            // what keeps the MAX_WINDOW_MS check passing.
                            startTime = System.nanoTime();
                            if (!started && isOnStartPosition()) {
                                LogManager.d(LOG_TAG, "vehicle onScanUpdate: starting the task");
                                started = true;
                                // Runs while holding the lock; Java monitors are reentrant, so
                                // entering the synchronized checkAndStart here does not block.
                                checkAndStart();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.d(LOG_TAG, "onScanUpdate Error" + e.getMessage());
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    private synchronized void checkAndStart() {
        long now = System.nanoTime();
        long diff = now - startTime;
        // nanoTime gives a monotonic difference that clock changes cannot skew; it is converted to
        // milliseconds for the window check.
        long diffInMs = TimeUnit.NANOSECONDS.toMillis(diff);
        // repeat only while on start position and the last scan update is recent enough
        if (isOnStartPosition() && (diffInMs < MAX_WINDOW_MS)) {
            // Each pass schedules exactly one further check, so at most one timer is pending for
            // each running loop.
            createTimer()
                    .subscribe(createTimeoutObserver());
            router.preAuthenticate(vehicle);
        } else {
            // Clearing the flag lets the next qualifying scan update start a fresh loop.
            started = false;
        }
    }

    private Observable<Long> createTimer() {
        return Observable.timer(START_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                timeoutDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                LogManager.d(LOG_TAG, "AccessEvent timeoutObserver onNext");

                // The timer has already fired, so disposing it only releases the subscription
                // before the next check creates a new one.
                timeoutDisposable.dispose();
                checkAndStart();
            }

            @Override
            public void onError(Throwable e) {
                LogManager.d(LOG_TAG, "AccessEvent timeoutObserver onError: " + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        };
    }

    private boolean isOnStartPosition() {
        return vehicle.isOnStartPosition();
    }
}
