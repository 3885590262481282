/*
 * Pairs a value with the InBlueConnection it arrived on, so subscribers to the merged handler
 * streams can tell which device produced it; getDevice returns null when the connection is null.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;

public class DeviceResult<T> {
    public final InBlueConnection connection;
    public final T value;

    public DeviceResult(InBlueConnection connection, T value) {
        this.connection = connection;
        this.value = value;
    }

    public InBlueDevice getDevice() {
        return connection != null ? connection.getDevice() : null;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public T getValue() {
        return value;
    }
}
