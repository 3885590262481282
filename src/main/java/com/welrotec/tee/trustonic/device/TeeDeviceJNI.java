package com.welrotec.tee.trustonic.device;

/**
 * Static methods to access the native JNI methods.
 */
public class TeeDeviceJNI {

  static {
    // Runs once, when this class is first initialised. Callers treat 0 from either native as
    // success.
    System.loadLibrary("trustonic-device-connector");
  }

  public static native int openDevice(int teeDeviceId);

  public static native int closeDevice(int teeDeviceId);

}
