package com.calnelio.softtee.agentlibrary.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrotec.teecompatibility.bsa.BsaService;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.softtee.agentlibrary.proxy.protocol.DeviceInfo;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.softtee.agentlibrary.proxy.protocol.TsmRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequestBuilder;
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

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The main SPPA implementation. The client-server communication is performed using HTTP protocol. The format of
 * messages between client and server, using the HTTP body, is JSON.
 */
public final class SppaTsmService implements ISpPaService {

	public static final String TAG = "SppaTsmService";
	/**
	 * SPPA configuration, loaded from the config store and merged with the preferences.
	 **/
	public transient TeeSpConfig teeParams;

	/*
	 * Holds the current session busy state. True means that a session is already started.
	 */
	public transient Boolean isBusy = false;

	/**
	 * Current TEE session
	 **/
	public transient TeeClientProxy teeSession;

	/*
	 * Payload to be sent to server during enrollment
	 */
	public transient byte[] payload = null;

	/* Saves the type of tee command to be sent to TEE for processing */
	public transient Utils.TEE_TYPE teeType = Utils.TEE_TYPE.WELROTEC_SOFTTEE;

	/* Reference for BSA Service. */
	public BsaService welrotecBsa = null;

	/* Current application context */
	public transient final Context context;

	/* Current session notifications */
	public transient MessageNotifier currentNotification;

	/* stop session flag */
	public transient Boolean stopSessionFlag = false;

	public final transient SessionStopScheduler sessionStopScheduler = new SessionStopScheduler();

	/**
	 * Config is read from the config store and merged with the saved preferences when any exist.
	 * If loading throws IOException, only the stack trace is printed and teeParams stays unset,
	 * but the BSA service is still created.
	 */
	public SppaTsmService(Context context) {
		this.context = context;
		try {
			TeeSpConfig parameters = TeeConfigStore.loadConfig(context, Utils.TEE_TYPE.WELROTEC_SOFTTEE);
			TeeSpConfig prefParams = AppConfigUtil.loadFromPreferences(context, Utils.TEE_TYPE.WELROTEC_SOFTTEE);
			if (prefParams != null) {
				this.teeParams = Utils.mergeConfig(parameters, prefParams);
			} else {
				this.teeParams = parameters;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		welrotecBsa = new BsaService(context);
	}

	/**
	 * Implements the device registration gesture preInstallation method by delegating to the BSA service.
	 * 
	 * @return the BSA service status result
	 */
	@Override
	public int perform_preInstallation() {
		return welrotecBsa.preInstallation();
	}

	/**
	 * Implements the device registration gesture bootstrap method. Performs a bootstrap with the server through the
	 * BSA service.
	 * 
	 * @param notification
	 *            Will be used to notify application about the in-progress state.
	 * @throws TeeException
	 *             if the bootstrap failed
	 */
	@Override
	public void perform_performBootstrap(Notification notification) throws TeeException {
		// initializeSession must have run first, because the SUID comes from teeSession and is
		// handed to the admin singleton before the bootstrap starts.
		TeeServiceConfig sessionParams = teeParams.getConfig();
		SoftTeeAdmin admin = SoftTeeAdmin.getInstance();
		admin.setTeeId(this.teeSession.getSuidBytes());
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "bootstrap started");
		}
		boolean result = welrotecBsa.performBootstrap(new MessageNotifier(notification), sessionParams.getSeUrl(),
				sessionParams.getServiceId());
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "bootstrap exitted");
		}
		// A false result becomes error 5001. startSession treats 5001 as one of the codes that
		// trigger its disconnect check.
		if (!result) {
			throw new TeeException("Error during bootstrap", 5001);
		}

	}

	/**
	 * Implements the device registration gesture bootstrapStatus method by delegating to the BSA service.
	 * 
	 * @return the current bootstrap status
	 */
	@Override
	public int perform_bootstrapStatus() {
		return welrotecBsa.bootstrapStatus();
	}

	/**
	 * Implements the device registration gesture setDataForER method. Sets the user data in the TEE admin.
	 * 
	 * @param dwDataForER
	 *            the user data to set
	 * @return the TEE admin status result
	 */
	@Override
	public int perform_setDataForER(byte[] dwDataForER) {
		SoftTeeAdmin admin = SoftTeeAdmin.getInstance();
		return admin._setUserData(dwDataForER);
	}

	/**
	 * Triggers session initialization prior to calling one of the "perform..." callbacks.
	 */
	@Override
	public void initializeSession() {
		teeSession = TeeClientProxy.getInstance();
	}

	/**
	 * Schedules the stop of the running session after the given delay in milliseconds.
	 */
	@Override
	public void stopSession(long stopTime) {
		// A stop is only scheduled while a session is running. Otherwise the request is dropped
		// with just a debug log.
		synchronized (this) {
			if (!isBusy) {
				if (DebugConfig.debugEnabled) {
					Log.d(TAG, "SpPa is not running. Stop session request failed.");
				}
				return;
			}
		}
		if (DebugConfig.debugEnabled) {
			Log.d(TAG, "Scheduling session stop for " + stopTime + "ms");
		}

		sessionStopScheduler.schedule(stopTime);

	}

	/**
	 * Returns the service version.
	 */
	@Override
	public String getServiceVersion() {
		String result = null;
		result = Utils.getServiceVersion();

		return result;
	}

	/**
	 * Counts as registered only when a TA id is configured and sending it to the TEE returns 0. A
	 * null TA id gives false without touching the session.
	 */
	private boolean isRegistered() {
		boolean result = false;
		byte[] taId = getTaId();
		if (taId != null) {
			result = (perform_request(taId) == 0);
		}
		return result;
	}

	/**
	 * Returns the device identity built from the SUID and the service id.
	 * 
	 * @throws TeeException
	 *             if the device id can not be retrieved
	 */
	@Override
	public CallerIdentity getDevId() throws TeeException {
		// A null SUID is reported as 5204 instead of building an identity from it.
		int appId = teeParams.getConfig().getServiceId();
		byte[] teeId = teeSession.getSuidBytes();
		if (teeId == null) {
			throw new TeeException("Failed to retrieve device id", 5204);
		}
		return new CallerIdentity(teeId, appId);
	}

	/**
	 * Returns the SHA-256 hash of the device SUID, or an empty array on failure.
	 */
	@Override
	public byte[] getHashedDevId() {
		// This takes the singleton again, so it works without a prior initializeSession. A null
		// SUID makes digest throw a NullPointerException, which is caught here. That case and a
		// missing SHA-256 provider both return a zero-length array.
		teeSession = TeeClientProxy.getInstance();
		byte[] suid = teeSession.getSuidBytes();
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "suid Hex: " + HexStringHelper.convertBytesToHex(suid));
		}
		byte[] hash = new byte[0];

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			hash = digest.digest(suid);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException np) {
			np.printStackTrace();
		}
		return hash;
	}

	/**
	 * Returns the TA id from the service configuration.
	 */
	@Override
	public byte[] getTaId() {
		return teeParams.getConfig().getTaId();
	}

	/**
	 * Returns the current card content structure value from the TEE session.
	 */
	@Override
	public int getCurrentCRS() {
		return teeSession.getCurrentCardContentStructure();
	}

	/**
	 * Bootstrap runs only when the BSA service says it is not done. A failed bootstrap ends the
	 * call with error 5001 and no notifyEnd from here. Enrollment sends whatever payload the
	 * last DataPayload call stored, or null if there was none.
	 */
	@Override
	public void perform_enroll(Notification notification, TeeServiceConfig serviceParams) throws TeeException {
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform enrollment");
		}
		TeeServiceConfig sessionParams = teeParams.getConfig();
		boolean bootstrapResult = true;
		if (!welrotecBsa.isBootstrapDone()) {
			SoftTeeAdmin admin = SoftTeeAdmin.getInstance();
			admin.setTeeId(this.teeSession.getSuidBytes());
			bootstrapResult = welrotecBsa.performBootstrap(new MessageNotifier(notification),
					sessionParams.getSeUrl(), sessionParams.getServiceId());
			if (!bootstrapResult) {
				throw new TeeException("Error during bootstrap", 5001);
			}
		}
		if (bootstrapResult) {
			startSession(notification, sessionParams, SpPaRequest.Type.ENROLLMENT);
		}

	}

	/**
	 * Sends the given buffer to the TEE session.
	 * 
	 * @param buffer
	 *            the buffer to be sent
	 */
	@Override
	public int perform_request(byte[] buffer) {
		// Returns the TEE send result as is. isRegistered treats 0 as success.
		return teeSession.sendBuffer(buffer);

	}

	@Override
	public void perform_upgrade(Notification notification) throws TeeException {
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform enrollment");
		}
		TeeServiceConfig sessionParams = teeParams.getConfig();
		startSession(notification, sessionParams, SpPaRequest.Type.UPDATE);
	}

	@Override
	public void perform_unenroll(Notification notification) throws TeeException {
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform enrollment");
		}
		TeeServiceConfig sessionParams = teeParams.getConfig();
		startSession(notification, sessionParams, SpPaRequest.Type.UNENROLLMENT);

	}

	/**
	 * The payload is kept in a field so startSession can read it. It stays there for later calls
	 * that take no payload.
	 */
	@Override
	public void perform_enroll(Notification notification, DataPayload payload) throws TeeException {
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform enrollment");
		}
		this.payload = payload.getPayload();
		TeeServiceConfig sessionParams = teeParams.getConfig();
		startSession(notification, sessionParams, SpPaRequest.Type.ENROLLMENT);
	}

	@Override
	public void perform_upgrade(Notification notification, DataPayload payload) throws TeeException {
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform enrollment");
		}
		this.payload = payload.getPayload();
		TeeServiceConfig sessionParams = teeParams.getConfig();
		startSession(notification, sessionParams, SpPaRequest.Type.UPDATE);
	}

	/**
	 * A concurrent call gets notifyEnd(5107) and returns without throwing. That return comes
	 * before the try, so it never clears the running session's busy flag.
	 */
	public void startSession(Notification externalNotification, TeeServiceConfig serviceParams, SpPaRequest.Type type)
			throws TeeException {
		/*
		 * Initialize inprogress internal notification and save it in the local variable, so that other methods have
		 * easier access to the notifications.
		 */
		MessageNotifier notifier = new MessageNotifier(externalNotification);
		if (notifier == null) {
			throw new IllegalArgumentException("Notification can not be null");
		}
		synchronized (this) {
			if (DebugConfig.debugEnabled) {
				Log.d(TAG, "Checking if SPPA is busy...");
			}
			if (isBusy) {
				if (DebugConfig.debugEnabled) {
					Log.d(TAG, "SPPA is busy.");
				}
				notifier.notifyEnd(5107);
				return;
			} else {
				if (DebugConfig.debugEnabled) {
					Log.d(TAG, "SPPA is not busy. Setting isBusy to true");
				}
				isBusy = true;
				currentNotification = notifier;
			}
		}

		try {
			// Invalid parameters throw IllegalArgumentException, which the TeeException handler
			// does not catch. No notifyEnd is sent, but the finally block still clears isBusy.
			validateSessionParameters(serviceParams);
			refreshTeeSession(serviceParams.getSeUrl());
			DeviceInfo deviceInfo = teeSession.createDeviceInfo(context);
			SpPaRequest request = null;
			if (type == SpPaRequest.Type.ENROLLMENT) {
				request = SpPaRequestBuilder.createEnrollmentRequest(serviceParams.getServiceId(), deviceInfo,
						this.payload);
			} else if (type == SpPaRequest.Type.UNENROLLMENT) {
				request = SpPaRequestBuilder.createUnenrollmentRequest(serviceParams.getServiceId(), deviceInfo);
			} else if (type == SpPaRequest.Type.UPDATE) {
				request = SpPaRequestBuilder.createUpdateRequest(serviceParams.getServiceId(), deviceInfo,
						this.payload);
			} else {
				Log.e(TAG, "This should never executed");
			}
			// Clears any stop request left over from an earlier session before the exchange
			// begins.
			synchronized (stopSessionFlag) {
				stopSessionFlag = false;
			}
			runSpPaSession(currentNotification, serviceParams, request);
		} catch (TeeException ige) {
			int errorCode = ige.getErrorCode();
			// For these four codes, the TEE session is disconnected when the admin bootstrap
			// status is 2 and the TA answers. The caller then gets both notifyEnd with the code
			// and an exception carrying the same code.
			if (errorCode == 5003 || errorCode == 5001 || errorCode == 5006 || errorCode == 1105) {
				SoftTeeAdmin admin = SoftTeeAdmin.getInstance();
				if (admin._bootstrapStatus() == 2) {
					if (isRegistered()) {
						teeSession.disconnect();
					}
				}
			}
			if (DebugConfig.debugEnabled) {
				Log.e(TAG, "Error encountered: " + errorCode, ige);
			}
			currentNotification.notifyEnd(errorCode);
			throw new TeeException("startSession operation failed", errorCode);
		} finally {
			// Cancels a pending stop so it cannot fire into the next session, then frees the
			// service for another startSession.
			sessionStopScheduler.disableStop();
			synchronized (this) {
				if (DebugConfig.debugEnabled) {
					Log.d(TAG, "SPPA session finished. Setting isBusy to false");
				}
				isBusy = false;
			}
		}
	}

	/**
	 * Validates session parameters
	 * 
	 * @param sessionParams
	 *            instance of session parameters to be validated.
	 */
	private void validateSessionParameters(TeeServiceConfig sessionParams) {
		if (sessionParams == null) {
			throw new IllegalArgumentException("SessionParameters can not be null");
		}

		if (sessionParams.getSeUrl() == null || sessionParams.getTsmUrl() == null) {

			throw new IllegalArgumentException("Service Enabler and Tsm urls can not be null");
		}

	}

	/**
	 * Processes the response received from the server and keeps exchanging requests until the server reports the end
	 * of the session.
	 * 
	 * @param response
	 *            The response received from the server.
	 * @param serviceParams
	 *            Session parameters used for the connection.
	 * @param callerID
	 *            The identity of the device.
	 * @throws TeeException
	 */
	private void processSpPaResponse(SpPaResponse response, TeeServiceConfig serviceParams, CallerIdentity callerID)
			throws TeeException {
		if (DebugConfig.debugEnabled) {
			Log.d(TAG, "processSpPaResponse started...");
		}

		long nResult;

		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform loop");
		}

		// A nonzero timestamp result ends processing with an exception carrying that result, and
		// the TEE session is not released on this path.
		if ((nResult = teeSession.getTimestamp()) != 0) {

			if (DebugConfig.debugEnabled) {
				Log.e(TAG, "Error encountered during InitializeContext nResult: " + nResult);
			}
			throw new TeeException("Error during InitializeContext", (int) nResult);

		}
		teeSession.getAvailableSpace();
		/* Set the command count to 0 */
		teeSession.setCommandCount(0);
		if (nResult != 0) {
			if (DebugConfig.debugEnabled) {
				Log.e(TAG, "Error encountered during OpenSession nResult: " + nResult);
			}
			return;

		}
		SpPaRequest request = null;

		boolean sppaStatus = true;

		// The loop runs while the server status is 0 and the server has not sent FINISHED; a
		// missing request is rejected with 5108. A pending stop is checked once per round and aborts with 5101.
		while ((response.getStatus() == 0) && sppaStatus == true
				&& (response.getTsmRequest() == null
						|| response.getTsmRequest().getTsmCmd() != TsmRequest.TsmCommand.FINISHED)) {

			synchronized (stopSessionFlag) {
				if (DebugConfig.debugEnabled) {
					Log.d(TAG, "stopSessionFlag:" + stopSessionFlag);
				}

				if (stopSessionFlag) {
					if (DebugConfig.debugEnabled) {
						Log.d(TAG, "Stopping session");
					}
					teeSession.release();
					teeSession.closeSession();
					throw new TeeException("Session was stopped", 5101);
				}
			}
			// When the processor produces nothing, the previous request object is sent again.
			try {
				request = processTsmRequest(response, request, response.getSir());
			} catch (TeeException ige) {
				teeSession.release();
				teeSession.closeSession();
				throw ige;
			}
			if (request == null) {
				sppaStatus = false;
			} else {

				try {
					response = SpPaConnection.sendRequest(request, serviceParams, callerID);

				} catch (TeeException ige) {
					if (DebugConfig.debugEnabled) {
						Log.d(TAG, "processSpPaResponse: throws exception");
					}
					// Releases and closes the TEE session before rethrowing, so a network failure
					// does not leave it open.
					teeSession.release();
					teeSession.closeSession();
					Log.d(TAG, "Throwing SpPaException");
					throw ige;
				}

			}
		}
		teeSession.release();
		teeSession.closeSession();

		// Runs after the TEE session is closed. A nonzero server status becomes the error code of
		// the exception.
		if (response.getStatus() != 0) {
			throw new TeeException("Response server is not okay", response.getStatus());
		}
	}

	/**
	 * Refreshes the TEE session.
	 */
	public void refreshTeeSession(String seUrl) {
		this.teeSession = TeeClientProxy.getInstance();
	}

	/**
	 * Processes the request received from the server-side component.
	 * 
	 * @param spPaResponse
	 *            Response instance received from server.
	 * @param lastRequest
	 *            The last request instance which has been sent to server.
	 * @param sir
	 *            The sir value of the response.
	 * @return the next request, the last request if none was produced, or null when the session is finished
	 * @throws TeeException
	 */
	private SpPaRequest processTsmRequest(SpPaResponse spPaResponse, SpPaRequest lastRequest, long sir)
			throws TeeException {
		SpPaRequest response = null;
		if (DebugConfig.debugEnabled) {
			Log.i(TAG, "Perform processTsmRequest");
		}
		TsmRequest tsmRequest = spPaResponse.getTsmRequest();
		if (tsmRequest == null) {
			throw new TeeException("Tsm request can not be null", 5108);
		}
		// FINISHED is reported as progress, and the null return ends the exchange loop.
		if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.FINISHED)) {

			currentNotification.notifyProgress(ProgressState.FINISHED);
			return null;
		}
		response = TsmCommandProcessor.processRequest(tsmRequest, teeSession, spPaResponse, sir,
				spPaResponse.getServiceVersion(), currentNotification);
		if (response == null) {
			return lastRequest;
		}

		return response;
	}

	/**
	 * The first request is sent here and the loop runs in processSpPaResponse. notifyEnd(0) is
	 * sent only if neither step throws.
	 */
	private void runSpPaSession(Notification notification, TeeServiceConfig serviceParams, SpPaRequest request)
			throws TeeException {
		notification.notifyProgress(ProgressState.CONNECTING_SM);
		CallerIdentity callerID = getDevId();
		SpPaResponse response = SpPaConnection.sendRequest(request, serviceParams, callerID);
		processSpPaResponse(response, serviceParams, callerID);
		notification.notifyEnd(0);
	}

	/* Not supported by this agent. */
	@Override
	public int resetTEE(byte force) {
		return -1;
	}

	/**
	 * Wraps the caller's Notification and reposts every call to the main looper. The delegate
	 * therefore always runs on the main thread, in the order the calls were made.
	 */
	public class MessageNotifier implements Handler.Callback, Notification {
		public static final String TAG = "InternalNotification";

		public static final int MSG_END = 101;
		public static final int MSG_PROGRESS = 102;

		public final transient Notification delegate;
		public final transient Handler handler;

		public MessageNotifier(Notification notification) {
			delegate = notification;
			handler = new Handler(AndroidContextResolver.getContext().getMainLooper(), this);

		}

		@Override
		public boolean handleMessage(Message msg) {
			if (DebugConfig.debugEnabled) {
				Log.d(TAG, "Handling message:" + msg.what + " Thread:" + Thread.currentThread().getName());
			}
			// Every message other than MSG_END is treated as progress, and obj must be a
			// ProgressState.
			if (msg.what == MSG_END) {
				int result = msg.arg1;
				Log.d(TAG, "Return code:" + msg.arg1);
				delegate.notifyEnd(result);
			} else {
				if (DebugConfig.debugEnabled) {
					Log.d(TAG, "Progress:" + msg.obj);
				}
				ProgressState progress = (ProgressState) msg.obj;
				delegate.notifyProgress(progress);
			}
			return true;
		}

		@Override
		public void notifyEnd(int rc) {
			if (DebugConfig.debugEnabled) {
				Log.d(TAG, "Received notifyEnd: " + rc);
			}
			Message msg = new Message();
			msg.what = MSG_END;
			msg.arg1 = rc;
			handler.sendMessage(msg);

		}

		@Override
		public void notifyProgress(ProgressState progressNote) {
			if (DebugConfig.debugEnabled) {
				Log.d(TAG, "Received notifyProgress: " + progressNote);
			}
			Message msg = new Message();
			msg.what = MSG_PROGRESS;
			msg.obj = progressNote;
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
	 * Keeps at most one pending stop. Further schedule calls are ignored until disableStop runs.
	 */
	public class SessionStopScheduler {

		public transient boolean scheduled = false;

		public transient ScheduledThreadPoolExecutor executor;

		/** The service whose session this scheduler stops. */
		public final SppaTsmService service = SppaTsmService.this;

		public static void setScheduled(SessionStopScheduler scheduler, boolean scheduled) {
			synchronized (scheduler) {
				scheduler.scheduled = scheduled;
			}
		}

		public SessionStopScheduler() {
			super();
		}

		public synchronized void schedule(long stopTime) {
			if (DebugConfig.debugEnabled) {
				Log.d(TAG, "triggered?" + this.scheduled);
			}
			if (this.scheduled) {
				return;
			}
			// Each schedule creates a new single-thread executor, because shutdownNow in
			// disableStop leaves the old one unusable.
			this.executor = new ScheduledThreadPoolExecutor(1);
			executor.schedule(new StopSessionRunnable(this), stopTime, TimeUnit.MILLISECONDS);
			this.scheduled = true;
		}

		/**
		 * Does nothing when nothing is scheduled. Otherwise it cancels the pending task and
		 * interrupts it if it has already started.
		 */
		public synchronized void disableStop() {

			if (!this.scheduled) {
				return;
			}
			executor.shutdownNow();
			this.scheduled = false;

		}
	}

}
