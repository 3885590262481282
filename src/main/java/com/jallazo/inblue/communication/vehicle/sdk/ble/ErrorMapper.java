/*
 * Turns repeated connection errors into REBOOT_NEEDED and passes every other error through
 * unchanged. An OS connection error starts a 20-second timer, and any OS connection error that
 * arrives after the timer has expired is returned as REBOOT_NEEDED. While the status is
 * CONNECTING, timeouts are counted, and any timeout after the fourth is also mapped to
 * REBOOT_NEEDED. A NO_ERROR result or an AUTHENTICATED status clears both the timer and the count.
 * The timer fires on an RxJava scheduler thread, so the public methods and the timer callbacks
 * lock the instance.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ErrorMapper {


    private final static int TIMEOUT_MAX_COUNT = 4;

    private InBlueComLib.ConnectionStatus connectionStatus;
    private boolean timerExpired;
    private int timeoutCount;
    private Disposable timeoutSubscription;

    private final String mLogTag = "InBlueC." + ErrorMapper.class.getSimpleName();

    public ErrorMapper() {
        reset();
    }

    public synchronized void setConnectionStatus(InBlueComLib.ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        if (this.connectionStatus.equals(InBlueComLib.ConnectionStatus.AUTHENTICATED)) {
            reset();
        }
    }

    public synchronized InBlueComLib.Error handleError(InBlueComLib.Error error) {
        switch (error) {
            case OS_CONNECTION_ERROR:
                if (timerExpired) {
                    error = InBlueComLib.Error.REBOOT_NEEDED;
                } else if (timeoutSubscription == null || timeoutSubscription.isDisposed()) {
                    startTimer().subscribe(createTimerObserver());
                }
                break;
            case TIMEOUT_OCCURRED:
                if (connectionStatus.equals(InBlueComLib.ConnectionStatus.CONNECTING)) {
                    timeoutCount++;
                    // Example: the first four timeouts while CONNECTING pass through. The fifth
                    // makes timeoutCount 5 and returns REBOOT_NEEDED, as does each later one until
                    // a reset.
                    if (timeoutCount > TIMEOUT_MAX_COUNT) {
                        error = InBlueComLib.Error.REBOOT_NEEDED;
                    }
                }
                break;
            case NO_ERROR:
                reset();
                break;
        }

        return error;
    }

    /**
     * Disposing the subscription makes isDisposed true, so the next OS connection error starts a
     * new timer instead of seeing a stale one.
     */
    private void reset() {
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
        }
        timerExpired = false;
        timeoutCount = 0;
    }

    private Observable<Long> startTimer() {
        return Observable.timer(20000, TimeUnit.MILLISECONDS);
    }

    private Observer<Long> createTimerObserver() {
        return new Observer<Long>() {
            private Disposable disposable;

            @Override
            public void onSubscribe(Disposable d) {
                synchronized (ErrorMapper.this) {
                    disposable = d;
                    timeoutSubscription = d;
                }
            }

            @Override
            public void onNext(Long aLong) {
                synchronized (ErrorMapper.this) {
                    if (disposable.isDisposed()) {
                        return;
                    }
                    disposable.dispose();
                    timerExpired = true;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

}
