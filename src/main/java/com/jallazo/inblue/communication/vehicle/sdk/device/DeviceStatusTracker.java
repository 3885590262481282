package com.jallazo.inblue.communication.vehicle.sdk.device;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.device.ble.BluetoothState;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * Derives one device's status from three sources: scan sightings, transport events and Bluetooth
 * adapter state. Changes are published on deviceUpdates, and a single busy indication per absence
 * goes on busySignal.
 */
public class DeviceStatusTracker {
    /**
     * The Scanner instance handling BLE scanning
     */
    public DeviceScanner scanner;

    /*
     * The following values define the threshold times for determining if a device is no longer in
     * range.  If a device has not been "scanned", send a busy indication after SHORT_TIMEOUT_MS
     * and if after LONG_TIMEOUT_MS the device has not been scanned, send a not in range indication.
     */
    public static final int SHORT_TIMEOUT_MS = 5000;
    /**
     * Both thresholds are checked only on the 1 s timer tick, so a report can lag by up to about a
     * second. For example, busy fires somewhere between 5 s and 6 s after the last sighting.
     */
    public static final int LONG_TIMEOUT_MS = 15000;

    public String tag = "InBlueC." + DeviceStatusTracker.class.getSimpleName();

    /*
     * This is the saved disposable for the timer that checks if the device has gone out of range.
     */
    public Disposable timerDisposable;

    /*
     * This is the saved disposable for the connection event observer stream.
     */
    public Disposable connectionDisposable;

    /**
     * This is the device that is owned by this class.
     */
    public InBlueDevice device;

    /**
     * This flag indicates if the busy signal has been sent.  This will insure that the signal
     * is not constantly sent.
     */
    public boolean busyReported = false;

    /**
     * This is a timestamp that is set to the value System.nanoTime() every time the device is seen.
     */
    public long lastSeenNanos;

    /**
     * This is the last state of Bluetooth manager.
     */
    public boolean bleEnabled = true;

    /**
     * This is a publish-subject that the device status notifies to let interested observers know
     * if the device state has changed.
     * // Note: observers should check the status value on the device to check if this device should
     * // be acted on
     */
    public PublishSubject<InBlueDevice> deviceUpdates = PublishSubject.create();

    /**
     * This is a publish-subject that updates the status of the communication being busy.
     */
    public PublishSubject<Boolean> busySignal = PublishSubject.create();

    public DeviceStatusTracker(InBlueDevice device, DeviceScanner scanner) {
        resetSeenState();
        this.device = device;
        this.scanner = scanner;
        // This call uses scanner, so scanner must be assigned first; a null scanner throws
        // NullPointerException here.
        subscribeToBleState();
    }

    /*
     * This method resets the trackers state including the status of the busy indicator and the last
     * seen time.
     */
    private void resetSeenState() {
        busyReported = false;
        lastSeenNanos = System.nanoTime();
    }

    /**
     * This method sets the status of the device.
     *
     * @param status The status to set on the device.
     */
    private void setCurrentStatus(InBlueDevice.Status status) {
        // Without a device, status writes are dropped and getCurrentStatus reports UNAVAILABLE.
        if (device != null) {
            LogManager.d(tag, "setCurrentStatus(), new status = " + status.name());
            device.setStatus(status);
        }
    }

    /**
     * This method gets the current status of the device.
     *
     * @return The status of the device.
     */
    private InBlueDevice.Status getCurrentStatus() {
        return device != null ? device.getStatus() : InBlueDevice.Status.UNAVAILABLE;
    }

    /**
     * Returns true if the device is neither out of range nor unavailable.
     */
    private boolean isDeviceAvailable() {
        InBlueDevice.Status status = getCurrentStatus();
        return status != InBlueDevice.Status.NOT_IN_RANGE
                && status != InBlueDevice.Status.UNAVAILABLE;
    }

    /**
     * This method subscribes to Bluetooth state events and reacts to BLE being enabled or disabled.
     */
    public void subscribeToBleState() {
        // The subscription's disposable is not kept, so this class never ends it.
        scanner.getBleStateEvents().subscribe(new Observer<BluetoothState>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(@NonNull BluetoothState bluetoothState) {
                onBluetoothState(bluetoothState);
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }

            public void onBluetoothState(BluetoothState info) {
                switch (info) {
                    case BLE_ENABLED:
                        // Re-enabling only lets sightings through again. The status changes on the
                        // next onDeviceSeen.
                        bleEnabled = true;
                        break;
                    case BLE_DISABLED:
                        bleEnabled = false;
                        // This stops the timer chain and marks the device NOT_IN_RANGE. While
                        // bleEnabled is false, onDeviceSeen ignores sightings, so this status
                        // holds until BLE comes back and the device is scanned again.
                        setCurrentStatus(InBlueDevice.Status.NOT_IN_RANGE);
                        handleTimerExpired(true);
                        notifyDeviceUpdate();
                        break;
                    default:
                        break;
                }
            }

        });
    }

    /**
     * This method binds the tracker to the transport protocol events of the given connection and
     * resets the last seen time.
     *
     * @param connection The device connection.
     */
    public void bindConnection(InBlueConnection connection) {

        // Reset the time when the device was seen.
        resetSeenState();

        // If we currently have a connection, we must dispose of it so we can create a new connection
        if (connectionDisposable != null) {
            // Only one transport stream is followed at a time. The new observer stores its own
            // disposable in onSubscribe.
            connectionDisposable.dispose();
            connectionDisposable = null;
        }
        connection.tpEvents().subscribe(createEventObserver());
    }


    /*
     * This method creates an observer for connection events published by the device connection.
     */
    private Observer<InBlueConnection.TransportProtocolEvent> createEventObserver() {
        return new Observer<InBlueConnection.TransportProtocolEvent>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                // The disposable is kept so the next bindConnection can end this stream.
                connectionDisposable = disposable;
            }

            @Override
            public void onNext(@NonNull InBlueConnection.TransportProtocolEvent event) {
                onTransportEvent(event);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                LogManager.e(tag, "getTpEventObserver error: " + e.getLocalizedMessage());
            }

            @Override
            public void onComplete() {
            }

            // Status is written and published only when the mapped status differs from the current
            // one. The seen time is reset on every event, so transport activity also holds off the
            // out-of-range timeouts.
            private void onTransportEvent(InBlueConnection.TransportProtocolEvent event) {
                InBlueDevice.Status status = getCurrentStatus();
                if (status == null) {
                    LogManager.d(tag, "Status is going to: " + eventToStatus(event).name());
                    setCurrentStatus(eventToStatus(event));
                    notifyDeviceUpdate();
                } else if (status != eventToStatus(event)) {
                    LogManager.d(tag, "Status is switching from " + status.name() + " to " + eventToStatus(event).name());
                    setCurrentStatus(eventToStatus(event));
                    notifyDeviceUpdate();
                }
                resetSeenState();
            }
        };
    }

    /**
     * This method converts a TransportProtocolEvent to a Device Status.
     *
     * @param event The transport protocol event that occurred.
     * @return The device status that is implied by the event.
     */
    private InBlueDevice.Status eventToStatus(InBlueConnection.TransportProtocolEvent event) {
        // CONNECTING, CONNECTED and PAIRED all map to IN_CONNECTION, which onDeviceNotSeen treats
        // as busy and never times out. DISCONNECTED and RCV_PACKET_TIMEOUT map to IN_RANGE. Any
        // event not listed yields UNAVAILABLE.
        InBlueDevice.Status status;

        switch (event) {
            case CONNECTING:
                status = InBlueDevice.Status.IN_CONNECTION;
                break;
            case DISCONNECTED:
                status = InBlueDevice.Status.IN_RANGE;
                break;
            case CONNECTED:
                status = InBlueDevice.Status.IN_CONNECTION;
                break;
            case PAIRED:
                status = InBlueDevice.Status.IN_CONNECTION;
                break;
            case OS_CONNECTION_ERROR:
                status = InBlueDevice.Status.NOT_IN_RANGE;
                break;
            case RCV_PACKET_TIMEOUT:
                status = InBlueDevice.Status.IN_RANGE;
                break;
            default:
                status = InBlueDevice.Status.UNAVAILABLE;
                break;
        }
        return status;
    }

    /**
     * This method replaces the tracked device.
     *
     * @param device The new device that takes over the status of the old device.
     */
    public void replaceDevice(InBlueDevice device) {
        // The old status is carried over without publishing an update or touching the timer. If a
        // device is already tracked, passing null throws NullPointerException.
        if (this.device != null) {
            // Here we set the status of the new device to match that of the old device.
            device.setStatus(this.device.getStatus());
        }
        this.device = device;
    }


    /**
     * This method is called to inform the status tracker that the device that is being tracked
     * is visible. Call this method whenever the device is scanned successfully.
     */
    public void onDeviceSeen() {
        // Sightings are ignored while BLE is disabled, so they cannot move a device out of
        // NOT_IN_RANGE.
        if (bleEnabled) {
            resetSeenState();
            // Only a move from NOT_IN_RANGE or UNAVAILABLE to IN_RANGE starts the timer and
            // publishes. Repeated sightings only refresh lastSeenNanos.
            if (!isDeviceAvailable() && !device.getStatus().equals(InBlueDevice.Status.IN_CONNECTION)) {
                setCurrentStatus(InBlueDevice.Status.IN_RANGE);
                // Any running timer is disposed first, so only one timer chain runs at a time.
                sanitiseTimerDisposable();
                createTimerObservable().subscribe(createTimerObserver());
                notifyDeviceUpdate();
            }
        }
    }

    /**
     * The reference is kept after disposal. RxJava disposables ignore repeated dispose calls.
     */
    private void sanitiseTimerDisposable() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }

    /*
     * This method creates an observer to receive timeout events
     */
    private Observer<Long> createTimerObserver() {
        return new Observer<Long>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                timerDisposable = disposable;
            }

            @Override
            public void onNext(@NonNull Long aLong) {
                onTimerTick(aLong);
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            /**
             * This method is executed every time the timer fires. It disposes the current timer,
             * starts a new one and checks how long the device has not been seen.
             *
             * @param unused This is unused
             */
            private void onTimerTick(Long unused) {

                // Observable.timer emits once. Re-arming here turns it into a repeating 1 s check,
                // and the new observer's onSubscribe replaces timerDisposable. The chain stops
                // only when it is disposed.
                timerDisposable.dispose();
                createTimerObservable().subscribe(createTimerObserver());
                long elapsedTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()
                        - lastSeenNanos);

                // Nothing happens if the device was seen within the last second. For example, 6200
                // ms since the last sighting passes on and crosses SHORT_TIMEOUT_MS.
                if (elapsedTimeMs > 1 * 1000) {
                    onDeviceNotSeen(elapsedTimeMs);
                }
            }

        };
    }

    /**
     * This method is called when a timer period expires.
     *
     * @param expired if this is true then the timer is disposed and the device is reported as not
     *                in range.  Otherwise, the lastSeenNanos value will be set to now.
     */
    private void handleTimerExpired(boolean expired) {
        // Expiry stops the timer chain, so checks resume only after the next onDeviceSeen
        // transition. The non-expired path resets the seen time, which also clears busyReported.
        if (expired) {
            sanitiseTimerDisposable();
            setCurrentStatus(InBlueDevice.Status.NOT_IN_RANGE);
            notifyDeviceUpdate();
        } else {
            resetSeenState();
        }
    }

    private Observable<Long> createTimerObservable() {
        return Observable.timer(1 * 1000, TimeUnit.MILLISECONDS);
    }

    private void onDeviceNotSeen(long elapsedTimeMs) {

        // While IN_CONNECTION, the device counts as busy and is never timed out.
        boolean communicationIsBusy = InBlueDevice.Status.IN_CONNECTION.equals(getCurrentStatus());

        // The adapter state is queried but does not change the busy flag
        if (!communicationIsBusy) {
            scanner.isBluetoothReady();
        }

        LogManager.d(tag, "Device with Cidpu " + (device != null ? device.getCidpu() : "")
                + " (Not seen for " + elapsedTimeMs + "ms)"
                + " and communicationIsBusy = "
                + Boolean.toString(communicationIsBusy));

        if (communicationIsBusy) {
            // Resetting the seen time restarts both thresholds. When a connection ends, the full 5
            // s and 15 s apply again before busy or out-of-range is reported.
            handleTimerExpired(false);
        } else {
            // The longer threshold is checked first, so a tick past 15 s reports NOT_IN_RANGE
            // instead of busy.
            if (elapsedTimeMs >= LONG_TIMEOUT_MS) {
                handleTimerExpired(true);
            } else if (elapsedTimeMs >= SHORT_TIMEOUT_MS) {
                // busyReported limits the busy signal to one per absence, and resetSeenState
                // clears it. This class only ever sends true on busySignal.
                if (!busyReported) {
                    busyReported = true;
                    busySignal.onNext(true);
                }
            }
        }
    }

    /**
     * No update is published while no device is tracked.
     */
    private void notifyDeviceUpdate() {
        if (device != null) {
            deviceUpdates.onNext(device);
        }
    }

    /**
     * Gets the PublishSubject for reporting Device updates
     */
    public Observable<InBlueDevice> getDeviceUpdates() {
        return deviceUpdates;
    }

    /**
     * Gets the PublishSubject for reporting the busy state of the underlying device. Only a
     * 'yes/no busy' indication is reported here.
     *
     * @return the observable that can be used to access the sent indications
     */
    public Observable<Boolean> getBusySignal() {
        return busySignal;
    }


    /**
     * Gets the current device that the tracker is managing states for
     *
     * @return The device that is being tracked.
     */
    public InBlueDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "[ device = " + device + " ]";
    }

    /**
     * Equality follows the tracked device. Trackers without a device equal only themselves, and
     * subclasses never compare equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other == this) {
            result = true;
        } else if (other != null && other.getClass() == DeviceStatusTracker.class) {
            DeviceStatusTracker inBlueDevice = (DeviceStatusTracker) other;
            result = device != null && device.equals(inBlueDevice.getDevice());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : System.identityHashCode(this);
    }
}
