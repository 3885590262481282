/*
 * Carries one piece of application data received from a device: the connection it came on, its
 * application id and the raw bytes. BaseConnection.dispatchAppData builds it and publishes it on
 * connections().
 */
package com.jallazo.inblue.communication.vehicle.sdk.session;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.utils.sdk.Utils;

public class ConnectionState {

    private final InBlueConnection connection;
    private final InBlueComLib.ApplicationId applicationId;
    private final byte[] data;

    public ConnectionState(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data) {
        this.connection = connection;
        this.applicationId = applicationId;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public InBlueComLib.ApplicationId getApplicationId() {
        return applicationId;
    }

    /**
     * Shows the device MAC address and the data as hex. It reads through the connection and its
     * device, so both must be non-null.
     */
    @Override
    public String toString() {
        return "Connected device: " + this.connection.getDevice().getMacAddress()
                + ", Application ID: " + this.applicationId + ", Data: " + Utils.getHexString(this.data);
    }

}
