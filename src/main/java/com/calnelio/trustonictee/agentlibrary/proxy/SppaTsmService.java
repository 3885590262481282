/*
 * Drives a provisioning session between the device's Root PA service and a remote SP PA/TSM
 * server. processSession validates the stored configuration and binds the shared RootPaConnection.
 * startSession then builds an enrollment, update or unenrollment request and sends it, and
 * runRequestLoop passes each TsmRequest the server returns to RequestDispatcher until the server
 * answers FINISHED or a non-zero status. The isBusy flag, guarded by busyLock, admits one session
 * at a time, and stopSessionFlag, set by the task that StopScheduler queues, aborts the loop
 * between rounds. Progress and end codes reach the caller's Notification through
 * InternalNotificationHandler on the main looper.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.tee.rootpa.service.ifc.RootPaService;
import com.client.secure.rootpa.data.SessionResult;
import com.client.secure.rootpa.data.Suid;
import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.AppConfigUtil;
import com.calnelio.tee.agentlibrary.CallerIdentity;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.TeeConfigStore;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.TeeServiceConfig;
import com.calnelio.tee.agentlibrary.TeeSpConfig;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.DeviceInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TsmRequest;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SppaTsmService implements ISpPaService, ProvisioningState.ProgressListener {
    public static final String TAG = "SppaTsmService";
    /**
     * Assigned only in initRootPaConnection, so processSession must run before openSession,
     * getTeeId, startSession or releaseLock use it.
     */
    public transient RootPaConnection rootPaConnection;
    public transient InternalNotificationHandler notificationHandler;

    /**
     * Optional payload for enrollment and update requests. It is set by the DataPayload overloads
     * and never cleared, so a later call without a payload sends the last one again.
     */
    public transient byte[] payloadData;

    /**
     * Filled in by the constructor. It stays null if loading the file throws IOException.
     */
    public transient TeeSpConfig teeSession;

    /**
     * runRequestLoop checks it before each round, and startSession resets it to false before the
     * first request.
     */
    public transient Boolean stopSessionFlag = false;

    /**
     * Flag indicating if the service is busy or not
     */
    public transient Boolean isBusy = false;

    /**
     * Guards isBusy so the check-and-set in processSession, startSession and scheduleStop happens
     * as one step.
     */
    private final transient Object busyLock = new Object();

    /**
     * startSession cancels it in its finally block, so a pending stop does not outlive the session
     * it was scheduled for.
     */
    public final transient StopScheduler sessionStopper = new StopScheduler();
    public final transient Context context;

    /**
     * When preference values exist they are merged over the file config; otherwise the file config
     * is used alone. Registering with ProvisioningState is what makes onProgress receive
     * provisioning codes.
     */
    public SppaTsmService(Context context) {
        this.context = context;
        try {
            TeeSpConfig configFromFile = TeeConfigStore.loadConfig(context, Utils.TEE_TYPE.TRUSTONIC_TEE);
            TeeSpConfig configFromPreferences = AppConfigUtil.loadFromPreferences(context, Utils.TEE_TYPE.TRUSTONIC_TEE);
            if (configFromPreferences != null) {
                teeSession = Utils.mergeConfig(configFromFile, configFromPreferences);
            } else {
                teeSession = configFromFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ProvisioningState.INSTANCE.registerProgressListener(context, this);
    }


    @Override
    public String getServiceName() {
        return Utils.getServiceVersion();
    }

    /**
     * Builds the caller identity from the device SUID reported by the Root PA and the configured service id.
     *
     * @return {@link CallerIdentity} the identity of this session.
     * @throws TeeException
     */
    @Override
    public CallerIdentity openSession() throws TeeException {
        final int accountId = teeSession.getConfig().getServiceId();
        if (!rootPaConnection.isConnected()) {
            throw new TeeException("Root PA Service is not ready", 5201);
        }
        // The Root PA fills this Suid in place. Its bytes are meaningful only when the returned
        // SessionResult reports success.
        Suid deviceId = new Suid();

        SessionResult res;
        try {
            res = rootPaConnection.getRootPa().getDeviceId(deviceId);
        } catch (RemoteException e) {
            if (DebugConfig.debugEnabled) {
                Log.e(TAG, "Failed to retrieve device id", e);
            }

            throw new TeeException("Failed to retrieve device id", 5204, e);
        }
        if (!res.isSuccess()) {
            throw new TeeException("Failed to retrieve device id", 5204);

        }

        // The identity pairs the raw device SUID with the configured service id. getTeeId returns
        // a hash of the same SUID instead.
        return new CallerIdentity(deviceId.getSuid(), accountId);
    }


    @Override
    public byte[] getSuid() {
        // Returns the configured TA id, not the device SUID that openSession and getTeeId read
        // from the Root PA.
        return teeSession.getConfig().getTaId();
    }

    @Override
    public byte[] getTeeId() throws TeeException {
        // Unlike openSession, this method does not check isConnected. A null Root PA service
        // leaves res null, which ends in the same 5204 TeeException below.
        Suid deviceId = new Suid();

        SessionResult res = null;
        try {
            RootPaService rootPaService = rootPaConnection.getRootPa();
            if (rootPaService != null) {
                res = rootPaConnection.getRootPa().getDeviceId(deviceId);
                Log.i("SpPaTSMService", "rootPaConnection.getRootPAService() is not null");
            } else {
                Log.i("SpPaTSMService", "rootPaConnection.getRootPAService() is null");
            }
        } catch (RemoteException e) {
            if (DebugConfig.debugEnabled) {
                Log.e(TAG, "Failed to retrieve device id", e);
            }
            throw new TeeException("Failed to retrieve device id", 5204, e);
        }

        if (res == null || !res.isSuccess()) {
            throw new TeeException("Failed to retrieve device id", 5204);
        }
        Log.d(TAG, "Leaving getTeeId");
        byte[] suid = deviceId.getSuid();
        Log.i(TAG, "suid Hex: " + HexStringHelper.convertBytesToHex(suid));
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The result is the 32-byte SHA-256 digest of the SUID, so callers get a fixed-length id
        // whatever the SUID's length.
        return md.digest(suid);
    }



    /**
     * Validates the stored configuration and binds the Root PA connection to its service enabler URL.
     */
    @Override
    public void processSession() {
        // Check if service is busy
        synchronized (busyLock) {
            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "Checking if SPPA is busy...");
            }

            // A concurrent caller returns at once instead of waiting for the running call.
            if (isBusy) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "SPPA is busy.");
                }
                return;
            }

            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "SPPA is not busy. Setting isBusy to true");
            }
            isBusy = true;
        }

        // This work runs outside busyLock. The finally block clears isBusy even when
        // validateParameters throws IllegalArgumentException.
        try {
            TeeServiceConfig serviceConfig = teeSession.getConfig();
            validateParameters(serviceConfig);
            initRootPaConnection(serviceConfig.getSeUrl());
        } finally {
            synchronized (busyLock) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "SPPA session finished. Setting isBusy to false");
                }
                isBusy = false;
            }
        }
    }



    @Override
    public void performEnrollment(Notification notification, TeeServiceConfig serviceConfig) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        // The serviceConfig argument is not used; the stored teeSession configuration is passed
        // instead.
        this.startSession(notification, this.teeSession.getConfig(), SpPaRequest.Type.ENROLLMENT);

    }

    @Override
    public void performUpdate(Notification notification) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        this.startSession(notification, this.teeSession.getConfig(), SpPaRequest.Type.UPDATE);
    }

    @Override
    public void performUpdate(Notification notification, DataPayload payload) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        // The payload is stored on the instance, and startSession reads it when building the
        // update request.
        this.payloadData = payload.getPayload();
        this.startSession(notification, this.teeSession.getConfig(), SpPaRequest.Type.UPDATE);

    }

    @Override
    public void performUnenrollment(Notification notification) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        this.startSession(notification, this.teeSession.getConfig(), SpPaRequest.Type.UNENROLLMENT);
    }

    /**
     * Running service call loop.
     *
     * @param response Response SP PA service
     * @param params Service configuration parameter
     * @param identity Caller unique identifier
     * @throws TeeException
     */
    private void runRequestLoop(SpPaResponse response, TeeServiceConfig params,
                                final CallerIdentity identity) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform loop");
        }
        boolean continueFlag = true;
        SpPaRequest request = null;
        // The loop runs while the last response has status 0 and no FINISHED command. A response
        // with a null TsmRequest still enters, and processTsmRequest then throws 5108. Example: if
        // the first response carries command X and the next one carries FINISHED, X is dispatched
        // once, one request is sent, and the loop exits when FINISHED is tested.
        while (continueFlag && response.getStatus() == 0
                && (response.getTsmRequest() == null
                || TsmRequest.TsmCommand.FINISHED != response.getTsmRequest().getTsmCmd())) {
            // The flag is checked once per round, before dispatching, so a stop takes effect only
            // between server round trips and surfaces as TeeException 5101.
            synchronized (stopSessionFlag) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "stopSessionFlag:" + stopSessionFlag);
                }
                if (stopSessionFlag) {
                    if (DebugConfig.debugEnabled) {
                        Log.d(TAG, "Stopping session");
                    }
                    throw new TeeException("Session was stopped", 5101);
                }
            }
            // If the first round yields no request, the loop ends. In later rounds a null from the
            // dispatcher makes processTsmRequest return the previous request, which is then sent
            // again.
            request = processTsmRequest(response, request, response.getSir());
            continueFlag = (request != null);
            if (continueFlag) {
                response = SpPaConnection.sendRequest(request, params, identity);
            }
        }

        // Reached after FINISHED, after a null request, or on a server error. Only a non-zero
        // status throws, and that status becomes the error code.
        if (response.getStatus() != 0) {
            throw new TeeException("Response server is not okay", response.getStatus());
        }
    }

    /**
     * Binds the Root PA connection with the provided service enabler URL if it is not connected yet
     *
     * @param seUrl
     */
    public void initRootPaConnection(String seUrl) {
        // The singleton is shared. An instance that is already connected is reused as is, and
        // seUrl is then not applied.
        rootPaConnection = RootPaConnection.getInstance();

        if (!rootPaConnection.isConnected()) {
            rootPaConnection.setContext(context);
            rootPaConnection.bindRootPa(seUrl);
        }
    }

    @Override
    public void onProgress(int progress) {
        ProgressState state = null;
        // Only these four codes map to states. For example, 300 becomes CREATING_ROOT_CONTAINER,
        // while 200 is only logged. States are forwarded once some session has set
        // notificationHandler.
        switch(progress) {
            case 100:
                state = ProgressState.CONNECTING_ROOT;
                break;
            case 300:
                state = ProgressState.CREATING_ROOT_CONTAINER;
                break;
            case 500:
                state = ProgressState.CREATING_SP_CONTAINER;
                break;
            case 1000:
                state = ProgressState.FINISHED_PROVISIONING;
                break;

            default:
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "Provisioning Progress: " + progress);
                }
        }

        if (state != null) {
            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "Provisioning Progress: " + progress + ":" + state);
            }
            if (notificationHandler != null && state != null) {
                notificationHandler.notifyProgress(state);
            }
        }
    }

    /**
     * Process request from SP PA service
     *
     * @param response Response received from SP PA service
     * @param request Current request of the service
     * @param sessionId Session identifier of the service
     * @throws TeeException
     */
    private SpPaRequest processTsmRequest(SpPaResponse response, SpPaRequest request, long sessionId) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform processTsmRequest");
        }
        TsmRequest tsmRequest = response.getTsmRequest();
        if (tsmRequest == null) {
            throw new TeeException("Tsm request can not be null", 5108);
        }
        // A FINISHED command reports FINISHED progress and returns null, which tells the caller to
        // send nothing more.
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.FINISHED)) {
            notificationHandler.notifyProgress(ProgressState.FINISHED);
            return null;
        }

        // Other commands go to RequestDispatcher with the session id taken from the response's
        // SIR. A null result falls back to the caller's previous request.
        SpPaRequest tmpRequest = RequestDispatcher.dispatch(tsmRequest, this.rootPaConnection.getRootPa(), response, sessionId,
                response.getServiceVersion(), this.notificationHandler);

        return tmpRequest != null ? tmpRequest : request;
    }

    /**
     * Execute request on SP PA service
     *
     * @param notification Notification to notify end of this request
     * @param serviceConfig Service configuration used to send the request
     * @param request Request to send to the service
     * @throws TeeException
     */
    private void executeRequest(Notification notification, TeeServiceConfig serviceConfig, SpPaRequest request)
            throws TeeException {
        if (!rootPaConnection.isConnected()) {
            throw new TeeException("Connection to the Root PA service has not been established", 5201);
        }

        // The steps run in this order: CONNECTING_SM progress, caller identity from the Root PA,
        // the first request, then the loop. notifyEnd(0) is sent only if none of them throws;
        // failures go to startSession's catch instead.
        notification.notifyProgress(ProgressState.CONNECTING_SM);
        CallerIdentity identity = openSession();

        SpPaResponse respResp = SpPaConnection.sendRequest(request, serviceConfig, identity);

        runRequestLoop(respResp, serviceConfig, identity);

        notification.notifyEnd(0);
    }

    /**
     * Validate common parameters before launching the session
     *
     * @param serviceConfig
     */
    private void validateParameters(TeeServiceConfig serviceConfig) {
        // Throws IllegalArgumentException, which startSession's TeeException handler does not
        // catch. The caller then gets no notifyEnd for a bad config, but isBusy is still cleared
        // in the finally block.
        if (serviceConfig == null) {
            throw new IllegalArgumentException("SessionParameters can not be null");
        }
        if (serviceConfig.getSeUrl() == null || serviceConfig.getTsmUrl() == null) {
            throw new IllegalArgumentException("Service Enabler and Tsm urls can not be null");
        }
    }


    /**
     * These getters return fixed values; the class keeps no status, flags or error code of its
     * own.
     */
    @Override
    public int getStatusCode() {

        return 0;
    }

    @Override
    public int getFlags() {
        return 0;
    }


    @Override
    public int getErrorCode() {
        return -1;
    }



    /**
     * Left empty, so incoming notifications are ignored.
     */
    @Override
    public void onNotificationReceived(Notification notification) {

    }


    @Override
    public void performEnrollment(Notification notification, DataPayload payload) throws TeeException {
        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        // As in performUpdate, the payload is kept on the instance for startSession to place in
        // the enrollment request.
        this.payloadData = payload.getPayload();
        this.startSession(notification, this.teeSession.getConfig(), SpPaRequest.Type.ENROLLMENT);

    }


    /**
     * verifyData, checkData and getByteResult all return 0 without inspecting their argument.
     */
    @Override
    public int verifyData(byte[] data) {

        return 0;
    }

    @Override
    public int checkData(byte[] data) {

        return 0;
    }

    @Override
    public int getByteResult(byte value) {

        return 0;
    }

    /**
     * Only a running session can be stopped. The busy check releases busyLock before scheduling,
     * and StopScheduler ignores a second request while one is pending. Example: scheduleStop(2000)
     * during a session queues the stop task to run two seconds later.
     */
    @Override
    public void scheduleStop(long delay) {
        synchronized (busyLock) {
            if (!isBusy) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "SpPa is not running. Stop session request failed.");
                }
                return;
            }
        }
        if (DebugConfig.debugEnabled) {
            Log.d(TAG, "Scheduling session stop for " + delay + "ms");
        }

        sessionStopper.schedule(delay);
    }

    public void startSession(Notification notification, TeeServiceConfig serviceConfig, SpPaRequest.Type type)
            throws TeeException {
        // The wrapper posts callbacks to the main looper, so the caller's Notification runs on the
        // main thread rather than on this one.
        InternalNotificationHandler handler = new InternalNotificationHandler(notification);
        if (handler == null) {
            throw new IllegalArgumentException("Notification can not be null");
        }

        // Check if service is busy
        synchronized (busyLock) {
            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "Checking if SPPA is busy...");
            }

            if (isBusy) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "SPPA is busy.");
                }
                // A second caller gets end code 5107 through its own handler and returns without
                // an exception. The running session's handler stays in place.
                handler.notifyEnd(5107);
                return;
            }

            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "SPPA is not busy. Setting isBusy to true");
            }
            isBusy = true;
            // Set under busyLock, so onProgress and processTsmRequest use the handler of the
            // session that holds the busy flag.
            this.notificationHandler = handler;
        }

        try {
            validateParameters(serviceConfig);

            // Depends on rootPaConnection having been set by processSession.
            DeviceInfo deviceInfo = rootPaConnection.getDeviceInfo(context);

            SpPaRequest request = null;
            // ENROLLMENT and UPDATE carry payloadData, which may be null or left over from an
            // earlier call; UNENROLLMENT sends no payload.
            if (type == SpPaRequest.Type.ENROLLMENT) {
                request = SpPaRequestFactory.createEnrollmentRequest(
                        serviceConfig.getServiceId(), deviceInfo, this.payloadData);
            } else if (type == SpPaRequest.Type.UNENROLLMENT) {
                // UNENROLL
                request = SpPaRequestFactory.createUnenrollmentRequest(serviceConfig.getServiceId(), deviceInfo);
            } else if (type == SpPaRequest.Type.UPDATE) {
                // UPDATE
                request = SpPaRequestFactory.createUpdateRequest(
                        serviceConfig.getServiceId(), deviceInfo, this.payloadData);
            }
            else {
                Log.e(this.TAG, "This should never executed");
            }

            // Cleared before executeRequest so a stop left over from an earlier session does not
            // abort this one.
            synchronized (stopSessionFlag) {
                stopSessionFlag = false;
            }

            executeRequest(notificationHandler, serviceConfig, request);
        } catch (TeeException e) {
            // The caller is told through notifyEnd, and the exception is rethrown with the same
            // code but without the original cause.
            int errorCode = e.getErrorCode();
            if (DebugConfig.debugEnabled) {
                Log.e(TAG, "Error encountered: " + errorCode, e);
            }
            notificationHandler.notifyEnd(errorCode);
            throw new TeeException("startSession operation failed", errorCode);
        } finally {
            // Runs after success and after failure: it drops any pending stop, asks the Root PA to
            // release its lock for this app's uid, and only then frees isBusy.
            sessionStopper.cancel();
            releaseLock();
            synchronized (busyLock) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "SPPA session finished. Setting isBusy to false");
                }
                isBusy = false;
            }
        }
    }

    private void releaseLock() {
        if (rootPaConnection.getRootPa() != null) {
            try {
                // A failure here is only logged, so it never replaces the session's own result.
                SessionResult res = rootPaConnection.getRootPa().releaseLock(com.calnelio.tee.agentlibrary.util.DeviceInfo.getUid());
                if (DebugConfig.debugEnabled) {
                    Log.w(TAG, "Release lock success:" + res.isSuccess());
                }
            } catch (RemoteException e) {
                if (DebugConfig.debugEnabled) {
                    Log.w(TAG, "Failed to release lock from Root PA", e);
                }
            }
        }
    }


    /**
     * Turns notifyEnd and notifyProgress calls from any thread into messages handled on the main
     * looper. There they reach the delegate in the order they were posted.
     */
    public class InternalNotificationHandler implements Handler.Callback, Notification {
        public static final int MSG_END = 101;
        public static final int MSG_PROGRESS = 102;

        public final transient Handler handler;

        public final transient Notification delegate;

        public static final String LOG_TAG = "InternalNotification";

        public InternalNotificationHandler(Notification notification) {
            Context context = AndroidContextResolver.getContext();
            // Uses the context from AndroidContextResolver, not the service's, to find the main
            // looper.
            this.handler = new Handler(context.getMainLooper(), this);
            this.delegate = notification;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, "Handling message:" + msg.what + " Thread:" + Thread.currentThread().getName());
            }

            if (msg.what == MSG_END) {
                int returnCode = msg.arg1;
                Log.d(LOG_TAG, "Return code:" + msg.arg1);
                delegate.notifyEnd(returnCode);
            } else {
                if (DebugConfig.debugEnabled) {
                    Log.d(LOG_TAG, "Progress:" + msg.obj);
                }
                ProgressState progress = (ProgressState) msg.obj;
                delegate.notifyProgress(progress);
            }
            return true;
        }

        @Override
        public void notifyEnd(int code) {
            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, "Received notifyEnd: " + code);
            }
            Message msg = new Message();
            msg.what = MSG_END;
            msg.arg1 = code;
            handler.sendMessage(msg);
        }

        @Override
        public void notifyProgress(ProgressState progress) {
            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, "Received notifyProgress: " + progress);
            }
            Message msg = new Message();
            msg.what = MSG_PROGRESS;
            msg.obj = progress;
            handler.sendMessage(msg);
        }
    }


    /** The stop flag, read and set by the stop task, which also locks on it. */
    public static Boolean getStopSessionFlag(SppaTsmService service) {
        return service.stopSessionFlag;
    }

    public static void setStopSessionFlag(SppaTsmService service, boolean stop) {
        service.stopSessionFlag = stop;
    }

    /**
     * Holds at most one pending stop. scheduled records whether an executor with a queued
     * SessionStopTask exists.
     */
    public class StopScheduler {
        public transient boolean scheduled = false;

        public transient ScheduledThreadPoolExecutor executor;

        /** The service whose session this scheduler stops. */
        public final SppaTsmService service = SppaTsmService.this;

        /**
         * Takes the scheduler's own monitor, the same one schedule and cancel hold, so this update
         * never interleaves with them.
         */
        public static void setScheduled(StopScheduler scheduler, boolean scheduled) {
            synchronized (scheduler) {
                scheduler.scheduled = scheduled;
            }
        }

        public synchronized void schedule(long delay) {
            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "triggered?" + scheduled);
            }
            if (scheduled) {
                return;
            }

            // Each stop gets a new single-thread executor. cancel shuts that executor down, so it
            // is never reused.
            executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(new SessionStopTask(this), delay, TimeUnit.MILLISECONDS);

            scheduled = true;
        }

        public synchronized void cancel() {
            if (!scheduled) {
                return;
            }

            // shutdownNow drops the queued task and tries to interrupt it if it is already
            // running. Resetting scheduled lets the next session schedule a stop again.
            executor.shutdownNow();
            scheduled = false;
        }
    }

}
