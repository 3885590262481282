package com.jallazo.inblue.sdk;

import java.util.List;

/**
 * Receives the SDK's events, on the main thread.
 */
public interface InBlueLibListener {
    void onKeyLoading(InBlueLib.KeyStatus keyStatus);

    void onStateHasChanged(InBlueLib.State state);

    void onError(InBlueLib.Error error);

    /** The SDK has started (once per init). */
    void onInitSuccess();

    void onUpdate(List<? extends Vehicle> vehicles);

    void onPinCodeRequested(Vehicle vehicle);
}
