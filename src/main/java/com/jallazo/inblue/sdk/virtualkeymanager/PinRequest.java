package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;

/**
 * A vehicle's request for the PIN (its PIN blob) and the device that sent it.
 */
public class PinRequest extends ByteEncoder {
    private final InBlueDevice device;

    public PinRequest(InBlueDevice device, byte[] bytes) {
        super(bytes);
        this.device = device;
    }

    public InBlueDevice getDevice() {
        return device;
    }
}
