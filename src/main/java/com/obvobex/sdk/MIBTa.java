/*
 * Drives the TA lifecycle for the SDK: it maps InBlueLib state changes onto its own State, runs TA
 * installation through a bounded retry of user initialization, reports progress and outcomes to
 * the MIBListener, and sorts requested keys against known vehicles. onLibStateChanged is the hub:
 * each state starts or stops a watchdog (stateObserver) whose expiry calls retryInstallation,
 * which counts attempts against maxRetries and runs a UserInitRetryTask whose success leads to
 * forceInstallTa. The fields taInstalling, taInstalled, userInitPending, retryCount and
 * installRetryFinished carry state between these callbacks, so installTa resets them before a new
 * cycle starts.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBTa {

    /**
     * Lazily created shared instance returned by getInstance; forceInstallTa restarts the watchdog
     * on this instance.
     */
    public static MIBTa instance;

    /**
     * Pending delayed retry scheduled by retryUserInitialization; it is cancelled before a new one
     * is assigned, so this field holds at most one live delayed retry.
     */
    public DelayedAction userInitRetryAction;
    public static String TAG = "MIBTa";

    /**
     * Attempt limit checked by retryInstallation: with 3, attempts run at counts 0, 1 and 2, and
     * the next call sees 3 >= 3 and reports FAILED.
     */
    public int maxRetries = 3;
    /**
     * Incremented per started attempt in retryUserInitialization; reset to 0 by
     * resetInstallationParams and by every non-RETRY status in handleInstallationStatus.
     */
    public int retryCount;
    /**
     * Watchdog delay in milliseconds; each startStateObserver restarts the countdown, so a retry
     * fires only when no restarting state arrives for this long.
     */
    public int timeout = 30000;
    /**
     * Accumulated percentage reported to the listener: set to 20 on TA_READY_FOR_INSTALLATION,
     * then raised by 5 on each TA_INSTALLING and TA_FINALIZING.
     */
    public int installProgress;
    /**
     * Cap for step progress: updateInstallProgress stops notifying above it, TA_PERSONALIZING
     * reports it directly and only READY reports 100.
     */
    public static int maxInstallProgress = 90;

    /**
     * Watchdog whose expiry triggers a passive installation retry; started by in-progress states
     * and stopped by READY, terminal statuses and some transitions.
     */
    public DelayedAction stateObserver;
    /**
     * Delayed PIN setup scheduled on PIN_CODE_NOT_SET; kept so a repeated state can cancel the
     * earlier one.
     */
    public DelayedAction pinCodeAction;

 // flag to indicate if init_user command hasn't been processed
    public boolean userInitPending;

    /**
     * Set on TA_INSTALLING and cleared by most other transitions; while true, forceInstallTa does
     * nothing.
     */
    public boolean taInstalling;
    /**
     * Set only on the first READY and cleared only by uninstallTa; installTa and forceInstallTa
     * return early while it is true.
     */
    public boolean taInstalled;
    /**
     * Once set after retries run out, retryInstallation returns at once until
     * resetInstallationParams clears it.
     */
    public boolean installRetryFinished;

    // keys by category
    public Hashtable<KeyCategory, ArrayList<MIBKey>> keysByCategory;

    public static String getTag() {
        return TAG;
    }

    /**
     * classifyKeys builds one list per value of this enum.
     */
    public enum KeyCategory {
        RECEIVED, // Keys attached to a MIBVehicle object
        PLANNED, // Keys not received by the TA for now and with a MIBVehicle
                 // associated
        AWAITED // Keys not received by the TA for now and no MIBVehicle
                // object
    }

    public enum KeyRetryStatus {
        TRY_TO_REQUEST_AWAITED_KEYS,
        NO_AWAITING_KEY,
        NO_KEY_RECEIVED_TIME_OUT,
        KEY_REQUEST_FAIL,
        WAIT_FOR_OTHER_KEYS
    }

    /**
     * Reported through onTAInstallationEnded; handleInstallationStatus treats every value but
     * RETRY as the end of an installation cycle.
     */
    public enum InstallationStatus {
        FAILED,
        SUCCESS,
        NO_KEY_TO_PROCESS,
        RETRY
    }

    /**
     * SDK-side mirror of InBlueLib.State filled by toSdkState; library values without a case here
     * become UNKNOWN.
     */
    public enum State {
        INITIALIZING,
        NOT_INITIALIZED,
        PIN_CODE_NOT_SET,
        PIN_CODE_BLOCKED,
        PUK_CODE_BLOCKED,
        READY,
        TA_NOT_DEPLOYED,
        TA_READY_FOR_INSTALLATION,
        TA_INSTALLING,
        TA_FINALIZING,
        TA_PERSONALIZING,
        TA_UPDATING,
        UNKNOWN
    }

    /**
     * onLibStateChanged moves state into previousState on every call, even when the value did not
     * change, so a repeated state leaves both fields equal.
     */
    public State state = State.NOT_INITIALIZED;
    public State previousState = State.NOT_INITIALIZED;

    /**
     * Synchronized so concurrent first calls cannot create two instances through this method.
     */
    public static synchronized MIBTa getInstance() {
        if (instance == null) {
            instance = new MIBTa();
        }

        return instance;
    }

    public MIBTa() {
        MIBLog.trace(TAG);
    }

    /**
     * Static bridge that lets UserInitRetryTask and the watchdog reach the private
     * retryInstallation.
     */
    public static void retryInstallationOf(MIBTa ta, boolean timeoutRetry) {
        ta.retryInstallation(timeoutRetry);
    }

    /**
     * Returns the value it stored; the success callback uses it to clear the flag before
     * forceInstallTa.
     */
    public static boolean setTaInstalling(MIBTa ta, boolean installing) {
        ta.taInstalling = installing;
        return installing;
    }

    /**
     * Cancels the last scheduled delayed retry, if any; the field keeps its reference after
     * cancelling.
     */
    private void cancelUserInitRetry() {
        MIBLog.trace(TAG);
        if (null != userInitRetryAction) {
            MIBLog.info(TAG, "Stop retry initialized user delayed action");
            userInitRetryAction.cancel();
        }
    }

    /**
     * False both before classifyKeys has built the table and when the AWAITED list is empty.
     */
    public boolean hasAwaitedKeys() {
        MIBLog.trace(TAG);
        ArrayList<MIBKey> keys = getKeysByCategory(KeyCategory.AWAITED);
        return keys == null ? false : (keys.size() > 0) ? true : false;
    }

    public boolean isInstallRetryFinished() {
        return installRetryFinished;
    }

    public boolean isTaInstalling() {
        return taInstalling;
    }

    /**
     * Starts a clean installation cycle: zero attempts, not installing, and retries allowed again.
     */
    public void resetInstallationParams() {
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "Reset ta installation params");
        retryCount = 0;
        taInstalling = false;
        clearInstallRetryFinished();
    }

    public void setInstallRetryFinished() {
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "setIsTaInstallRetryFinished");
        installRetryFinished = true;
    }

    /**
     * Begins installation unless the TA is already installed.
     */
    public void installTa() {
        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Try to install TA ....");

        if (taInstalled) {
            MIBLog.info(TAG, "TA already installed, nothing to do");
            return;
        }

        // The reset must come first, otherwise a finished flag or spent retry count left by an
        // earlier cycle would make retryInstallation do nothing or fail at once; the passive retry
        // then runs the first attempt without delay.
        this.resetInstallationParams();
        this.retryInstallation(true);
    }

    public void clearInstallRetryFinished() {
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "unsetIsTaInstallRetryFinished");
        installRetryFinished = false;
    }

    /**
     * Asks the InBlue client held by MIBManager to refresh virtual keys; READY calls this after a
     * delay.
     */
    public void refreshVirtualKeys() {
        MIBManager.getInblueInstance().refreshVirtualKeys();
    }

    /**
     * Last non-null key list given to classifyKeys, kept so a later call with null reclassifies
     * the same keys against updated vehicles.
     */
    public ArrayList<MIBKey> _lastRequestedKeys = null;

    /**
     * Classify keys and stores classification in "keysByCategory"
     * 
     * @param vehicles
     *            - Vehicles currently known
     * @param requestedKeys
     *            - Requested keys, the last ones are reused when null
     */
    public void classifyKeys(MIBVehicleTable vehicles, ArrayList<MIBKey> requestedKeys) {

        // Returns early with an error log when no key list has ever been supplied, leaving any
        // previous table untouched.
        MIBLog.trace(TAG);

        // Save latest requested keys
        if (null != requestedKeys) {
            _lastRequestedKeys = requestedKeys;
        }

        if (null == _lastRequestedKeys) {
            MIBLog.error(TAG, "classifyKeys -> no _lastRequestedKeys");
            return;
        }

        // Each run builds a new table, so categories from an earlier call are dropped rather than
        // merged.
        keysByCategory = new Hashtable<KeyCategory, ArrayList<MIBKey>>();
        keysByCategory.put(KeyCategory.RECEIVED, new ArrayList<MIBKey>());
        keysByCategory.put(KeyCategory.AWAITED, new ArrayList<MIBKey>());
        keysByCategory.put(KeyCategory.PLANNED, new ArrayList<MIBKey>());

        // Current date
        final Date now = new Date();

        for (int i = 0; i < _lastRequestedKeys.size(); i++) {

            final MIBKey key = _lastRequestedKeys.get(i);
            final String keyTID = key.getTransceiverID();

            // A key whose identifier equals the key stored on the vehicle under its transceiver id
            // is RECEIVED, before any date or status check applies to it.
            if (vehicles.containsKey(keyTID)) {
                final String computedKey1 = MIBKey.computeIdentifier(key);

                final MIBVehicle vehicle = vehicles.get(keyTID);
                if (vehicle != null && computedKey1.equals(MIBKey.computeIdentifier(vehicle.getMibKey()))) {
                    // We've got an existing key on this vehicle
                    keysByCategory.get(KeyCategory.RECEIVED).add(key);
                    continue;
                }
            }
            // check vehiculeAPIID present
            if (null == key.getApiVehicleId()) {
                // discard this key not in the sp solution
                continue;
            }

            // Check if key's end date isn't reached
            final Date endDate = key.getEndDate();
            // Keys whose end date is already past are left out of every category.
            if (endDate.compareTo(now) < 0)
                continue;
            // Only ACTIVE keys go on to become AWAITED or PLANNED; other statuses are dropped.
            if (key.getStatus() != MIBKey.Status.ACTIVE) {
                continue;
            }


            // Example: a requested active key for transceiver T2 with no vehicle for T2 becomes
            // AWAITED; one for T1, where the T1 vehicle holds a different key, becomes PLANNED.
            if (MIBVehicle.findByTransceiverId(vehicles, key.getTransceiverID()) == null) {
                // its a new Vehicle
                keysByCategory.get(KeyCategory.AWAITED).add(key);
            } else {
                // its not a new Vehicle, if is already existing
                keysByCategory.get(KeyCategory.PLANNED).add(key);
            }
        }

        // Parse vehicles to get old keys than removed ones
        final List<MIBVehicle> mibVehicles = vehicles.getValues();
        final ArrayList<MIBKey> notFoundKeys = new ArrayList<MIBKey>();
        // Second pass: each vehicle whose own key identifier matches no RECEIVED key contributes
        // that key to notFoundKeys.
        for (final MIBVehicle vehicle : mibVehicles) {
            boolean found = false;
            for (final MIBKey key : keysByCategory.get(KeyCategory.RECEIVED)) {
                final String vehicleKey = MIBKey.computeIdentifier(vehicle.getMibKey());
                final String keyname = MIBKey.computeIdentifier(key);
                if (vehicleKey.equals(keyname)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                notFoundKeys.add(vehicle.getMibKey());
            }
        }

        // Get old keys that TA don't know (already removed)
        for (MIBKey notFoundKey : notFoundKeys) {
            notFoundKey.setRemovalReason("not_found_on_mib_server");

            notFoundKey.setStatusReason("not_found_on_mib_server");
            // this key is processed, so we insert it in the received list
            keysByCategory.get(KeyCategory.RECEIVED).add(notFoundKey);
        }
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Stops any running watchdog first, so the field never leaves an earlier one running; on
     * expiry it triggers an immediate, passive retry.
     */
    private void startStateObserver() {
        MIBLog.trace(TAG);
        this.stopStateObserver();
        MIBLog.debug(TAG, "Launch TA state observer");
        this.stateObserver = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                retryInstallationOf(MIBTa.this, true);
            }
        }, this.timeout);
    }

    /**
     * Cancels the watchdog if one exists; the field keeps the cancelled reference, and a later
     * start replaces it.
     */
    private void stopStateObserver() {
        MIBLog.trace(TAG);

        if (null != this.stateObserver) {
            MIBLog.debug(TAG, "Stop TA state observer");
            this.stateObserver.cancel();
        }
    }

    /**
     * Deletes a fixed set of InBlue library storage files (database, journal, TEE files and shared
     * preferences) through MIBHelpers.deleteFile for the given app name.
     */
    private void clearInblueData(String appName) {
        MIBLog.trace(TAG);
        String mainDbFile = "/databases/__TD_StorageDb";
        String journalFile = "/databases/__TD_StorageDb-journal";
        String tee = "/files/tee";
        String td_level3 = "/files/__TD_Level3";
        String spFile = "/shared_prefs/SpFile.xml";
        String inblueSdkPersistentValues = "/shared_prefs/inblue_sdk_persistent_values.xml";

        MIBLog.debug(TAG, "clear all inblue data");
        this.deleteFile(appName, mainDbFile);
        this.deleteFile(appName, journalFile);
        this.deleteFile(appName, tee);
        this.deleteFile(appName, td_level3);
        this.deleteFile(appName, spFile);
        this.deleteFile(appName, inblueSdkPersistentValues);
    }

    /**
     * Maps a library state onto MIBManager.MIBLibState by matching name; onLibStateChanged still
     * uses the result for onStateHasChanged, and unmapped values log an error and give UNKNOWN.
     */
    @Deprecated
    public MIBManager.MIBLibState toLibState(InBlueLib.State inblueState) {
        MIBManager.MIBLibState ret;

        switch (inblueState) {
            case NOT_INITIALIZED:
                ret = MIBManager.MIBLibState.NOT_INITIALIZED;
                break;

            case INITIALIZING:
                ret = MIBManager.MIBLibState.INITIALIZING;
                break;

            case TA_NOT_DEPLOYED:
                ret = MIBManager.MIBLibState.TA_NOT_DEPLOYED;
                break;

            case TA_UPDATING:
                ret = MIBManager.MIBLibState.TA_UPDATING;
                break;

            case READY:
                ret = MIBManager.MIBLibState.READY;
                break;

            case PIN_CODE_NOT_SET:
                ret = MIBManager.MIBLibState.PIN_CODE_NOT_SET;
                break;

            case PIN_CODE_BLOCKED:
                ret = MIBManager.MIBLibState.PIN_CODE_BLOCKED;
                break;

            case TA_INSTALLING:
                ret = MIBManager.MIBLibState.TA_INSTALLING;
                break;

            case PUK_CODE_BLOCKED:
                ret = MIBManager.MIBLibState.PUK_CODE_BLOCKED;
                break;

            case TA_READY_FOR_INSTALLATION:
                ret = MIBManager.MIBLibState.TA_READY_FOR_INSTALLATION;
                break;

            case TA_FINALIZING:
                ret = MIBManager.MIBLibState.TA_FINALIZING;
                break;

            case TA_PERSONALIZING:
                ret = MIBManager.MIBLibState.TA_PERSONALIZING;
                break;
            default:
                MIBLog.error(TAG, "unknown inblue lib state: " + inblueState.name());
                ret = MIBManager.MIBLibState.UNKNOWN;
                break;
        }

        return ret;
    }




    /**
     * Same mapping as toLibState but onto this class's State, used to drive the state machine in
     * onLibStateChanged.
     */
    public State toSdkState(InBlueLib.State inblueState) {
        MIBLog.debug(TAG, "Current inblue lib state: " + inblueState.name());
        State ret;
        switch (inblueState) {
            case NOT_INITIALIZED:
                ret = State.NOT_INITIALIZED;
                break;

            case INITIALIZING:
                ret = State.INITIALIZING;
                break;

            case TA_NOT_DEPLOYED:
                ret = State.TA_NOT_DEPLOYED;
                break;

            case TA_UPDATING:
                ret = State.TA_UPDATING;
                break;

            case READY:
                ret = State.READY;
                break;

            case PIN_CODE_NOT_SET:
                ret = State.PIN_CODE_NOT_SET;
                break;

            case PIN_CODE_BLOCKED:
                ret = State.PIN_CODE_BLOCKED;
                break;

            case TA_INSTALLING:
                ret = State.TA_INSTALLING;
                break;

            case PUK_CODE_BLOCKED:
                ret = State.PUK_CODE_BLOCKED;
                break;

            case TA_READY_FOR_INSTALLATION:
                ret = State.TA_READY_FOR_INSTALLATION;
                break;

            case TA_FINALIZING:
                ret = State.TA_FINALIZING;
                break;

            case TA_PERSONALIZING:
                ret = State.TA_PERSONALIZING;
                break;
            default:
                MIBLog.error(TAG, "unknown inblue lib state: " + inblueState.name());
                ret = State.UNKNOWN;
                break;
        }

        return ret;
    }

    /**
     * Update installation progression
     */

    private void updateInstallProgress(int progress) {

        MIBLog.trace(TAG);
        this.installProgress += progress;
        if (this.installProgress > maxInstallProgress) {
            return;
        }

        this.notifyTAInstalling(this.installProgress);
    }

    /**
     * Notify MIBListener about TA installation progress
     */

    private void notifyTAInstalling(int progress) {
        MIBLog.trace(TAG);
        MIBListener listener = MIBManager.getInstance().getListener();

        if (null != listener) {
            listener.onTAInstalling(progress);
            MIBListener.logOnTAInstalling(progress);
        }
    }



    /**
     * Null until classifyKeys has built the table at least once.
     */
    public ArrayList<MIBKey> getKeysByCategory(KeyCategory category) {
        if (null == keysByCategory) {
            return null;
        }

        return keysByCategory.get(category);
    }

    public void setTimeout(int milliseconds) {
        MIBLog.trace(TAG);
        this.timeout = milliseconds;
    }

    public boolean isTaInstalled() {
        return taInstalled;
    }

    /**
     * Only taInstalled is cleared here; the other installation fields keep their values until the
     * next installTa.
     */
    public void uninstallTa(String appName) {
        MIBLog.trace(TAG);
        MIBLog.debug(TAG, "uninstall Ta");
        this.clearInblueData(appName);
        this.taInstalled = false;
    }

    /**
     * Order of checks: a finished cycle ignores the call, spent attempts end the cycle with
     * FAILED, and otherwise a new attempt starts, preceded by a RETRY notice when one already ran.
     */
    private void retryInstallation(boolean timeoutRetry) {
        MIBLog.trace(TAG);
        if (this.isInstallRetryFinished()) {
            MIBLog.info(TAG, "Do not retry user initialization, max has been reached.");
            return;
        }

        if (this.retryCount >= this.maxRetries) {
            // The error is built from the recorded logcat before recording stops, so the captured
            // errors can be used to categorize the failure.
            final MIBException exception = createInstallError();
            LogcatReader.createInstance().stopRecording();
            MIBLog.info(TAG, "User initialisation tries max count reached or ta corruption suspicion");
            this.setInstallRetryFinished();
            this.handleInstallationStatus(MIBTa.InstallationStatus.FAILED, exception);
            return;
        }

        // A count above 0 means an earlier attempt failed, so the listener gets RETRY, which does
        // not end the cycle.
        if (this.retryCount > 0) {
            this.handleInstallationStatus(MIBTa.InstallationStatus.RETRY, null);
        }

        LogcatReader.createInstance().startRecording();
        retryUserInitialization(timeoutRetry);
    }

    /**
     * Every status except RETRY ends the cycle: it stops the watchdog, clears pending and
     * installing, resets the attempt count and tells MIBManager; the listener hears about each
     * status.
     */
    public void handleInstallationStatus(InstallationStatus status, MIBException exception) {
        MIBLog.trace(TAG);
        MIBManager mib = MIBManager.getInstance();
        MIBListener listener = mib.getListener();

        if (status != InstallationStatus.RETRY) {
            this.stopStateObserver();
            this.userInitPending = false;
            mib.onTaInstallationEnded();
            this.retryCount = 0;
            this.taInstalling = false;
        }

        if (listener != null) {
            listener.onTAInstallationEnded(status, exception);
            MIBListener.logOnTAInstallationEnded(status, exception);
        }
    }

    /**
     * Initialize user with previous values used for last initialization
     */
    private void retryUserInitialization(boolean passive) {
        // Without a key user id it logs and returns before counting, so retryCount stays unchanged
        // and no new task is started from here.
        MIBLog.trace(TAG);
        if (MIBHelpers.isNullOrEmpty(MIBManager.getInstance().getKeyUserId())) {
            MIBLog.error(TAG,
                    "Cannot retry to initialize user, key user id not set. Check you've called initializeUser at least once before.");
            return;
        }

        UserInitRetryTask initUserTask = new UserInitRetryTask(this);

        // The attempt is marked pending and counted before the task starts, so a failure that
        // arrives at once already sees the new count.
        userInitPending = true;
        ++retryCount;

        // Passive retries run the task at once on the calling thread; the others replace any
        // scheduled retry with one that runs after 2000 ms.
        if (passive) {
            MIBLog.info(TAG, "Do not wait for retrying user initialisation");
            initUserTask.run();
        } else {
            MIBLog.info(TAG, "Wait 2000ms before retrying user initialisation");
            cancelUserInitRetry();
            userInitRetryAction = new DelayedAction(initUserTask, 2000);
        }
    }




    /**
     * Reads the client's current identification JSON and replaces its token with sdkData.token
     * from the initialize response, keeping the other fields; for example a current token a and a
     * response token b give the same object with token b.
     */
    private JSONObject updateIdentificationData(JSONObject updateData) throws MIBException {
        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Update the identification data  with response data of the last initialize call");
        com.jallazo.inblue.sdk.lib.p2.InBlueClient inblue = MIBManager.getInblueInstance();
        JSONObject identificationData = null;

        try {
            identificationData = new JSONObject(inblue.getIdentificationData());
            // A null response leaves the data unchanged; it is still returned so the caller writes
            // it back.
            if (updateData == null) {
                MIBLog.debug(TAG, "No app initialized performed, nothing to update");
                return identificationData;
            }

            JSONObject sdkData = updateData.getJSONObject("sdkData");
            String token = sdkData.getString("token");
            // An empty token fails with INBLUE_SDK_TOKEN_EMPTY instead of being written into the
            // library.
            if (MIBHelpers.isNullOrEmpty(token)) {
                throw new MIBException(MIBError.Name.INBLUE_SDK_TOKEN_EMPTY);
            }

            identificationData.put("token", token);
        } catch (JSONException e) {
            // A missing sdkData or token field, or unreadable current data, surfaces as
            // JSON_PARSE_ERROR.
            throw new MIBException(MIBError.Name.JSON_PARSE_ERROR, e);
        }

        return identificationData;
    }

    private void deleteFile(String appName, String fileName) {
        MIBLog.trace(TAG);
        MIBHelpers.deleteFile(appName, fileName);

    }

    /**
     * Force TA installation by resetting TA state
     *
     * @param newInitData
     *            - updated data of the last initialize call
     * @throws MIBException
     */
    public void forceInstallTa(JSONObject newInitData) throws MIBException {

        MIBLog.trace(TAG);
        MIBLog.info(TAG, "Force TA installation");

        // This guard is why the success callback clears taInstalling before calling here.
        if (this.taInstalled || this.taInstalling) {
            MIBLog.info(TAG, "TA is already installed or is installing => ignore force install TA");
            return;
        }

        // set new identification data value in inblue
        JSONObject updatedData = updateIdentificationData(newInitData);
        // After the new data is written, the watchdog is restarted, so if no later state restarts
        // or stops it within the timeout, a passive retry follows.
        MIBManager.getInblueInstance().setIdentificationData(updatedData.toString());
        MIBTa.getInstance().startStateObserver();
    }

    /**
     * Picks one failure cause with the priority debugger, TA corrupted, network error, missing
     * push, then timeout; for example a missing push together with a logged network error yields
     * the network error.
     */
    private MIBException createInstallError() {
        MIBLog.trace(TAG);
        LogcatReader logcatReader = LogcatReader.createInstance();
        logcatReader.readLogcat();

        CategorizedException taCorrupted = logcatReader.findError(MIBError.Name.TA_CORRUPTED);
        CategorizedException networkQualityError = logcatReader.findError(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
        CategorizedException debuggerError = logcatReader.findError(MIBError.Name.DEBUGGER_DETECTED);

        MIBException exception = null;

        if (!MIBManager.getInstance().isPushReceived()) {
            exception = new MIBException(MIBError.Name.NO_PUSH_RECEIVED);
        }

        if (null != debuggerError) {
            exception = new MIBException(debuggerError.getCategory(), debuggerError);
        } else if (null != taCorrupted) {
            exception = new MIBException(taCorrupted.getCategory(), taCorrupted);
        } else if (null != networkQualityError) {
            exception = new MIBException(networkQualityError.getCategory(), networkQualityError);
        } else if (null == exception) {
            // TA_INIT_TIMEOUT is used only when no logged error was found and a push was received.
            exception = new MIBException(MIBError.Name.TA_INIT_TIMEOUT);
        }

        return exception;
    }

    /**
     * Inblue lib state changed listener
     *
     * @param newInblueState
     *            - updated state value
     */
    public void onLibStateChanged(InBlueLib.State newInblueState) {

        MIBLog.trace(TAG);
        final MIBManager mibManager = MIBManager.getInstance();
        final InBlueLib inblue = MIBManager.getInblueInstance();

        final State newState = toSdkState(newInblueState);
        final MIBManager.MIBLibState newLibState = toLibState(newInblueState);

        // notify only if the state really changed
        if (!state.toString().equals(newState.toString())) {

            if (mibManager.getListener() != null) {
                mibManager.getListener().onStateHasChanged(newLibState);
            }
        }

        previousState = state;
        state = newState;

        final MIBListener listener = mibManager.getListener();

        MIBLog.info(TAG, "Current state: " + state.name() + ", previous one: " + previousState.name());
        switch (state) {
            // Falling back to not deployed from ready-for-installation, or while an initialization
            // is pending, counts as a failed attempt and schedules a delayed retry; coming from
            // other states reports NO_KEY_TO_PROCESS.
            case TA_NOT_DEPLOYED:
                taInstalling = false;
                if ((previousState == State.TA_READY_FOR_INSTALLATION) || userInitPending) {
                    stopStateObserver();
                    retryInstallation(false);
                } else if ((previousState != State.TA_NOT_DEPLOYED) && (previousState != State.NOT_INITIALIZED)
                        && (previousState != State.TA_NOT_DEPLOYED)) {
                    handleInstallationStatus(MIBTa.InstallationStatus.NO_KEY_TO_PROCESS, null);
                }

                break;

            case TA_READY_FOR_INSTALLATION:
                // A repeated ready-for-installation returns at once, skipping the progress reset;
                // coming from not deployed keeps taInstalling and only stops the watchdog; an
                // unlisted previous state schedules a delayed retry.
                switch (previousState) {
                    case TA_READY_FOR_INSTALLATION:
                        this.taInstalling = false;
                        return;

                    case NOT_INITIALIZED:
                        this.taInstalling = false;
                        break;

                    case TA_NOT_DEPLOYED:
                        stopStateObserver();
                        break;

                    default:
                        this.taInstalling = false;
                        retryInstallation(false);
                        break;
                }

                // Reports 0 and then sets a base of 20, so the next TA_INSTALLING step reports 25.
                if (listener != null) {
                    // resetting progress counter
                    this.installProgress = 0;
                    this.updateInstallProgress(0);
                    // add 20% for TA installation step
                    this.installProgress = 20;
                }

                break;

            case TA_INSTALLING:
                taInstalling = true;
                // Logcat recording starts here so createInstallError can later find the
                // categorized errors; the watchdog restarts for this step.
                LogcatReader.createInstance().startRecording();
                startStateObserver();
                if (null != listener) {
                    updateInstallProgress(5);
                }
                break;

            case TA_FINALIZING:
                startStateObserver();
                if (null != listener) {
                    updateInstallProgress(5);
                }
                break;

            case TA_PERSONALIZING:
                this.startStateObserver();
                this.notifyTAInstalling(maxInstallProgress);
                break;

            // Sets a default pin code after a short delay
            case PIN_CODE_NOT_SET:
                // The watchdog restarts here, and any earlier pending PIN action is cancelled so
                // only the latest one sets the fixed default PIN after 3000 ms.
                startStateObserver();

                if (this.pinCodeAction != null) {
                    this.pinCodeAction.cancel();
                }
                this.pinCodeAction = new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        inblue.setPinCode("000000", "000000");
                    }
                }, 3000);

                break;

            case READY:
                stopStateObserver();
                taInstalling = false;
                MIBVehicle.onTaReady();

                // SUCCESS is reported only when READY follows PIN_CODE_NOT_SET, the path of a
                // fresh installation; other transitions into READY report nothing here.
                if ((null != listener) && (previousState == State.PIN_CODE_NOT_SET)) {
                    listener.onTAInstalling(100);
                    MIBListener.logOnTAInstalling(100);
                    LogcatReader.createInstance().stopRecording();
                    listener.onTAInstallationEnded(InstallationStatus.SUCCESS, null);
                    MIBListener.logOnTAInstallationEnded(InstallationStatus.SUCCESS, null);
                }

                // The taInstalled guard makes notifyReadyToSendCommand and onTAReady run only on
                // the first READY after start-up or uninstallTa.
                if (!this.taInstalled) {
                    this.taInstalled = true;
                    MIBManager.getInstance().notifyReadyToSendCommand();
                    if (listener != null) {
                        listener.onTAReady();
                    }
                }

                mibManager.addLogContext("TA_VERSION", mibManager.getTAVersion());

                // refresh virtual keys after a short delay
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        refreshVirtualKeys();
                    }
                }, 2000);

                break;

            // These states change no flags and leave the watchdog as it is.
            case NOT_INITIALIZED:
            case INITIALIZING:
            case PIN_CODE_BLOCKED:
            case PUK_CODE_BLOCKED:
                break;

            case TA_UPDATING:
                // Updates restart the watchdog so a stalled update also ends in a retry.
                startStateObserver();
                break;

            default:
                // UNKNOWN, produced by toSdkState for unmapped library states, lands here.
                MIBLog.error(TAG, "Unknown MIB TA state");
                break;
        }
    }
}
