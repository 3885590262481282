/*
 * Runs bootstrap sessions against a provisioning server and reports progress and the final result
 * through a Notification. startSession lets only one session run at a time by checking and setting
 * isBusy under busyLock. It then builds a bootstrap request from the device description and passes
 * it to runBootstrap, which resends that request while the server answers RETRY. runRequestLoop
 * then handles each KPS command in turn until FINISHED, a null request or a failing status. A stop
 * scheduled through SessionTimer sets stopSessionFlag, which the loop checks between round trips.
 * Any BsaException ends the session through notifyEnd with its code.
 */
package com.welrotec.teecompatibility.bsa;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welrotec.teecompatibility.bsa.protocol.BsaRequest;
import com.welrotec.teecompatibility.bsa.protocol.BsaRequestFactory;
import com.welrotec.teecompatibility.bsa.protocol.BsaResponse;
import com.welrotec.teecompatibility.bsa.protocol.DeviceInfo;
import com.welrotec.teecompatibility.bsa.protocol.KpsRequest;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementation for {@link BsaServiceContract}.
 */
public class BsaService implements BsaServiceContract {

  public static final String LOG_TAG = "BsaService";

  public static final String OS_NAME = "android";

  public final transient Context context;

  /**
   * Set by startSession for the session in progress; processTsmRequest reports download and finish
   * progress through this field.
   */
  public transient Notification notification;

  /**
   * runBootstrap fails with NOT_CONNECTED when this is false.
   */
  public transient boolean connected = true;

  /**
   * Guarded by busyLock, not by its own monitor. While it is true, a second startSession is
   * refused with BUSY, and scheduleSessionStop has a session to act on.
   */
  public transient Boolean isBusy = false;

  private final Object busyLock = new Object();

  /**
   * Cleared at the start of each session and checked once per loop step in runRequestLoop; when it
   * is true, the session ends with SESSION_STOPPED.
   */
  public transient Boolean stopSessionFlag = false;

  /**
   * startSession cancels this timer in its finally block, so a pending stop does not carry over to
   * a later session.
   */
  public final transient SessionTimer sessionTimer = new SessionTimer();

  public BsaService(Context context) {
    this.context = context;
  }

  @Override
  public int preInstallation() {
    return SoftTeeAdmin.getInstance()._preInstallation();
  }

  @Override
  public int bootstrapStatus() {
    // Only codes 0 to 3 produce a log line; any other value is returned without one.
    final int status = SoftTeeAdmin.getInstance()._bootstrapStatus();
    if (DebugConfig.debugEnabled) {
      if (status == 0) {
        Log.i(LOG_TAG, "Bootstrap is not done yet");
      } else if (status == 1) {
        Log.i(LOG_TAG, "Bootstrap is needed for Key rotation");
      } else if (status == 2) {
        Log.i(LOG_TAG, "Bootstrap is already done");
      } else if (status == 3) {
        Log.i(LOG_TAG, "Bootstrap is needed for Key rotation jump");
      }
    }
    return status;
  }

  @Override
  public boolean performBootstrap(Notification notification, String nextUri, int timeout) {

    if(DebugConfig.debugEnabled) {
      Log.i(LOG_TAG, "Perform bootstrap");
    }
    final Endpoint sessionParameters = new Endpoint(nextUri, timeout);
    return startSession(notification, sessionParameters);
  }

  @Override
  public boolean isBootstrapDone() {
    boolean isDone = false;
    // -1 is raised as an unchecked exception rather than returned as false; 0 means done, and any
    // other value means not done.
    final int status = SoftTeeAdmin.getInstance()._checkTeeStatus();
    if(status == -1) {
      if (DebugConfig.debugEnabled) {
        Log.w(LOG_TAG, "Bootstrap failed during checking bootstrap status");
      }
      throw new RuntimeException("Tamper detected during method call");
    } else if(status == 0) {
      isDone = true;
    }
    if (DebugConfig.debugEnabled) {
      if (isDone) {
        Log.i(LOG_TAG, "Bootstrap is already done");
      } else {
        Log.i(LOG_TAG, "Bootstrap is not done yet");
      }
    }
    return isDone;
  }

  public ClientInfo createTeeTask(int timeout) {
    final byte[] teeId = SoftTeeAdmin.getInstance().getTeeId();
    return new ClientInfo(teeId, timeout);
  }

  private DeviceInfo createDeviceInfo(Object context) {

    // Describes the device by its build ABI, OS release, the fixed OS name and the TEE id from the
    // SoftTEE admin.
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.setAbi(Build.CPU_ABI);
    deviceInfo.setOsVer(Build.VERSION.RELEASE);
    deviceInfo.setOs(OS_NAME);
    deviceInfo.setTeeId(SoftTeeAdmin.getInstance().getTeeId());

    return deviceInfo;
  }

  private void validateSession(Endpoint sessionParameters) {
    if (sessionParameters == null) {
      throw new IllegalArgumentException("SessionParameters can not be null");
    }

    if (sessionParameters.getNextUri() == null) {
      throw new IllegalArgumentException("KPS url can not be null");
    }
  }

  /**
   * FINISHED still processes its binaries, then returns null so the loop ends. RETRY sleeps and
   * returns the incoming request unchanged, so the previous request is sent again; runBootstrap
   * retries the first request itself. BINARY returns the continue request to send next.
   */
  private BsaRequest processTsmRequest(BsaResponse response, BsaRequest request, long sir)
      throws BsaException {
    if(DebugConfig.debugEnabled) {
      Log.i(LOG_TAG, "Perform processTsmRequest");
    }
    KpsRequest kpsRequest = response.getKpsRequest();
    if (kpsRequest == null) {
      throw new BsaException("Tsm request can not be null", BsaErrorCodes.TSM_REQUEST_NULL);
    } else {
      short protocolVersion = BsaConnection.currentProtocolVersion();
      if(DebugConfig.debugEnabled) {
        Log.d("TEE.Java","Protocol version is : " + protocolVersion);
      }
      if (kpsRequest.getKpsCmd().equals(KpsRequest.KpsCommand.FINISHED)) {
        BootstrapProcessor bsaProcessor = BootstrapProcessor.getInstance();
        KpsCommandProcessor.processBinary(notification, sir, bsaProcessor, kpsRequest, protocolVersion);
        notification.notifyProgress(ProgressState.FINISHED);
        request = null;
      } else if (kpsRequest.getKpsCmd().equals(KpsRequest.KpsCommand.RETRY)) {
        KpsCommandProcessor.waitForRetry(response);
      } else if (kpsRequest.getKpsCmd().equals(KpsRequest.KpsCommand.BINARY)) {
        BootstrapProcessor bsaProcessor = BootstrapProcessor.getInstance();
        request = KpsCommandProcessor.processBinary(notification, sir, bsaProcessor, kpsRequest, protocolVersion);
      }
    }
    return request;
  }

  public boolean startSession(Notification notification, Endpoint sessionParameters)  {
    // The busy check and set happen together under busyLock, so two callers cannot both start. The
    // lock is released before the long-running work begins.
    synchronized (busyLock) {
      if(DebugConfig.debugEnabled) {
        Log.d(LOG_TAG,"Checking if BSA is busy...");

      }
      if(isBusy) {
        if(DebugConfig.debugEnabled) {
          Log.d(LOG_TAG, "BSA is busy.");
        }
        // A refused call reports BUSY through the caller's notification and leaves
        // this.notification and the running session untouched.
        notification.notifyEnd(BsaErrorCodes.BUSY);
        return false;
      } else {
        if(DebugConfig.debugEnabled) {
          Log.d(LOG_TAG, "BSA is not busy. Setting isBusy to true");
        }
        isBusy = true;
      }
    }

    // From here on, the finally block cancels any scheduled stop and clears isBusy, whatever is
    // thrown.
    try {
      if (notification == null) {
        throw new IllegalArgumentException("Notification can not be null");
      }

      this.notification = notification;

      // An IllegalArgumentException from here, or from the null check above, is not caught below.
      // It reaches the caller after the finally block runs, and notifyEnd is not called.
      validateSession(sessionParameters);

      DeviceInfo deviceInfo = createDeviceInfo(context);

      BsaRequest request = BsaRequestFactory.createBootstrapRequest(sessionParameters.getTimeout(),
          deviceInfo);
      synchronized (stopSessionFlag) {
        // Reset before the exchange starts, so a stop flag left over from an earlier session does
        // not end this one at its first loop step.
        stopSessionFlag = false;
      }

      runBootstrap(notification, sessionParameters, request);
      return true;
    } catch(BsaException exception) {
      // Only a BsaException becomes notifyEnd, and the caller sees its code; for example,
      // SESSION_STOPPED after the stop task has set the flag.
      int errorCode = exception.getErrorCode();
      if(DebugConfig.debugEnabled) {
        Log.e(LOG_TAG, "Error encountered: " + errorCode, exception);
      }
      notification.notifyEnd(errorCode);
      return false;
    } finally {
      sessionTimer.cancel();
      synchronized (busyLock) {
        if (DebugConfig.debugEnabled) {
          Log.d(LOG_TAG, "BSA session finished. Setting isBusy to false");
        }
        isBusy = false;
      }
    }
  }

  /**
   * Sends the first request, sending it again while the server answers RETRY, then hands its
   * response to the loop. FINISHED_BOOTSTRAP is notified
   * only if the loop returns without throwing.
   */
  private void runBootstrap(Notification notification, Endpoint sessionParameters,
      BsaRequest request) throws BsaException {

    if (!connected) {
      throw new BsaException("Connection to the SoftTEE service has not been established",
          BsaErrorCodes.NOT_CONNECTED);
    }

    notification.notifyProgress(ProgressState.CONNECTING_KPS);

    // The TEE id is read once, and this ClientInfo is reused for every request of the session.
    ClientInfo clientInfo = createTeeTask(sessionParameters.getTimeout());

    BsaResponse response = BsaConnection.sendRequest(request, sessionParameters, clientInfo);
    // There is no retry limit: the first request is resent for as long as the server answers RETRY
    // with a SUCCESS status.
    while (response.getStatus() == BsaErrorCodes.SUCCESS && response.getKpsRequest() != null
        && response.getKpsRequest().getKpsCmd().equals(KpsRequest.KpsCommand.RETRY)) {
      KpsCommandProcessor.waitForRetry(response);
      response = BsaConnection.sendRequest(request, sessionParameters, clientInfo);
    }

    runRequestLoop(response, sessionParameters, clientInfo);

    notification.notifyProgress(ProgressState.FINISHED_BOOTSTRAP);
  }

  private void runRequestLoop(BsaResponse response, Endpoint sessionParameters,
      ClientInfo clientInfo) throws BsaException {
    boolean loop = true;
    BsaRequest bsaRequest = null;
    if(DebugConfig.debugEnabled) {
      Log.i(LOG_TAG, "Perform loop");
    }
    // A non-SUCCESS status ends the loop before processing, so that response's KPS request is
    // never read, and the status is thrown below.
    while ((response.getStatus() == BsaErrorCodes.SUCCESS) && loop) {

      synchronized (stopSessionFlag) {
        if (DebugConfig.debugEnabled) {
          Log.d(LOG_TAG, "stopSessionFlag:" + stopSessionFlag);
        }
        // The flag is checked only before each response is processed, so a stop takes effect
        // between server round trips, never during one.
        if (stopSessionFlag) {
          if(DebugConfig.debugEnabled) {
            Log.d(LOG_TAG, "Stopping session");
          }
          throw new BsaException("Session was stopped", BsaErrorCodes.SESSION_STOPPED);
        }
      }

      // bsaRequest starts null, which is harmless because runBootstrap has already consumed
      // leading RETRY answers. A later RETRY returns the previous continue request, so it is sent
      // again.
      bsaRequest = processTsmRequest(response, bsaRequest, response.getSir());

      // For BINARY, a continue request comes back and the loop goes on; for FINISHED, the loop
      // ends here even though the request is already null.
      loop = bsaRequest != null
          && response.getKpsRequest().getKpsCmd() != KpsRequest.KpsCommand.FINISHED;

      if (loop) {
        response = BsaConnection.sendRequest(bsaRequest, sessionParameters, clientInfo);
      }
    }

    // The server's status becomes the exception's error code, and startSession passes it to
    // notifyEnd.
    if (response.getStatus() != BsaErrorCodes.SUCCESS) {
      throw new BsaException("Response server is not okay", response.getStatus());
    }
  }

  /**
   * Stops a session in the specified period.
   * <p>
   *   The session will be stopped on the next opportunity, not earlier.
   * </p>
   * @param timeout Delay in milliseconds before the session is stopped.
   */
  public void scheduleSessionStop(long timeout) {
    // A request made while no session runs is dropped, not queued for the next session.
    synchronized (busyLock) {
      if (!isBusy) {
        if (DebugConfig.debugEnabled) {
          Log.d(LOG_TAG, "BSA is not running. Stop session request failed.");
        }
        return;
      }
    }

    if (DebugConfig.debugEnabled) {
      Log.d(LOG_TAG, "Scheduling session stop for " + timeout + "ms");
    }
    // If a stop is already scheduled, schedule ignores this call, so the first requested delay
    // stands.
    sessionTimer.schedule(timeout);
  }

  /** The stop flag, read and set by the stop task, which also locks on it. */
  public static Boolean getStopSessionFlag(BsaService service) {
    return service.stopSessionFlag;
  }

  public static void setStopSessionFlag(BsaService service, boolean stop) {
    service.stopSessionFlag = stop;
  }

  /**
   * Per-service timer that holds at most one pending stop task, tracked by the scheduled flag.
   */
  public class SessionTimer {

    /** The service whose session this timer stops. */
    public final BsaService bsaService = BsaService.this;

    /**
     * Locks on the timer, as schedule and cancel do, so this update is ordered with theirs.
     */
    public static void setScheduled(SessionTimer timer, boolean scheduled) {
      synchronized (timer) {
        timer.scheduled = scheduled;
      }
    }

    public transient ScheduledThreadPoolExecutor executor;

    public transient boolean scheduled = false;

    public synchronized void schedule(long timeout) {
      if (DebugConfig.debugEnabled) {
        Log.d(LOG_TAG, "triggered?" + scheduled);
      }
      if (scheduled) {
        return;
      }
      // Each schedule creates a fresh single-thread executor, and cancel shuts it down, so an
      // executor is never reused.
      executor = new ScheduledThreadPoolExecutor(1);
      executor.schedule(new StopSessionTask(this), timeout, TimeUnit.MILLISECONDS);
      scheduled = true;
    }

    public synchronized void cancel() {
      if (!scheduled) {
        return;
      }

      // shutdownNow drops the pending stop task, or interrupts it if it has already started.
      executor.shutdownNow();

      scheduled = false;
    }
  }

}
