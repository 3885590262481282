package com.obvobex.sdk;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InBlueLibListener;
import com.jallazo.inblue.sdk.Vehicle;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that drives SDK init (environment, push id, inblue lib), user initialization, key
 * refresh and listener notifications. init takes effect once until destroyService or retryInit.
 */
public class MIBManager {
    /** Singleton instance */
    public static MIBManager instance;

    /** log tag */
    public static final String TAG = "MIBManager";

    /**
     * The version of the SDK</br>
     * Change the version here to set a new version
     */
    private static final String _mibSDKVersion = "4.6.7";

    /** Listeners */
    public ICommand command;
    public IOnGetResponse getResponseListener;
    public IOnPostResponse postResponseListener;
    public IOnPatchResponse patchResponseListener;

    /** Other fields */
    public static String sessionId;
    public static String mibFsUserToken;
    public String token;
    public Context context;
    /**
     * Shared by all instances and created on first use by addLogContext.
     */
    public static JSONObject logContext;
    public boolean initCalled = false;
    public boolean contextStartedFlag = false;
    public MIBEnv.MIBEnvironment environment;
    public MIBListener listener;
    public ValueObserver<String> pushIdPoller;
    public ValueObserver<Boolean> inblueInitPoller;
    public InBlueLib inblueLib;
    public boolean sdkInitialized = false;
    public Date initDate;
    /**
     * Guards refreshKeys against concurrent requests; see notifyRefreshKeys for what clears it.
     */
    public boolean refreshingKeys = false;
    /**
     * This class only ever sets it to true.
     */
    public boolean keysUpdatePending;
    public DelayedAction keyTimer;
    /** Set once a push for the SDK has arrived (MIBFirebaseService). */
    public boolean pushReceived;

    // Notify init ended and send a success event only the first time
    public static boolean initSuccessSent;
    public static boolean inblueLogEnabled;

    // App data
    public String keyUserId;
    public boolean forceInstallTa;

    /** Log level applied to the inblue lib */
    public static MIBLog.Level logLevel = MIBLog.Level.VERBOSE;
    public boolean readyNotified;
    /**
     * Counts consecutive HTTP 500 answers to user initialization; reset on success or when giving
     * up.
     */
    public int retryCount = 0;

    @Deprecated
    public enum MIBLibState {
        INITIALIZING, NOT_INITIALIZED, PIN_CODE_NOT_SET, PIN_CODE_BLOCKED, PUK_CODE_BLOCKED, READY, TA_NOT_DEPLOYED, TA_READY_FOR_INSTALLATION, TA_INSTALLING, TA_FINALIZING, TA_PERSONALIZING, TA_UPDATING, UNKNOWN
    }

    /**
     * Static settings that only forward values to the command, cache, TA and vehicle components.
     */
    public static class Configuration {

        /**
         * Set the maximum delay between two inblue calls to refresh the synchronization data cache </br>
         * Other calls will use the cache instead of fetching the data on vehicle
         *
         * @param delayInMs: the delay in ms
         */
        public static void setMaxDelayToRefreshSyncDataCache(int delayInMs) {
            MIBLog.info(TAG, "setMaxDelayToRefreshSyncDataCache: " + delayInMs + "ms");
            MIBSyncData.setMaxAge(delayInMs);
        }

        /**
         * Get the maximum delay between two inblue calls to refresh the synchronization data cache </br>
         *
         * @return the delay in ms
         */
        public static int getMaxDelayToRefreshSyncDataCache() {
            return MIBSyncData.getMaxAge();
        }

        /**
         * Set the delay to wait for a vehicle to be ready after a command.
         * 
         * @param timeInMs: the delay in ms
         */
        public static void setDelayWaitForVehicleReady(int timeInMs) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "setDelayWaitForVehicleReady: " + timeInMs);
            MIBCommand.setActionDelayMs(timeInMs);
        }

        /**
         * Get the delay to wait for a vehicle to be ready after a command.
         * 
         * @return timeInMs the delay in ms
         */
        public static int getDelayWaitForVehicleReady() {
            return MIBCommand.getActionDelayMs();
        }

        /**
         * Set the maximum retry of commands to the vehicle.
         * 
         * @param max the max number of retry
         */
        public static void setCommandVehicleMaxRetry(int max) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "SetCommandVehicleMaxRetry: " + max);
            MIBCommand.setMaxTries(max);
        }

        /**
         * Get the maximum retry of commands to the vehicle.
         * 
         * @return max the max number of retry
         */
        public static int getCommandVehicleMaxRetry() {
            return MIBCommand.getMaxTries();
        }

        /**
         * Set the maximum retry of vehicle data request (LCT or VCD...).
         * 
         * @param max the max number of retry
         */
        public static void setRequestDataVehicleMaxRetry(int max) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "setRequestDataVehicleMaxRetry: " + max);
            MIBCommand.setMaxDataRequestTries(max);
        }

        /**
         * Get the maximum retry of vehicle data request (LCT or VCD...).
         * 
         * @return max the max number of retry
         */
        public static int getRequestDataVehicleMaxRetry() {
            return MIBCommand.getMaxDataRequestTries();
        }

        /**
         * Set the maximum time to wait for a response of a command to the vehicle.
         * 
         * @param seconds the timeout value
         */
        public static void setCommandVehicleTimeOut(int seconds) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "setCommandVehicleTimeOut: " + seconds);
            MIBCommand.setMaxDelayMs(seconds * 1000);
        }

        /**
         * Get the maximum time to wait for a response of a command to the vehicle.
         * 
         * @return the timeout value
         */
        public static int getCommandVehicleTimeOut() {
            return MIBCommand.getMaxDelayMs() / 1000;
        }

        /**
         * Set the maximum time to wait for the TA to be installed.
         * 
         * @param seconds the timeout value
         */
        public static void setTaInstallationTimeOut(int seconds) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "setTaInstallationTimeOut: " + seconds);
            MIBTa.getInstance().setTimeout(seconds * 1000);
        }

        /**
         * Get the maximum time to wait for the TA to be installed.
         * 
         * @return the timeout value
         */
        public static int getTaInstallationTimeOut() {
            MIBLog.trace(TAG);
            return MIBTa.getInstance().getTimeout() / 1000;
        }

        /**
         * Set the delay to notify the vehicle out of range in live tracking
         *
         * @param delayInMs the delay in ms
         */
        public static void setVehicleOutOfRangeDelay(int delayInMs) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "setVehicleOutOfRangeDelay: " + delayInMs + "ms");
            MIBVehicle.outOfRangeDelay = delayInMs;
        }

        /**
         * Get the delay to notify the vehicle out of range in live tracking
         *
         * @return delayInMs the delay in ms
         */
        public static int getVehicleOutOfRangeDelay() {
            return MIBVehicle.outOfRangeDelay;
        }

        /**
         * Set the delay between each cycle to send logs to server
         * 
         * @param timeoutInMs: the delay in ms
         */
        public static void setDelayRemoteLogForeground(int timeoutInMs) throws MIBException {
            MIBLog.info(TAG, "setDelayRemoteLogWhenAppRunning: " + timeoutInMs + "ms");
            KeyValueStore.put("DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT", timeoutInMs);
        }

        /**
         * Get the delay between each cycle to send logs to server
         * 
         * @return delayInMs: the delay in ms
         */
        public static long getDelayRemoteLogForeground() {
            Long timeoutInMs = null;

            try {
                timeoutInMs = KeyValueStore.getLong("DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT");

            } catch (MIBException e) {
                MIBLog.exception(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY settings", e);
            }

            // No stored value, or a failed read, falls back to 30000 ms (30 s).
            if (timeoutInMs == null) {
                return 30000;
            }

            return timeoutInMs;
        }

        /**
         * Set the delay between each cycle to send logs to server
         * 
         * @param timeoutInMs: the delay in ms
         */
        public static void setDelayRemoteLogBackground(int timeoutInMs) throws MIBException {
            MIBLog.info(TAG, "setDelayRemoteLogWhenAppNotRunning: " + timeoutInMs + "ms");
            KeyValueStore.put("DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT", timeoutInMs);
        }

        /**
         * Get the delay between each cycle to send logs to server
         *
         * @return delayInMs: the delay in ms
         */
        public static long getDelayRemoteLogBackground() {
            Long timeoutInMs = null;

            try {
                timeoutInMs = KeyValueStore.getLong("DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT");
            } catch (MIBException e) {
                MIBLog.exception(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY settings", e);
            }

            if (timeoutInMs == null) {
                // No stored value, or a failed read, falls back to 300000 ms (5 min).
                return 300000;
            }

            return timeoutInMs;
        }
    }

    /**
     * Set the user token of the MIB FS server.
     *
     * @param userToken: the user token
     */
    public static void setMibFsUserToken(String userToken) {
        mibFsUserToken = userToken;
    }

    /**
     * Get the user token of the MIB FS server.
     *
     * @return the user token
     */
    public static String getMibFsUserTokenValue() {
        return mibFsUserToken;
    }

    public static boolean isRemoteLogEnabled() {
        try {
            Boolean value = KeyValueStore.getBoolean("IS_REMOTE_LOG_ENABLED");
            // A missing key counts as disabled.
            return value != null && value;
        } catch (MIBException e) {
            MIBLog.error(TAG, "Cannot get IS_REMOTE_LOG_ENABLED key in shared settings", false);
            return false;
        }
    }

    public static void setRemoteLogEnabled(boolean isRemoteLogEnabled) {
        try {
            KeyValueStore.put("IS_REMOTE_LOG_ENABLED", isRemoteLogEnabled);
        } catch (MIBException e) {
            MIBLog.error(TAG, "failed to add IS_REMOTE_LOG_ENABLED in shared settings", false);
        }
    }

    /**
     * Set a new verbose level for logs
     * @see MIBLog.Level
     * @param levelParam new log level
     */
    public static void setLogLevel(MIBLog.Level levelParam) {
        MIBLog.trace(TAG);
        // Enables inblue logging for any level, NONE included; the new level reaches the lib only
        // at its next init.
        inblueLogEnabled = true;
        logLevel = levelParam;
    }

    /**
     * Set the verbose level for the inblue logs
     *
     * @param verbosity: level of log to enable
     */
    public void setLogVerbosity(MIBLog.Level verbosity) {
        try {
            // verbosity must be non-null; it is stored by enum name and read back through
            // MIBLog.parseLevel.
            KeyValueStore.put("MIB_LOG_LEVEL", verbosity.name());
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot set MIBLogLevel value in shared settings", e, false);
        }
    }

    /**
     * Get the verbose level for the inblue logs
     *
     * @return the level of verbosity for the inblue logs
     */
    public MIBLog.Level getLogVerbosity() {
        try {
            String logVerbosity = KeyValueStore.getString("MIB_LOG_LEVEL");

            // No stored level means DEBUG.
            if (logVerbosity == null) {
                return MIBLog.Level.DEBUG;
            }

            return MIBLog.parseLevel(logVerbosity);

        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot get MIBLogLevel value in shared settings", e, false);
            return MIBLog.Level.DEBUG;
        }
    }

    /**
     * Get the version of the mib SDK
     *
     * @return the version of the mib SDK
     */
    public String getMibSDKVersion() {
        return _mibSDKVersion;
    }

    /**
     * Get the version of the TA
     *
     * @return the version of the TA
     */
    public String getTAVersion() {
        return getInblueInstance().getTaVersion();
    }

    /**
     * Get the version of the Inblue SDK
     *
     * @return the version of the Inblue SDK
     */
    public String getInblueSDKVersion() {
        return getInblueInstance().getVersion();
    }

    /**
     * Get the unique instance inblue
     *
     * @return the unique instance inblue else a runtime exception
     */
    public static synchronized InBlueLib getInblueInstance() {
        // getInstance can create a fresh manager whose inblueLib is null, in which case this
        // throws.
        InBlueLib lib = getInstance().inblueLib;

        if (lib == null) {
            // Unchecked, so getters such as getTAVersion and getInblueSDKVersion also throw before
            // the inblue lib exists.
            throw new RuntimeException("ObvoBex not initialized, wait for onInitLibEnded before processing any action");
        }

        return lib;
    }

    /**
     * Get the unique instance of mibManager, and create one if needed
     *
     * @return the unique instance
     */
    public static synchronized MIBManager getInstance() {
        if (instance == null) {
            instance = new MIBManager();
        }

        return instance;
    }

    /**
     * Initialize the service with mandatory parameters
     *
     * @param obvoBexListener the ObvoBex listener
     * @param baseContext       the current context
     * @param mibToken          the application token
     * @param mibEnvironment    the environment to use for the current application
     * @param mibLogLevel       log level
     * @param isLogFileEnabled  true to enable file caching for logs
     * @throws MIBException if the listener or the basecontext is null
     */
    public void init(MIBListener obvoBexListener, Context baseContext, String mibToken, MIBEnv.MIBEnvironment mibEnvironment, MIBLog.Level mibLogLevel,
            boolean isLogFileEnabled) throws MIBException {
        init(obvoBexListener, baseContext, mibToken, mibEnvironment, mibLogLevel, isLogFileEnabled, false, false, null, null, null, null);
    }

    /**
     * Initialize the service with mandatory parameters
     *
     * @param obvoBexListener the ObvoBex listener
     * @param baseContext       the current context
     * @param mibToken          the application token
     * @param mibEnvironment    the environment to use for the current application
     * @param mibLogLevel       log level
     * @param isLogFileEnabled  true to enable file caching for logs
     * @param isRemoteLogServiceEnabled true to enable remote logs service
     * @throws MIBException if the listener or the basecontext is null
     */

    public void init(MIBListener obvoBexListener, Context baseContext, String mibToken, MIBEnv.MIBEnvironment mibEnvironment, MIBLog.Level mibLogLevel,
            boolean isLogFileEnabled, boolean isRemoteLogServiceEnabled) throws MIBException {
        init(obvoBexListener, baseContext, mibToken, mibEnvironment, mibLogLevel, isLogFileEnabled, isRemoteLogServiceEnabled, false, null, null, null, null);
    }

    /**
     * Initialize the service with mandatory parameters
     *
     * @param obvoBexListener         the ObvoBex listener
     * @param baseContext               the current context
     * @param mibToken                  the application token
     * @param mibEnvironment            the environment to use for the current application
     * @param mibLogLevel               log level
     * @param isLogFileEnabled          true to enable file caching for logs
     * @param isRemoteLogServiceEnabled true to enable remote logs service
     * @param isRemoteLogEnabled        true to send log to server
     * @param iconName                  the name of the icon used by the notification
     *
     * @throws MIBException if the listener or the basecontext is null
     */

    public void init(MIBListener obvoBexListener, Context baseContext, String mibToken, MIBEnv.MIBEnvironment mibEnvironment, MIBLog.Level mibLogLevel,
                     boolean isLogFileEnabled, boolean isRemoteLogServiceEnabled, boolean isRemoteLogEnabled, String iconName, String spCode, String appVersion, String deviceType) throws MIBException {
        // -1 means no icon was found from the name; callInit then falls back to the app icon.
        int iconId = -1;

        if (!MIBHelpers.isEmpty(iconName)) {
            iconId = MIBHelpers.getIconId(baseContext, iconName);
        }

        callInit(obvoBexListener, baseContext, mibToken, mibEnvironment, mibLogLevel, isLogFileEnabled, isRemoteLogServiceEnabled, isRemoteLogEnabled, iconId, spCode, appVersion, deviceType);

    }

    /**
     * Initialize the service with mandatory parameters
     *
     * @param obvoBexListener         the ObvoBex listener
     * @param baseContext               the current context
     * @param mibToken                  the application token
     * @param mibEnvironment            the environment to use for the current application
     * @param mibLogLevel               log level
     * @param isLogFileEnabled          true to enable file caching for logs
     * @param isRemoteLogServiceEnabled true to enable remote logs service
     * @param isRemoteLogEnabled        true to send log to server
     * @param iconId                    the id of icon to show as the notification icon
     * @throws MIBException if the listener or the basecontext is null
     */

    private void callInit(MIBListener obvoBexListener, Context baseContext, String mibToken, MIBEnv.MIBEnvironment mibEnvironment, MIBLog.Level mibLogLevel,
                         boolean isLogFileEnabled, boolean isRemoteLogServiceEnabled, boolean isRemoteLogEnabled, int iconId, String spCode, String appVersion, String deviceType) throws MIBException {
        // mibEnvironment must be non-null: name() is called here, before startInit checks any
        // argument.
        addLogContext("MIB_ENV", mibEnvironment.name());
        addLogContext("SESSION_ID", getSessionId());

        KeyValueStore.init(baseContext);

        if (iconId == -1) {
            MIBLog.debug(TAG, "Use app icon as notification icon");
            iconId = MIBHelpers.getAppIconId(baseContext);
        }

        MIBLog.info(TAG,
                "Call method init: " + " token=***" + ", mibEnvironment=" + mibEnvironment + ", MIBLog.Level=" + mibLogLevel + ", isMIBLogFileEnabled="
                        + isLogFileEnabled + ", isRemoteLogEnabled=" + isRemoteLogEnabled);

        // These settings are persisted before startInit because initContext reads them back
        // through isLogFileEnabled and getLogVerbosity. That happens only on the first initContext
        // of this instance.
        setLogVerbosity(mibLogLevel);
        setLogFileEnabled(isLogFileEnabled);
        // The service flag, not isRemoteLogEnabled, is what gets stored under
        // IS_REMOTE_LOG_ENABLED. retryInit reads it back as isRemoteLogServiceEnabled.
        setRemoteLogEnabled(isRemoteLogServiceEnabled);

        //----- CLOUD REMOTE LOG -----//
        // Remote log is enabled using the MIBRemoteLogService class

        if (isRemoteLogServiceEnabled == false) {
            MIBLog.info(TAG, "The remote log service is disabled");
        }

        // The background service starts only when both flags are true. isRemoteLogEnabled alone
        // only produces the log line below.
        if (isRemoteLogServiceEnabled && isRemoteLogEnabled) {
            MIBRemoteLogService.start(baseContext, iconId, spCode, appVersion, deviceType);
        } else if(isRemoteLogEnabled) {
            MIBLog.info(TAG, "The remote log background mode is disabled.");
        }

        startInit(obvoBexListener, baseContext, mibToken, mibEnvironment);
    }

    /**
     * Check the init parameters, store them and start the environment initialization.
     */
    private void startInit(MIBListener obvoBexListener, Context baseContext, String mibToken, MIBEnv.MIBEnvironment mibEnvironment)
            throws MIBException {

        // Runs before the argument checks and only once per instance, so an init that fails
        // validation still leaves the context marked as started.
        initContext(baseContext);

        MIBLog.trace(TAG);

        // Checked in this order, so the first failing argument decides the error.
        if(MIBHelpers.isEmpty(mibToken)) {
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        } else if (obvoBexListener == null) {
            throw new MIBException(MIBError.Name.OBVOBEX_LISTENER_NULL);
        } else if (baseContext == null) {
            throw new MIBException(MIBError.Name.BASE_CONTEXT_NULL);
        }

        // Cleared even when the call below returns early, so a repeated init call reopens delivery
        // of onInitLibEnded for the run in progress.
        initSuccessSent = false;

        // A second init is ignored, and its arguments are discarded, until destroyService or
        // retryInit clears initCalled.
        if (initCalled) {
            MIBLog.info(TAG, "Init call already performed, do nothing. Use retry init, if you want to force the reinitialization.");
            return;
        }

        // saving init args
        initCalled = true;
        token = mibToken;
        environment = mibEnvironment;
        MIBRemoteLogService.init(baseContext);

        // checkAppUpgrade reads the previously stored SDK version, and saveSdkVersion runs only
        // after it. Swapping the two would compare the current version against itself.
        checkAppUpgrade(baseContext);

        MIBHelpers.saveSdkVersion();

        resetRetryCount();
        // Only VERBOSE or DEBUG turn on inblue logging here. Any other stored level leaves
        // inblueLogEnabled and logLevel as they already were, which is VERBOSE by default.
        MIBLog.Level level = getLogVerbosity();
        if ((level == MIBLog.Level.VERBOSE) || (level == MIBLog.Level.DEBUG)) {
            inblueLogEnabled = true;
            setLogLevel(level);
        }

        this.listener = obvoBexListener;
        this.context = baseContext;

        initDate = new Date();

        MIBHelpers.setup(context);

        CrashDumpHandler.install(context);

        MIBLog.info(TAG, "Inblue log enabled: " + inblueLogEnabled);
        // forces a reset of the vehicles, to avoid cached objects to persist after
        // destroys
        MIBVehicle.reset();

        // Asynchronous chain: on success the push id is awaited, then the inblue lib is
        // initialized; on failure the error goes straight to notifyInitEnded.
        MIBEnv.getInstance().init(context, mibToken, mibEnvironment, new ThrowingAction() {
            @Override
            public void execute() throws MIBException {
                observePushIdIsSet();
            }
        }, new Callback<MIBException>() {
            @Override
            public void call(MIBException error) {
                // init failed
                notifyInitEnded(error);
            }
        });
    }

    /**
     * Call method initializeUser
     *
     * @param keyUserId the current identifier of the user (userId on server platform)
     */
    public void initializeUser(String keyUserId) {
        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Call method initializeUser: keyUserId=" + keyUserId);

        initializeUser(keyUserId, false);
    }

    /**
     * Call method initializeUser
     *
     * @param keyUserId the current identifier of the user (userId on server platform)
     * @param forceInstallTA: indicates if the installation of the TA must be done immediately
     */
    public void initializeUser(final String keyUserId, final boolean forceInstallTA) {
        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Call method initializeUser: keyUserId=" + keyUserId + ", forceInstallTA=" + forceInstallTA);
        // A null keyUserId is not added to the log context.
        addLogContext("LAST_KEY_USER", keyUserId);

        // Set current KeyUserId
        setKeyUserId(keyUserId);

        // Reset the ta installation params
        final MIBTa ta = MIBTa.getInstance();
        ta.resetInstallationParams();

        // Save the TA force installation param
        this.forceInstallTa = forceInstallTA;

        // Failures are reported through the listener rather than thrown. The error callback is
        // null because requestUserInitialization already notifies the listener on error.
        try {
            // Initialize the user token on server
            requestUserInitialization(keyUserId, new Callback<JSONObject>() {
                @Override
                public void call(JSONObject data) {
                    try {
                        // TA installation is forced only if none is already running. A failure is
                        // reported as a user init failure after the listener has already received
                        // a successful onInitializeUserEnded for the same request.
                        if (forceInstallTA && !ta.isTaInstalling()) {
                            ta.forceInstallTa(data);
                        }
                    } catch (MIBException e) {
                        listener.onInitializeUserEnded(keyUserId, e);
                        MIBListener.logOnInitializeUserEnded(keyUserId, e);
                    }
                }
            }, null);

        } catch (MIBException e) {
            listener.onInitializeUserEnded(keyUserId, e);
            MIBListener.logOnInitializeUserEnded(keyUserId, e);
        }
    }

    /**
     * Retry the user initialization with the last parameters
     */
    public void retryInitializeUser() {
        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Call retryInitializeUser");
        MIBTa.getInstance().resetInstallationParams();
        // Reuses the last keyUserId and flag. If no user was set before, requestUserInitialization
        // fails with KEY_USER_NULL and the listener is notified.
        initializeUser(keyUserId, forceInstallTa);
    }

    /**
     * Asks the server again to initialize the user (null: the current one); the answer goes to the
     * callbacks as well as to the listener.
     */
    public void retryInitializeUser(String userId, Callback<JSONObject> success, Callback<MIBException> error)
            throws MIBException {
        MIBLog.trace(TAG);
        requestUserInitialization(userId, success, error);
    }

    // ----- KEY -----//

    /**
     * Start the timer waiting for keys
     */
    public void startKeyTimer() {
        MIBLog.trace(TAG);
        MIBTa tm = MIBTa.getInstance();

        // With the TA installed, a 30000 ms timeout is armed and the keys are refreshed. Otherwise
        // the TA is installed and no timer is armed.
        if (tm.isTaInstalled()) {
            // Timer to have a time out on key
            keyTimer = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_KEY_RECEIVED_TIME_OUT, null);
                    keyTimer = null;
                }
            }, 30000L);

            // Check for received and await key validity
            tm.refreshVirtualKeys();
        } else {
            tm.installTa();
        }
    }

    /**
     * Set keysUpdatePending to true
     */
    public void setKeysUpdatePending() {
        keysUpdatePending = true;
    }

    /**
     * Set refreshingKeys to false
     */
    public void stopKeyRefresh() {
        MIBLog.trace(TAG);
        refreshingKeys = false;
    }

    /**
     * Set refreshingKeys to true
     */
    private void startKeyRefresh() {
        MIBLog.trace(TAG);
        refreshingKeys = true;
    }

    /**
     * Get refreshingKeys state
     *
     * @return refreshingKeys boolean
     */
    public boolean isRefreshingKeys() {
        return refreshingKeys;
    }

    /**
     * Request keys from server using cached vehicles
     *
     * @return true if request has started, false if keys are already being requested
     */
    public boolean refreshKeys() {
        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Call method refreshKeys");
        MIBLog.info(TAG, "Requesting server for available keys...");

        // Check-then-set guard; the flag is cleared only by the three terminal statuses in
        // notifyRefreshKeys or by stopKeyRefresh.
        if (isRefreshingKeys()) {
            MIBLog.info(TAG, "A refresh key request is already running => abort this one");
            return false;
        }

        startKeyRefresh();

        if (MIBTa.getInstance().isTaInstalled() == true) {
            MIBLog.info(TAG, "TA already installed, request for keys if available");
            MIBVehicleTable vehicles = MIBVehicle.allVehicles;
            requestKeysForVehicles(vehicles);
        } else {
            MIBLog.info(TAG, "TA not installed, check if there are available keys then request for ta installation");
            requestKeysFromServer();
        }

        return true;
    }

    /**
     * Uninstall the TA and relaunch the application
     *
     * @param activityClass: Class of the activity at the origin of the reInitialization
     */
    public void reinitializeTA(Class<?> activityClass) {
        MIBLog.trace(TAG);
        // activityClass must be non-null.
        MIBLog.info(TAG, "Call method reinitializeTA: activityClass=" + activityClass.getName());
        MIBLog.info(TAG, "Reinitialize the TA and the inblue lib");

        // uninstall ta
        String keyValueStoreKey = MIBHelpers.getTaStoragePath(context);
        MIBTa.getInstance().uninstallTa(keyValueStoreKey);

        // relaunch the app
        MIBHelpers.relaunchApp(context, activityClass);
    }

    /**
     * Update the keys by requesting the server or the Ta
     */
    public void requestKeysForVehicles(MIBVehicleTable vehicles) {
        MIBLog.trace(TAG);

        Callback<MIBException> onError = new Callback<MIBException>() {

            @Override
            public void call(MIBException error) {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, error);
            }
        };

        // The first action reports TRY_TO_REQUEST_AWAITED_KEYS and arms the key timer. The second
        // reports NO_AWAITING_KEY, ending the refresh, and still refreshes the TA keys. The third
        // ends the refresh with the error.
        MIBKey.requestKeys(null, getKeyUserId(), vehicles, new Action() {
            @Override
            public void run() {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.TRY_TO_REQUEST_AWAITED_KEYS, null);

                // Start timer to test if keys were loaded in the ta
                startKeyTimer();
            }
        }, new Action() {

            @Override
            public void run() {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
                MIBTa.getInstance().refreshVirtualKeys();
            }
        }, onError);
    }

    public void requestKeysFromServer() {
        MIBLog.trace(TAG);

        // Here the first action only starts TA installation and reports nothing, so refreshingKeys
        // stays true until a terminal status arrives.
        MIBKey.requestKeys(null, keyUserId, MIBVehicle.allVehicles, new Action() {

            @Override
            public void run() {
                // Start ta installation
                MIBTa.getInstance().installTa();
            }
        }, new Action() {

            @Override
            public void run() {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
            }
        }, new Callback<MIBException>() {

            @Override
            public void call(MIBException error) {
                notifyRefreshKeys(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, error);
            }
        });
    }

    public void refreshKeysForTable(MIBVehicleTable vehicles) {
        MIBLog.trace(TAG);
        MIBTa ta = MIBTa.getInstance();

        // List keys
        ta.classifyKeys(vehicles, null);

        // Not waiting for key anymore
        if (!ta.hasAwaitedKeys()) {
            stopDelayedKeyTimer();
            // no keys received
            notifyRefreshKeys(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
        } else {
            // Wait a bit more for other keys
            if (keyTimer != null) {
                keyTimer.restart();
            }

            notifyRefreshKeys(MIBTa.KeyRetryStatus.WAIT_FOR_OTHER_KEYS, null);
        }
    }

    public void stopDelayedKeyTimer() {
        MIBLog.trace(TAG);
        // Reads the field once because the timer's own Runnable nulls it. cancel leaves the
        // reference in place.
        DelayedAction timer = keyTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    public void notifyRefreshKeys(MIBTa.KeyRetryStatus status, MIBException error) {
        MIBLog.trace(TAG);
        MIBTa ta = MIBTa.getInstance();

        MIBLog.info(TAG, "Refresh keys: " + status.name());

        if (error != null) {
            MIBLog.exception(TAG, "Refresh keys", error);
        }

        // These three statuses end the refresh. TRY_TO_REQUEST_AWAITED_KEYS and
        // WAIT_FOR_OTHER_KEYS keep it running, so refreshKeys keeps refusing new requests.
        switch (status) {
        case NO_AWAITING_KEY:
        case KEY_REQUEST_FAIL:
        case NO_KEY_RECEIVED_TIME_OUT:
            stopKeyRefresh();
            break;

        default:
            break;
        }

        // The refresh flag is updated even without a listener; the key lists are read separately
        // for the callback and for the log.
        if (listener != null) {
            listener.onRefreshKeys(status, ta.getKeysByCategory(MIBTa.KeyCategory.RECEIVED), ta.getKeysByCategory(MIBTa.KeyCategory.AWAITED), ta.getKeysByCategory(MIBTa.KeyCategory.PLANNED), error);
            MIBListener.logOnRefreshKeys(status, ta.getKeysByCategory(MIBTa.KeyCategory.RECEIVED), ta.getKeysByCategory(MIBTa.KeyCategory.AWAITED), ta.getKeysByCategory(MIBTa.KeyCategory.PLANNED), error);
        }
    }

    // ----------//

    /**
     * Return the command interface
     *
     * @return the command interface
     */
    @Deprecated
    public ICommand getICommand() {
        return command;
    }

    /**
     * Set service command delay
     *
     * @param delay the delay in millisecond
     */
    @Deprecated
    public void set_commandDelay(int delay) {
        MIBLog.trace(TAG);
        MIBCommand.getInstance();
        MIBCommand.setActionDelayMs(delay);
    }

    /**
     * Set the obvobexGet response listener
     *
     * @param iOnGetResponseInterface the GetResponseListener
     */
    @Deprecated
    public void setiOnGetResponseInterface(final IOnGetResponse iOnGetResponseInterface) {
        MIBLog.trace(TAG);

        // A null argument keeps the previous listener, unlike setiCommand, which accepts null.
        if (iOnGetResponseInterface != null) {
            getResponseListener = iOnGetResponseInterface;
        }
    }

    /**
     * Set the obvobex post response listener
     *
     * @param iOnPostResponseInterface the PostResponseListener
     */
    @Deprecated
    public void setiOnPostReponseInterface(final IOnPostResponse iOnPostResponseInterface) {
        MIBLog.trace(TAG);
        if (iOnPostResponseInterface != null) {
            postResponseListener = iOnPostResponseInterface;
        }
    }

    /**
     * Set the obvobex patch response listener
     *
     * @param iOnPatchResponseInterface the PatchResponseListener
     */
    @Deprecated
    public void setiOnPatchResponseInterface(final IOnPatchResponse iOnPatchResponseInterface) {
        MIBLog.trace(TAG);
        if (iOnPatchResponseInterface != null) {
            patchResponseListener = iOnPatchResponseInterface;
        }
    }

    /**
     * Set interface for execution of block command (command execution)
     *
     * @param iCommandInterface the CommandInterface
     */
    @Deprecated
    public void setiCommand(ICommand iCommandInterface) {
        MIBLog.trace(TAG);
        command = iCommandInterface;
    }

    /**
     * Finish the inblue lib
     */
    @Deprecated
    public void finish() {
        MIBLog.trace(TAG);
        getInblueInstance().finish(context);
    }

    /**
     * Destroy service instance and set variable to null
     */
    public static void destroyService(Runnable next) {
        // Only initCalled is cleared. listener, context, token and environment are kept for
        // retryInit, while readyNotified, contextStartedFlag and sessionId survive a destroy.
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "Call method destroyService");

        if (instance != null) {
            instance.initCalled = false;
        }

        releaseInblue();
        ValueObserver.stopAll();
        MIBVehicle.clear();
        MIBVehicle.clearListeners();
        MIBBleManager.getInstance().stopBleObserver();

        MIBLog.release();

        if (next != null) {
            // Runs on the calling thread after all releases above have returned.
            next.run();
        }
    }

    public static void releaseInblue() {
        MIBLog.trace(TAG);

        if (instance == null)
            return;

        // The lib is finished with the context saved by init, and the field is nulled in every
        // case, so getInblueInstance throws until the next initializeInBlue.
        if (instance.inblueLib != null) {
            instance.inblueLib.finish(instance.context);
        }

        instance.inblueLib = null;
    }

    /**
     * Start ble scan of vehicles
     * @throws MIBException if the scan cannot be started
     */
    public void startBleScan() throws MIBException {
        MIBLog.trace(TAG);
        MIBBleManager.getInstance().startScan();
    }

    /**
     * Stop the ble scan of vehicles
     */
    public void stopBleScan() {
        MIBLog.trace(TAG);
        MIBBleManager.getInstance().stopScan();
    }

    /**
     * Check if service BLE is search
     *
     * @return the search status of service BLE
     */

    public boolean isBleScanStarted() {
        return MIBBleManager.getInstance().isScanStarted();
    }

    /**
     * @return true if the inblue lib is scanning
     */
    @Deprecated
    public boolean isBleConnectivityEnabled() {
        return getInblueInstance().isScanning();
    }

    /**
     * Check if the TA is deployed in Smartphone
     *
     * @return return true if deployed
     */
    public boolean isTAInstalled() {
        return MIBTa.getInstance().isTaInstalled();
    }

    /**
     * Check if init has been called
     *
     * @return true if init has been called
     */
    public boolean isInitialized() {
        return initCalled;
    }

    /**
     * @return plateform Id for current SP
     */
    public String getPlatformId() {
        return MIBEnv.getInstance().getPlatformId();
    }

    /**
     * @return spCode for current SP
     */
    public String getSpCode() {
        return MIBEnv.getInstance().getSpCode();
    }

    public String getEnvUrl() {
        return MIBEnv.getInstance().getEnvUrl();
    }

    /**
     * @return the context sent in the init() call
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return the sessionId
     */
    public String getSessionId() {
        // Generated once per process and kept across destroyService and retryInit, so both runs
        // log the same session.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }

        return sessionId;
    }

    /**
     * @return the uniqueId for the application installation on device
     */
    public String getUniqueAppOnDeviceId(Context appContext) {
        // On Android 8.0 and later this value is scoped to the app signing key, the user and the
        // device.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return ALL vehicles used to init the user
     */
    public MIBVehicleTable getAllVehicles() {
        return MIBVehicle.allVehicles;
    }

    /**
     * @return The fake transceiver ID for an emulator TA
     */
    public String getFakeTransceiverId() {
        try {
            return KeyValueStore.getString("fakeTransceiverId");
        } catch (MIBException e) {
            MIBLog.exception(TAG, "getFakeTransceiverId failed", e);
        }

        return null;
    }

    /**
     * @see InBlueLib#getIdentificationData()
     * @return the identification data of the TA, only available after full sdk initialization
     */
    public String getIdentificationData() {
        // null until the inblue onInitSuccess callback has run.
        if (!sdkInitialized) {
            MIBLog.warn(TAG, "Identification data not yet available. Must wait the full sdk initialization to get it");
            return null;
        }

        return inblueLib.getIdentificationData();
    }

    /**
     * @return the App installation ID
     */
    public String getIbAppInstallationId() {
        // Once derived, the id is cached in the store, so later runs return it even before the
        // inblue lib is ready.
        try {
            String data = KeyValueStore.getString("IB_APP_INSTALLATION_ID");
            if (data != null) {
                return data;
            }

            if (!sdkInitialized) {
                MIBLog.warn(TAG, "App installation id not yet available. Must wait the full sdk initialization to get it");
                return null;
            }

            // The identification data must be JSON with an appInstallationId string; a parse or
            // lookup failure is logged and null is returned.
            JSONObject json = new JSONObject(inblueLib.getIdentificationData());
            String appInstallationId = json.getString("appInstallationId");
            KeyValueStore.put("IB_APP_INSTALLATION_ID", appInstallationId);
            return appInstallationId;
        } catch (Exception e) {
            MIBLog.exception(TAG, "App installation id not yet available. Must wait the full initialization to get it", e);
        }

        return null;
    }

    /**
     * Add data to be printed for each log
     *
     * @param key the key (name / title)
     * @param value the value
     */
    public synchronized void addLogContext(String key, String value) {
        // Null values are skipped and empty strings are kept; an existing key is overwritten.
        if (value == null) {
            MIBLog.debug(TAG, "Don't add '" + key + "' to log context because value is not yet available");
            return;
        }

        if (logContext == null) {
            logContext = new JSONObject();
        }

        try {
            logContext.put(key, value);

        } catch (JSONException e) {
            MIBLog.exception(TAG, "Cannot add context info", e);
        }
    }

    /**
     * @return the log context
     */
    public synchronized JSONObject getLogContext() {
        // Returns the shared static object itself, so changes made by a caller show up in every
        // later log.
        return logContext;
    }

    /**
     * Deletion is considered only when the app was upgraded and the previous SDK version differs
     * from _mibSDKVersion or is unknown.
     */
    private void checkAppUpgrade(Context context) {
        if (!MIBHelpers.isAppUpgraded(context)) {
            return;
        }

        String previousVersion = MIBHelpers.getPreviousSdkVersion();

        if (previousVersion != null) {
            if (previousVersion.equals(_mibSDKVersion)) {
                MIBLog.info(TAG, "App has been upgraded, but mib sdk version hasn't changed.");
            } else {
                MIBLog.info(TAG, "App has been upgraded and mib sdk is upgraded from " + previousVersion + " to " + _mibSDKVersion);
                deleteOldTaIfNeeded(context);
            }
        } else if (previousVersion == null) {
            MIBLog.info(TAG, "App has been upgraded and mib sdk version has changed");
            deleteOldTaIfNeeded(context);
        }
    }

    /**
     * Initialize the current context
     */
    public void initContext(Context context) throws MIBException {
        // Runs once per instance; nothing in this class clears the flag, so retryInit does not run
        // it again.
        if (contextStartedFlag) {
            return;
        }

        contextStartedFlag = true;

        MIBLog.trace(TAG);

        KeyValueStore.init(context);

        addLogContext("SESSION_ID", getSessionId());
        addLogContext("MIB_APP_ON_DEVICE_ID", getUniqueAppOnDeviceId(context));
        // Before the inblue lib is ready only a cached id exists; a null is skipped by
        // addLogContext and the id is added again in onInitSuccess.
        addLogContext("IB_APP_INSTALLATION_ID", getIbAppInstallationId());

        // Logging is set up after KeyValueStore.init because both arguments are read from the
        // store.
        MIBLog.init(context, isLogFileEnabled());
        MIBLog.setLevel(getLogVerbosity());

        // Add the app info to the log context
        addLogContextFromAppInfo("APP_VERSION", context);
        addLogContextFromAppInfo("APP_VERSION_CODE", context);
        addLogContextFromAppInfo("ANDROID_VERSION", context);
        addLogContextFromAppInfo("OS_API_LEVEL", context);
        addLogContextFromAppInfo("DEVICE", context);
        addLogContextFromAppInfo("MANUFACTURER", context);
        addLogContextFromAppInfo("MODEL", context);
        addLogContextFromSettings("LAST_KEY_USER");
    }

    /**
     * Add a value from the shared settings to the log context
     *
     * @param key of the settings where the info should be found
     */
    private void addLogContextFromSettings(String key) {
        MIBLog.trace(TAG);

        try {
            String value = KeyValueStore.getString(key);

            // Missing or empty values are left out of the log context.
            if (MIBHelpers.isEmpty(value)) {
                MIBLog.debug(TAG, "Cannot add key '" + key + "' to remote log context, value is not yet available");
                return;
            }

            addLogContext(key, value);
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot read shared settings to feed log context", e);
        }
    }

    /**
     * Add the App info to the log Context
     *
     * @param key of the app info where the value should be found
     * @param context the context used to read the app info
     */
    private void addLogContextFromAppInfo(String key, Context context) {
        MIBLog.trace(TAG);

        Map<String, String> appInfo = MIBHelpers.getAppInfo(context);
        String value = appInfo.get(key);

        if (MIBHelpers.isEmpty(value)) {
            return;
        }

        addLogContext(key, value);
    }

    /**
     * Check if log file is enable
     *
     * @return true if the log file is enabled
     */
    public boolean isLogFileEnabled() {
        try {
            Boolean isLogFileEnabled = KeyValueStore.getBoolean("is_log_file_enabled");
            // A missing key counts as disabled.
            return isLogFileEnabled == null ? false : isLogFileEnabled.booleanValue();
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot get isLogFileEnabled value in shared settings", e, false);
            return false;
        }
    }

    private void setLogFileEnabled(boolean value) {
        try {
            KeyValueStore.put("is_log_file_enabled", value);
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot set isLogFileEnabled value in shared settings", e, false);
        }

    }

    /** {@link MIBListener} * */
    public MIBListener getListener() {
        return listener;
    }

    /**
     * This method is called when the sdk has been totally initialized (InBlue and MIB)</br>
     * An exception can be sent to inform that the initialization process has failed</br>
     * Called by {@link #notifyInitEnded(MIBException)}
     */
    public static void tryToSendOnInitEnded(MIBException error) {
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "tryToSendOnInitEnded, error: " + (error == null ? "null" : error.toString()));

        MIBManager mib = getInstance();
        MIBListener listener = mib.getListener();

        // With no listener the flag stays false, so a later call can still deliver the outcome.
        if (listener == null) {
            MIBLog.debug(TAG, "tryToSendOnInitEnded / listener null, nothing to do => quit the method");
            return;
        }

        // Once an outcome has been delivered, later ones are dropped. This matters because both
        // the inblue onInitSuccess callback and inblueInitPoller can reach this method for the
        // same run.
        if (initSuccessSent) {
            MIBLog.debug(TAG, "tryToSendOnInitEnded / _isOnInitSuccessSent already sent," + "nothing to do => quit the method");
            return;
        }

        // An error wins over any success still in flight. Both pollers are stopped and the flag is
        // set before the listener runs, so a success arriving afterwards is ignored.
        if (error != null) {
            // init ended with error, stop the pollers
            // to avoid an intermediary success event
            ValueObserver<String> pushIdPoller = mib.pushIdPoller;
            if (pushIdPoller != null) {
                pushIdPoller.stop();
            }

            initSuccessSent = true;

            ValueObserver<Boolean> inblueInitPoller = mib.inblueInitPoller;
            if (inblueInitPoller != null) {
                inblueInitPoller.stop();
            }

            listener.onInitLibEnded(error);
            return;
        }

        // Success needs both halves: the environment init and the inblue lib init. Whichever
        // finishes second triggers the notification; the first call does nothing.
        if (MIBEnv.getInstance().isInitialized() && mib.sdkInitialized) {
            mib.notifyInitSuccess();
        }
    }

    /**
     * Get the push id of mibmanager
     *
     * @return the push id of mibmanager
     */
    public String getPushId() {
        // Returns null until the Firebase token has been generated, which is why init polls for
        // it.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Notify initialization ended.
     * It could error message or success message.
     *
     * @param error the exception if an error occurred during the initialization process or null if it is successfully completed.
     */
    public static void notifyInitEnded(MIBException error) {
        tryToSendOnInitEnded(error);
    }

    private void notifyInitSuccess() {
        // The flag is set before any listener call, so re-entrant notifications made from inside
        // the callbacks become no-ops.
        initSuccessSent = true;

        MIBBleManager.getInstance().startBleObserver();

        if (listener != null) {
            listener.onInitSuccess();
            listener.onInitLibEnded(null);
            MIBListener.logOnInitLibEnded(null);
            // This also requires the TA to be installed. If it is not installed yet,
            // notifyReadyToSendCommand has to be called again later for the event to fire.
            notifyReadyToSendCommand();
        }
    }

    /**
     * Check the user token on server
     *
     * @param userId the user identifier, or null to use the current one
     * @param success the success listener
     * @param error the error listener
     * @throws MIBException on server error
     */
    public void requestUserInitialization(final String userId, final Callback<JSONObject> success, final Callback<MIBException> error) throws MIBException {
        MIBLog.trace(TAG);

        // Throws before any state changes, so the stored keyUserId is untouched when init was not
        // called.
        if (initCalled == false) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        String keyUserId = userId;
        if (userId == null) {
            keyUserId = getKeyUserId();
        }

        // A non-null userId replaces the stored one; null reuses it, and a null result fails just
        // below.
        setKeyUserId(keyUserId);

        if (getKeyUserId() == null) {
            throw new MIBException(MIBError.Name.KEY_USER_NULL);
        }

        // Timeout in ms and retry count given to ApiRequest.launch; this is separate from the HTTP
        // 500 retry loop in onErrorResponse.
        int timeout = 60000;
        int retryNumber = 3;

        ApiRequest appInitializedRequest = new ApiRequest(context, MIBEnv.getInstance().getAppPushName(), keyUserId) {

            @Override
            public void onResponse(JSONObject data) {
                resetRetryCount();

                if (listener != null) {
                    listener.onInitializeUserEnded(getKeyUserId(), null);
                    MIBListener.logOnInitializeUserEnded(getKeyUserId(), null);
                }

                if (success != null) {
                    success.call(data);
                }
            }

            @Override
            public void onErrorResponse(MIBException exception) {
                // Only HTTP 500 is retried here: the first three failures each schedule a new
                // initializeUser call after 1000 ms, and the fourth gives up. So at most 4 server
                // round trips happen, on top of any retries done inside ApiRequest itself. A retry
                // goes through initializeUser(String), so forceInstallTA is false for it. The
                // success and error callbacks passed to this call are not invoked for that retry.
                if (exception instanceof MIBExceptionApi && ((MIBExceptionApi) exception).getHttpCode() == 500) {
                    incrementRetryCount();
                    int retries = getRetryCount();

                    if (retries <= 3) {
                        MIBLog.info(TAG, "App initialized has failed: retry " + retries + "/3");
                        new DelayedAction(new Runnable() {
                            @Override
                            public void run() {
                                MIBManager.this.initializeUser(getKeyUserId());
                            }
                        }, 1000L);

                        return;
                    }

                    MIBLog.error(TAG, "Max retry count of app initialized query is reached => give up");
                }

                // Reached for non-500 errors and for the final 500. The counter is reset so the
                // next user initialization starts from 0 again.
                resetRetryCount();

                if (listener != null) {
                    listener.onInitializeUserEnded(getKeyUserId(), exception);
                    MIBListener.logOnInitializeUserEnded(getKeyUserId(), exception);
                }

                if (error != null) {
                    error.call(exception);
                }
            }
        };

        appInitializedRequest.launch(timeout, retryNumber);
    }

    /**
     * Get InitDate
     *
     * @return the date
     */
    public Date getInitDate() {
        return initDate;
    }

    /** Now, as the logcat lines' dates are compared with it. */
    public Date getCurrentDate() {
        return new Date();
    }

    /** Whether a push for the SDK (inBlue or MIB) has arrived since the process started. */
    public boolean isPushReceived() {
        return pushReceived;
    }

    /**
     * The TA installation has ended without the TA (failed, or no key to process): a key refresh
     * waiting for it ends too, so that the next refreshKeys runs.
     */
    public void onTaInstallationEnded() {
        MIBLog.trace(TAG);
        stopDelayedKeyTimer();
        stopKeyRefresh();
    }

    /**
     * Get keysUpdatePending
     *
     * @return keysUpdatePending boolean
     */
    public boolean isKeysUpdatePending() {
        return keysUpdatePending;
    }

    /**
     * Return the current keyUserId
     *
     * @return keyUserId
     */
    public String getKeyUserId() {
        return keyUserId;
    }

    /**
     * Set keyUserId
     *
     * @param keyUserId: the current keyUserId
     */
    private void setKeyUserId(String keyUserId) {
        MIBLog.trace(TAG);

        // no change, nothing to do
        if (keyUserId == null && this.keyUserId == null) {
            return;
        }

        // Log change
        if (keyUserId == null || !keyUserId.equals(this.keyUserId)) {
            MIBLog.info(TAG, "Set currentKeyUserId to " + keyUserId);
        }

        this.keyUserId = keyUserId;
    }

    /**
     * Retry initialization with the same parameters sent previously.
     * Method init must have been called before.
     *
     * @throws MIBException : if it is impossible to reinitialize MIB sdk
     */
    public void retryInit() throws MIBException {
        MIBLog.info(TAG, "Call method retryInit");

        // destroyService runs its Runnable synchronously at its end, so callInit runs inside this
        // call with the arguments kept from the first init. Errors from it are reported through
        // notifyInitEnded, not thrown.
        if (initCalled) {
            destroyService(new Runnable() {
                @Override
                public void run() {
                    // destroyService already cleared initCalled. The success flag is also reset so
                    // the new run can deliver onInitLibEnded again.
                    initCalled = false;
                    setOnInitSuccessSent(false);

                    try {
                        // The remote log arguments come from the static fields of
                        // MIBRemoteLogService, and the service flag comes from the stored
                        // IS_REMOTE_LOG_ENABLED value.
                        callInit(listener, context, token, environment, getLogVerbosity(), isLogFileEnabled(), isRemoteLogEnabled(),
                                MIBRemoteLogService.remoteLogEnabled, MIBRemoteLogService.iconId, MIBRemoteLogService.spCode,
                                MIBRemoteLogService.appVersion, MIBRemoteLogService.deviceType);

                    } catch (MIBException e) {
                        notifyInitEnded(e);
                    }
                }
            });
        } else {
            // if init wasn't called yet, we can't retry.
            throw new MIBException(MIBError.Name.CALL_INIT_MIB_BEFORE, "retryInit cannot be call if init wasn't called before.");
        }
    }

    public static boolean setOnInitSuccessSent(boolean initSuccessSent) {
        // Returns the value just assigned.
        return MIBManager.initSuccessSent = initSuccessSent;
    }

    public void notifyReadyToSendCommand() {
        // Fires at most once per instance; readyNotified is not reset by destroyService.
        if (readyNotified) {
            return;
        }

        // Both conditions must hold; the first call that finds them true sends the event.
        if (!isTAInstalled() || !initSuccessSent) {
            // not ready ATM
            return;
        }

        readyNotified = true;
        listener.onReadyToSendCommand();
        MIBListener.logOnReadyToSendCommand();
    }

    private void deleteOldTaIfNeeded(Context context) {
        // Repeats the upgrade check because this method can be reached by itself; without an
        // upgrade nothing is deleted.
        if (MIBHelpers.isAppUpgraded(context) == false) {
            return;
        }

        String taAbsoluteFilePath = MIBHelpers.getTaStoragePath(context);
        File is64Bits = new File(taAbsoluteFilePath + "/isV4-64");

        // A marker file named isV4-64 in the TA storage folder means the TA is kept whatever the
        // previous version was.
        if (is64Bits.exists()) {
            // current ta is a 64 bits app, nothing to do
            return;
        }

        boolean shouldDeleteTa = false;

        String previousVersion = MIBHelpers.getPreviousSdkVersion();

        // Versions are compared against fixed thresholds. With a compareTo-style result, "4.0.3"
        // and "4.1.0" take this branch, "4.5.2" takes the next one, and "4.6.0" or later keeps the
        // TA.
        if (previousVersion == null || MIBHelpers.compareVersions(previousVersion, "4.1.0") <= 0) {
            // previous version was 3.x or up to 4.1.0 and current ta is 32 bits app
            // => we need to delete old ta
            shouldDeleteTa = true;
            MIBLog.info(TAG, "Previous version is V3 or V4 32bits only, delete TA");

        } else if (MIBHelpers.compareVersions(previousVersion, "4.6.0") < 0) {
            // previous version is between 4.1.0 and 4.6.0, was not single sdk
            // => we need to delete old ta
            shouldDeleteTa = true;
            MIBLog.info(TAG, "Previous version is not 'single sdk', delete TA");
        }

        if (shouldDeleteTa == false) {
            return;
        }

        // Uninstall the ta
        String storageParamsPath = MIBHelpers.getTaStoragePath(context);
        MIBTa.getInstance().uninstallTa(storageParamsPath);

        // Reset storage params
        MIBEnv.getInstance().clearSecurePrefs();
    }

    /**
     * Check if a command can be sent
     *
     * @return true if it is possible to send command
     */
    @Deprecated
    public boolean canSendCommand() {
        return MIBCommand.getInstance().hasPendingWait();
    }

    // ------------ InBlue listener -----------------//
    public final InBlueLibListener inblueListener = new InBlueLibListener() {

        @Override
        public void onKeyLoading(InBlueLib.KeyStatus keyStatus) {
            MIBLog.info(TAG, "onKeyLoading " + keyStatus);

            switch (keyStatus) {
            case FINISH_INSTALLATION_KEYS:
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        List<? extends Vehicle> vehicles = getInblueInstance().getVehicles();
                        MIBVehicle.update(vehicles);
                    }
                };


                // Vehicles are re-read 1500 ms after the keys finish installing, not immediately.
                new DelayedAction(r, 1500);
                break;

            default:
                break;
            }
        }

        @Override
        public void onStateHasChanged(InBlueLib.State state) {
            MIBLog.trace(TAG);
            MIBTa.getInstance().onLibStateChanged(state);
        }

        @Override
        public void onError(final InBlueLib.Error error) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "Inblue sdk event info: " + error.name());

            // These three are dropped before the listener is told anything.
            switch (error) {
            case TA_DEPLOYMENT:
            case TA_PERSONALIZATION:
            case CHECK_FOR_REMOTE_DIAGNOSTIC:
                // internal events that deserves to be ignore
                MIBLog.debug(TAG, "onError: ignore " + error.name());
                return;
            default:
                break;
            }

            // Every other error first reaches the listener as a MIBError. Command-related ones,
            // including NO_ERROR, then go to MIBCommand; all the rest reach the listener a second
            // time as a MIBException.
            MIBError mibError = new MIBError(error);

            if (listener != null) {
                listener.onError(mibError);
                MIBListener.logOnError(new MIBException(mibError.getName()));
            }

            switch (error) {
            case NO_ERROR:
            case INVALID_CREDENTIALS:
            case KEY_IS_EXPIRED:
            case KEY_NOT_YET_ACTIVE:
            case TIMEOUT_OCCURRED:
            case CONNECTION_INTERRUPTED_BLE:
            case BLE_CONNECTION_ERROR:
                // Specific treatment for command errors => report onto command interface
                MIBCommand.getInstance().onErrorReceived(mibError);
                break;

            default:
                // Standard treatment, to the APP error management
                MIBException mibException = new MIBException(mibError.getName());

                if (listener != null) {
                    listener.onError(mibException);
                    MIBListener.logOnError(mibException);
                }
                break;
            }
        }

        @Override
        public void onInitSuccess() {
            MIBLog.trace(TAG);
            // Set before the calls below: getIbAppInstallationId can only derive the id when this
            // is true, and tryToSendOnInitEnded only reports success when it is true.
            sdkInitialized = true;
            MIBLog.info(TAG, "InBlue initialized");
            MIBLog.info(TAG, "TA Version: " + getTAVersion());
            addLogContext("TA_VERSION", getTAVersion());
            MIBLog.info(TAG, "INBLUE SDK Version: " + getInblueSDKVersion());
            addLogContext("INBLUE_VERSION", getInblueSDKVersion());
            addLogContext("IB_APP_INSTALLATION_ID", getIbAppInstallationId());
            MIBLog.debug(TAG, "Inblue current state: " + inblueLib.getCurrentState());
            notifyInitEnded(null);
        }

        @Override
        public void onUpdate(List<? extends Vehicle> vehicles) {
            MIBLog.trace(TAG);
            MIBVehicle.update(vehicles);
        }

        @Override
        public void onPinCodeRequested(Vehicle vehicle) {
            MIBLog.trace(TAG);
            MIBLog.info(TAG, "onPinCodeRequested");
            MIBLog.info(TAG, "Vehicle : " + vehicle.getVirtualKey().toString());
            getInblueInstance().presentPinCode(vehicle, "000000");
        }

    };

    // ----------//

    private void initializeInBlue() {
        // Cleared before the new lib exists so a value left over from an earlier run is not
        // mistaken for this run's success by the poller or the identification getters.
        sdkInitialized = false;
        // Assigned before applyLogConfiguration and init, because both go through
        // getInblueInstance, which throws while inblueLib is null.
        inblueLib = new InBlueLib(inblueListener);

        applyLogConfiguration();

        MIBEnv env = MIBEnv.getInstance();

        MIBLog.info(TAG, "Initialize InBlueLib");

        // Started before init so the poller observes the false-to-true change of sdkInitialized
        // caused by this init.
        observeInblueInitSuccess();

        // Uses inblueLogEnabled as it stands now. Changing the log level afterwards has no effect
        // on the lib until the next initializeInBlue.
        getInblueInstance().init(context, env.getSpCode(), env.getLibEnvironment(), inblueLogEnabled);
    }

    private void applyLogConfiguration() {
        MIBLog.trace(TAG);
        InBlueLib lib = getInblueInstance();

        // The five flags are enabled cumulatively by level. NONE and ERROR give the same setting,
        // and INFO sets the fourth flag but not the third.
        switch (logLevel) {
        case NONE:
        case ERROR:
            lib.setLogConfiguration(true, false, false, false, false);
            break;

        case WARN:
            lib.setLogConfiguration(true, true, false, false, false);
            break;

        case INFO:
            lib.setLogConfiguration(true, true, false, true, false);
            break;

        case DEBUG:
            lib.setLogConfiguration(true, true, true, true, false);
            break;

        case VERBOSE:
            lib.setLogConfiguration(true, true, true, true, true);
            break;

        default:
            MIBLog.error(TAG, "unknown level: " + logLevel);
        }
    }

    private void observePushIdIsSet() {
        MIBLog.trace(TAG);

        // create pollers
        int timeout = 5000;
        int loopDelay = 500;

        MIBLog.debug(TAG, "Launch observeForPushIdIsSet");

        String pushId = getPushId();
        if (pushId != null) {
            onPushIdReceived();
            return;
        }

        pushIdPoller = new ValueObserver<String>(timeout, loopDelay) {
            @Override
            public String fetchValue() {
                String value = getPushId();
                MIBLog.debug(TAG, "Read push Id value: " + value);
                return value;
            }

            @Override
            public void onValueChanged(String value) {
                onPushIdReceived();
            }

            @Override
            public void onExpired() {
                // A last read on expiry; only if it is still null does init fail with
                // PUSH_ID_TIMEOUT.
                String pushIdInSettings = getPushId();

                if (pushIdInSettings == null) {
                    MIBException e = new MIBException(MIBError.Name.PUSH_ID_TIMEOUT);
                    MIBManager.notifyInitEnded(e);
                    return;
                }

                MIBLog.info(TAG, "Get push id stored in cache");
                onPushIdReceived();
            }
        };

        pushIdPoller.start();
    }

    private void onPushIdReceived() {
        MIBLog.info(TAG, "Push id received: " + getPushId());
        // initialize inblue
        initializeInBlue();
    }

    private void observeInblueInitSuccess() {
        // 30000 ms timeout polled every 500 ms, so about 60 reads.
        int timeout = 30000;
        int loopDelay = 500;

        MIBLog.debug(TAG, "Launch observeForInblueOnInitSuccess");

        inblueInitPoller = new ValueObserver<Boolean>(timeout, loopDelay) {
            @Override
            public Boolean fetchValue() {
                return sdkInitialized;
            }

            @Override
            public void onValueChanged(Boolean sdkInitialized) {
                MIBManager.notifyInitEnded(null);
            }

            @Override
            public void onExpired() {
                // Checks if error messages are found in logcat
                LogcatReader reader = LogcatReader.createInstance();
                reader.startRecording();
                reader.readLogcat();
                CategorizedException debuggerDetected = reader.findError(MIBError.Name.DEBUGGER_DETECTED);
                CategorizedException wrongAppSignature = reader.findError(MIBError.Name.WRONG_APP_SIGNATURE);
                reader.stopRecording();

                // When both are found in logcat, a detected debugger takes precedence over a wrong
                // signature; with neither, init ends with INBLUE_INIT_TIMEOUT. These are dropped
                // if an outcome was already delivered.
                if (debuggerDetected != null) {
                    MIBManager.notifyInitEnded(new MIBException(debuggerDetected.getCategory()));
                } else if (wrongAppSignature != null) {
                    MIBManager.notifyInitEnded(new MIBException(wrongAppSignature.getCategory()));
                } else {
                    MIBManager.notifyInitEnded(new MIBException(MIBError.Name.INBLUE_INIT_TIMEOUT));
                }
            }
        };

        inblueInitPoller.start();
    }

    /**
     * Synchronized because the counter is touched both from request callbacks and from
     * initializeUser.
     */
    private synchronized void incrementRetryCount() {
        MIBLog.trace(TAG);
        retryCount++;
    }

    private synchronized int getRetryCount() {
        return retryCount;
    }

    private synchronized void resetRetryCount() {
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "resetCountRetryInitializeUserIfServerError");
        retryCount = 0;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Deprecated
    public void sendGetAPIRequest(String url) {
        MIBLog.trace(TAG);

        MIBLog.debug(TAG, "sendGetAPIRequest");
        MIBLog.debug(TAG, "url : " + url);

        new MIBRequestGet(context, url) {
            @Override
            public void onResponse(JSONObject data) {
                MIBLog.debug(BaseRequest.TAG, "success : " + data);

                if (getResponseListener != null) {
                    getResponseListener.onGetSuccess(String.valueOf(data));
                }
            }

            @Override
            public void onErrorResponse(MIBException error) {
                if (getResponseListener != null) {
                    getResponseListener.onGetError(error.toJSON());
                }
            }
        }.launch();
    }

    @Deprecated
    public void sendPostAPIRequest(String url, String body) throws JSONException {
        MIBLog.trace(TAG);

        MIBLog.debug(TAG, "postApiRequest");
        MIBLog.debug(TAG, "url : " + url);
        MIBLog.debug(TAG, "data : " + body);

        // body must be valid JSON; otherwise JSONException is thrown before any request is sent.
        new MIBRequestPost(context, url) {

            @Override
            public void onResponse(JSONObject data) {
                MIBLog.debug(BaseRequest.TAG, "success : " + data);

                if (postResponseListener != null) {
                    postResponseListener.onPostSuccess(String.valueOf(data));
                }
            }

            @Override
            public void onErrorResponse(MIBException exception) {
                if (postResponseListener != null) {
                    postResponseListener.onPostError(exception.toJSON());
                }
            }
        }.launch(new JSONObject(body));
    }

    @Deprecated
    public void sendPatchApiRequest(String url, String body) throws JSONException {
        MIBLog.trace(TAG);

        MIBLog.debug(TAG, "sendPatchApiRequest");
        MIBLog.debug(TAG, "url : " + url);
        MIBLog.debug(TAG, "data : " + body);

        new MIBRequestPatch(context, url) {

            @Override
            public void onResponse(JSONObject data) {
                MIBLog.debug(BaseRequest.TAG, "success : " + data);

                if (patchResponseListener != null) {
                    patchResponseListener.onPatchSuccess(String.valueOf(data));
                }
            }

            @Override
            public void onErrorResponse(MIBException exception) {
                if (patchResponseListener != null) {
                    patchResponseListener.onPatchError(exception.toJSON());
                }
            }
        }.launch(new JSONObject(body));
    }
}
