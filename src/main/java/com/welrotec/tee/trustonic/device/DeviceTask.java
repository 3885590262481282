package com.welrotec.tee.trustonic.device;

import java.util.concurrent.Callable;

/**
 * A TEE device operation run on the device manager's thread, for one device id.
 */
public interface DeviceTask<T> extends Callable<T> {

    void setDeviceId(int deviceId);
}
