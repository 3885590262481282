package com.jallazo.inblue.sdk.vehiclemanager.handler;

import com.jallazo.inblue.sdk.virtualkeymanager.PinRequest;

import io.reactivex.Observable;

/**
 * The PIN requests vehicles send.
 */
public interface RequestMessage {
    Observable<PinRequest> getPinRequests();
}
