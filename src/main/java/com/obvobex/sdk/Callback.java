package com.obvobex.sdk;

/**
 * A result handed back later. Callers invoke call(T); a subclass overrides either call or onResult,
 * which call hands the value to.
 */
public abstract class Callback<T> {

    public void call(T value) {
        onResult(value);
    }

    public void onResult(T value) {
    }
}
