/*
 * Opens the TEE device connection through the native call, as a Boolean task that can be submitted
 * to an executor. A non-zero native result is raised as an exception.
 */
package com.welrotec.tee.trustonic.device;

/**
 * Used to open a connection to the TEE Device.
 */
public class OpenDeviceTask implements DeviceTask<Boolean> {

  public int deviceId;

  @Override
  public void setDeviceId(int deviceId) {
    this.deviceId = deviceId;
  }

  @Override
  public Boolean call() throws Exception {
    return openDevice();
  }

  public Boolean openDevice() throws Exception {

    int retValue = TeeDeviceJNI.openDevice(deviceId);
    if (retValue != 0) {
      throw new Exception("Problem opening TEE Device [" + deviceId + "]");
    }

    return true;

  }

}
