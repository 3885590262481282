/*
 * Bundles one connection, its token and the pairing event into a fixed record, readable either
 * through the public final fields or through the matching getters, which return the same
 * references.
 */
package com.jallazo.inblue.communication.vehicle.sdk.pairing;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;

import io.reactivex.annotations.NonNull;

/**
 * This class represents a pairing "session". It bundles the connection, the token and the pairing event.
 */
public class PairingSession {
    /**
     * The fields are final, so they can't be reassigned after construction, but the connection
     * object itself may still change state.
     */
    @NonNull
    public final InBlueConnection connection;

    @NonNull
    public final String token;

    @NonNull
    public final InBlueComLib.PairingEvent pairingEvent;

    public PairingSession(@NonNull InBlueConnection connection, @NonNull String token,
                          @NonNull InBlueComLib.PairingEvent pairingEvent) {
        // Stores the references exactly as passed, without copying or runtime null checks.
        this.connection = connection;
        this.token = token;
        this.pairingEvent = pairingEvent;
    }

    @NonNull
    public InBlueConnection getConnection() {
        return connection;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public InBlueComLib.PairingEvent getPairingEvent() {
        return this.pairingEvent;
    }
}
