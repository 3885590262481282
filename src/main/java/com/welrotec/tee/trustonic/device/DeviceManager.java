package com.welrotec.tee.trustonic.device;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Used to open and close a connection to the TEE Device.
 */
public enum DeviceManager {

  INSTANCE;

  /**
   * All open and close tasks run on this single thread, so native open and close calls never
   * overlap and run in the order they were submitted.
   */
  public static ExecutorService executor = Executors.newSingleThreadExecutor();

  public static final boolean DEBUG = false;

  public int teeDeviceId = 0;

  public boolean opened;

  public DeviceTask<Boolean> openTask = new OpenDeviceTask();
  public DeviceTask<Boolean> closeTask = new CloseDeviceTask();

  public synchronized void closeTeeDevice() {

    if (!opened) {
      return;
    }

    closeTask.setDeviceId(teeDeviceId);

    Future<Boolean> futureResult = executor.submit(closeTask);

    try {
      if (awaitResult(futureResult)) {
        opened = false;
      }
    } catch(ExecutionException e) {
      // the device stays in its current state
    }

  }

  /**
   * Returns true at once if the device is already open. Otherwise it opens and closes the device
   * once as a probe, and any failed open leaves opened, and so the result, false.
   */
  public synchronized boolean isTrustonicTeePresent() {
    
    if (opened) {
      return true;
    }
    
    boolean present = false;
    
    try {
      openTeeDevice();
      present = opened;
      closeTeeDevice();
    } catch (LinkageError e) {
      // the native library is not available
    }

    return present;

  }

  public synchronized void openTeeDevice() {

    if (opened) {
      return;
    }

    openTask.setDeviceId(teeDeviceId);

    Future<Boolean> futureResult = executor.submit(openTask);

    try {
      // get() blocks while this monitor is held. A non-zero native result arrives as
      // ExecutionException and leaves opened unchanged.
      if (awaitResult(futureResult)) {
        opened = true;
      }
    } catch(ExecutionException e) {
      // the device stays in its current state
    }

  }

  // Waits for the task's result even when interrupted, and keeps the interrupt for the caller.
  private static boolean awaitResult(Future<Boolean> futureResult) throws ExecutionException {
    boolean interrupted = false;
    try {
      while (true) {
        try {
          return futureResult.get();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void setTeeDeviceId(int teeDeviceId) {
    this.teeDeviceId = teeDeviceId;
  }

}
