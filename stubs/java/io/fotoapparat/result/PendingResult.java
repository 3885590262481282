/*
 * Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): a result that comes later; the
 * listeners are called on the main thread once it is there.
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PendingResult<T> {

    public interface WhenDoneListener<T> {
        void whenDone(T result);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<WhenDoneListener<T>> listeners = new ArrayList<>();
    private boolean done;
    private T result;

    public synchronized void whenDone(WhenDoneListener<T> listener) {
        if (done) {
            deliver(listener);
        } else {
            listeners.add(listener);
        }
    }

    public synchronized void complete(T value) {
        result = value;
        done = true;
        for (WhenDoneListener<T> listener : listeners) {
            deliver(listener);
        }
        listeners.clear();
    }

    private void deliver(WhenDoneListener<T> listener) {
        T value = result;
        mainThread.post(() -> listener.whenDone(value));
    }
}
