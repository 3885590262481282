/*
 * Closes the TEE device connection through the native call, as a Boolean task that can be
 * submitted to an executor. A non-zero native result is raised as an exception.
 */
package com.welrotec.tee.trustonic.device;

/**
 * Used to close a connection to the TEE Device.
 */
public class CloseDeviceTask implements DeviceTask<Boolean> {

  public int deviceId;

  @Override
  public void setDeviceId(int deviceId) {
    this.deviceId = deviceId;
  }

  @Override
  public Boolean call() throws Exception {
    return closeDevice();
  }

  public Boolean closeDevice() throws Exception {
    
    int retValue = TeeDeviceJNI.closeDevice(deviceId);
    if (retValue != 0) {
      throw new Exception("Problem closing TEE Device [" + deviceId + "]");
    }

    return true;
    
  }
  
}
