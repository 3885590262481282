/*
 * Tracks the single command in flight as a lazily created singleton: its vehicle, action type,
 * start time, try count and flags, with static tuning values shared by all callers.
 * notifyCommandSent starts a command, and onErrorReceived routes the vehicle's answer to
 * onCommandProcessed on success or to onCommandFailed otherwise. A failure either schedules a
 * delayed retryCommand for LOCK and UNLOCK or sends a final report followed by notifyCommandError.
 * Success, final failure, cancellation and a retry that cannot start lead to notifyReadyToSend,
 * which resets the state before telling the listener another command may be sent, often after
 * waitForVehicleReady has held it back for actionDelayMs.
 */
package com.obvobex.sdk;

import java.util.Date;

public class MIBCommand {
    public static String logTag = "MIBCommand";

    public static MIBCommand instance = null;

    public enum ActionType {
        UNDEFINED,
        LOCK_UNLOCK_TRUNK,
        OPEN_CLOSE_TRUNK,
        LOCK,
        UNLOCK,
        DATA_REQUEST
    }

    public enum CommandStatus {
        OK,
        RETRY,
        ERROR
    }

    /**
     * Counts every failed attempt, the first send included: shouldRetry increments tryCount before
     * comparing, so with 4 the first three failures are retried and the fourth is final.
     * maxDataRequestTries replaces it for data requests, so its value of 2 allows one retry.
     */
    public static int maxTries = 4;
    public static int maxDelayMs = 10000; // 10 seconds
    public static int maxDataRequestTries = 2;
    /**
     * Delay that waitForVehicleReady applies before a retry or a ready notification is allowed to
     * run.
     */
    public static int actionDelayMs = 5000; // 5 seconds

    /**
     * reset clears it, and onErrorReceived ignores results while it is null.
     */
    public static MIBVehicle currentVehicle;
    /**
     * Pending action armed by waitForBleScan; notifyCommandProcessed cancels it when a result
     * arrives.
     */
    public static DelayedAction delayedScanAction;

    public Date startTime = null;
    public ActionType actionType = ActionType.UNDEFINED;
    public int tryCount = 0;
    public boolean processing;
    public boolean retrying;
    public boolean dataRequest;
    public boolean waitForReady = false;
    public DelayedAction waitForReadyAction;
    /**
     * Set once onCommandProcessed has reported the outcome, so a repeated call does not send OK
     * twice; reset clears it.
     */
    public boolean responded = false;

    public static int getActionDelayMs() {
        return actionDelayMs;
    }

    public static void setActionDelayMs(int actionDelayMs) {
        MIBLog.trace(logTag);
        MIBCommand.actionDelayMs = actionDelayMs;
    }

    public static int getMaxDelayMs() {
        return maxDelayMs;
    }

    public static void setMaxDelayMs(int maxDelayMsValue) {
        MIBLog.trace(logTag);
        maxDelayMs = maxDelayMsValue;
    }

    public static int getMaxDataRequestTries() {
        return maxDataRequestTries;
    }

    public static void setMaxDataRequestTries(int maxDataRequestTriesValue) {
        MIBLog.trace(logTag);
        maxDataRequestTries = maxDataRequestTriesValue;
    }

    public static int getMaxTries() {
        return maxTries;
    }

    public static void setMaxTries(int maxTriesValue) {
        MIBLog.trace(logTag);
        maxTries = maxTriesValue;
    }

    private MIBCommand() {
    }

    public boolean hasPendingWait() {
        // True after a command has stopped processing while a wait-for-ready timer is still armed,
        // that is, during the hold before the next command.
        return (!isProcessing() && (waitForReadyAction != null));
    }

    /**
     * Leaves actionType, dataRequest, retrying and waitForReady as they are; besides clearing the
     * command state it cancels any armed wait-for-ready timer.
     */
    public void reset() {
        MIBLog.trace(logTag);
        startTime = null;
        currentVehicle = null;
        tryCount = 0;
        processing = false;
        responded = false;
        cancelWaitForVehicleReady();
    }

    public static synchronized MIBCommand getInstance() {
        if (instance == null) {
            instance = new MIBCommand();
        }

        return instance;
    }

    public long getElapsedMs() {
        // Zero until markStartTime runs; startCommand, retryCommand and a BLE_CNX_ERROR each
        // restart the clock.
        if (startTime == null) return 0;

        return new Date().getTime() - startTime.getTime();
    }

    public int getTryCount() {
        return tryCount;
    }

    public MIBVehicle getVehicle() {
        return currentVehicle;
    }

    public boolean isProcessing() {
        return processing;
    }

    public boolean isDataRequest() {
        return dataRequest;
    }

    public void notifyReadyToSend() {
        MIBLog.trace(logTag);
        MIBManager mibManager = MIBManager.getInstance();
        // Resetting before the callback leaves the state idle, so the listener may start a new
        // command from inside onReadyToSendCommand.
        reset();
        MIBListener mibListener = mibManager.getListener();
        if (mibListener != null) {
            mibListener.onReadyToSendCommand();
            MIBListener.logOnReadyToSendCommand();
        }
    }

    public void markStartTime() {
        MIBLog.trace(logTag);
        startTime = new Date();
    }

    public boolean isWaitForReady() {
        return waitForReady;
    }

    public void clearScanAction() {
        MIBLog.trace(logTag);
        delayedScanAction = null;
    }

    public void clearDataRequest() {
        MIBLog.trace(logTag);
        dataRequest = false;
    }

    public void startDataRequest(boolean waitForReady) {
        MIBLog.trace(logTag);
        dataRequest = true;
        this.waitForReady = waitForReady;
    }

    public void cancelCommand() {
        MIBLog.trace(logTag);
        // Nothing happens unless a command is processing; otherwise the listener gets an ERROR
        // with COMMAND_CANCELED_BY_SDK before the state is cleared.
        if (!isProcessing()) {
            return;
        }
        MIBLog.info(logTag, "Cancel the current command");
        reportCommandStatus(currentVehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.COMMAND_CANCELED_BY_SDK));
        reset();
        notifyReadyToSend();
    }

    private void cancelWaitForVehicleReady() {
        MIBLog.trace(logTag);
        if (waitForReadyAction == null) {
            MIBLog.verbose(logTag, "_waitForVehicleReadyDelayedAction null");
            return;
        }
        MIBLog.debug(logTag, "CancelWaitForVehicleReadyDelayedAction");
        waitForReadyAction.cancel();
        // Nulling the field is what lets waitForVehicleReady arm a new timer and makes
        // hasPendingWait false.
        waitForReadyAction = null;
    }

    private void notifyCommandError() {
        MIBLog.trace(logTag);

        MIBManager mibManager = MIBManager.getInstance();

        // Zeroing the counter means the next command's first send is announced to the listener
        // again. The custom command receives the response map that onErrorReceived filled last.
        tryCount = 0;

        ICommand command = mibManager.command;
        if (command != null) {
            command.onCommandError(ICommand.responseMap);
        }
        notifyReadyToSend();
    }

    private void reportCommandStatus(MIBVehicle vehicle, CommandStatus status, MIBException error) {
        MIBLog.trace(logTag);
        // Data requests are reported as DATA_REQUEST whatever actionType holds.
        if (isDataRequest()) {
            notifyCommandProcessed(vehicle, ActionType.DATA_REQUEST, status, error);
        } else {
            notifyCommandProcessed(vehicle, actionType, status, error);
        }
    }

    public void onCommandProcessed(final MIBVehicle vehicle, boolean hasError) {
        MIBLog.trace(logTag);

        if (responded) {
            MIBLog.debug(logTag, "onCommandProcessed ignored, already sent");
        } else {
            if (isDataRequest()) {
                notifyCommandProcessed(vehicle, ActionType.DATA_REQUEST, CommandStatus.OK, null);
            } else {
                notifyCommandProcessed(vehicle, actionType, CommandStatus.OK, null);
            }
            responded = true;
        }

        if (isDataRequest()) {
            clearDataRequest();
        }

        // A retry still waiting (the vehicle dropped the link before its result came) is not sent:
        // the command reached the vehicle.
        if (!hasError) {
            // Cancelling first clears any armed timer, so the call below finds none and runs
            // notifyReadyToSend at once. With hasError true it instead arms a timer of
            // actionDelayMs, 5000 ms by default, unless one is already armed, in which case
            // nothing new is scheduled.
            cancelWaitForVehicleReady();
        }

        waitForVehicleReady(!hasError, new Runnable() {
            public void run() {
                notifyReadyToSend();
            }
        });
    }

    public void notifyCommandProcessed(MIBVehicle vehicle, ActionType actionType, CommandStatus status, MIBException error) {
        MIBLog.trace(logTag);

        // A command result makes a pending scan-and-relaunch action obsolete.
        if (delayedScanAction != null) {
            MIBLog.debug(logTag, "Cancel delayed action start ble");
            delayedScanAction.cancel();
            delayedScanAction = null;
        }

        // A RETRY keeps the flag, so the retried command's later result is still handled as a data
        // request and counted against maxDataRequestTries.
        if (isDataRequest() && (status != CommandStatus.RETRY)) {
            clearDataRequest();
        }

        MIBManager mibManager = MIBManager.getInstance();
        MIBListener mibListener = mibManager.getListener();
        if (mibListener != null) {
            mibListener.onCommandProcessed(vehicle, actionType, status, error);
        }

        MIBListener.logOnCommandProcessed(vehicle, actionType, status, error);
    }

    /**
     * NO_ERROR ends the command as processed (and goes to the custom command's success callback).
     * BLE_CNX_ERROR only restarts the elapsed-time clock. Every other error goes through the
     * failure and retry path.
     */
    public void onErrorReceived(MIBError error) {
        MIBLog.trace(logTag);
        if (currentVehicle == null) {
            MIBLog.verbose(logTag, "no command currently processed");
            return;
        }

        MIBManager mibManager = MIBManager.getInstance();

        MIBError.Name errorName = error.getName();

        String cidpu = currentVehicle.getCidpu();
        String command = ICommand.commandSentMap.get("COMMAND");

        // The response map is filled before dispatch so the custom command's success or error
        // callback sees the vehicle's CIDPU, the last sent command and the error name.
        ICommand.responseMap.put("CIDPU", cidpu);
        ICommand.responseMap.put("COMMAND", command);
        ICommand.responseMap.put("RESPONSE", errorName.name());

        if (errorName == MIBError.Name.NO_ERROR) {
            ICommand customCommand = mibManager.command;
            if (customCommand != null) {
                customCommand.onCommandSuccess(ICommand.responseMap);
            }
            onCommandProcessed(currentVehicle, false);
        } else if (errorName == MIBError.Name.BLE_CNX_ERROR) {
            markStartTime();
        } else {
            onCommandFailed(currentVehicle, CommandStatus.ERROR, new MIBException(errorName));
        }
    }

    public void notifyCommandSent(MIBVehicle vehicle, String command, ActionType actionType) {
        MIBLog.trace(logTag);

        MIBManager mibManager = MIBManager.getInstance();
        MIBCommand mibCommand = MIBCommand.getInstance();

        // Marks the command as processing and restarts the clock on every send, retries included;
        // tryCount is left untouched.
        mibCommand.startCommand(vehicle, actionType);

        String cidpu = vehicle.getCidpu();
        ICommand.commandSentMap.put("CIDPU", cidpu);
        ICommand.commandSentMap.put("COMMAND", command);

        MIBListener mibListener = mibManager.getListener();
        if (mibListener != null) {
            // tryCount stays 0 until shouldRetry counts a failure, so later sends of the same
            // command are not announced to the listener, while the custom command's onCommandSent
            // below runs on every send.
            if (tryCount == 0) {
                if (mibCommand.isDataRequest()) {
                    mibListener.onCommandSent(vehicle, ActionType.DATA_REQUEST);
                    MIBListener.logOnCommandSent(vehicle, ActionType.DATA_REQUEST);
                } else {
                    mibListener.onCommandSent(vehicle, actionType);
                    MIBListener.logOnCommandSent(vehicle, actionType);
                }
            }
        }

        if (mibManager.command != null) {
            MIBManager.getInstance().command.onCommandSent(ICommand.commandSentMap);
        }
    }

    /**
     * Clears processing and retrying and restarts the clock before relaunching. Only LOCK and
     * UNLOCK can be relaunched; any other type, or a null vehicle, is reported as an ERROR, and
     * the finally block then frees the SDK through notifyReadyToSend.
     */
    private void retryCommand(ActionType actionType) {
        MIBLog.trace(logTag);

        processing = false;
        markStartTime();
        retrying = false;

        String actionTypeName = actionType.name();

        MIBLog.info(logTag, "Retry command: " + actionTypeName);

        // Set only when the retry could not be launched
        boolean hasPbOrError = false;

        try {
            if (currentVehicle != null) {
                switch (actionType) {
                    case LOCK:
                        currentVehicle.lock();
                        break;

                    case UNLOCK:
                        currentVehicle.unlock();
                        break;

                    default: {
                        hasPbOrError = true;
                        MIBLog.info(logTag, "Retry /  unknown action: " + actionTypeName + "=> ignore");
                        reportCommandStatus(currentVehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.UNKNOWN_COMMAND));
                    }
                }
            } else {
                hasPbOrError = true;
                MIBLog.info(logTag, "Cannot retry command " + actionTypeName + " vehicle instance is null");
                reportCommandStatus(currentVehicle, CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_IS_NULL));
            }
        } finally {
            if (hasPbOrError) {
                notifyReadyToSend();
            }
        }
    }

    private void waitForVehicleReady(boolean runNow, final Runnable action) {
        MIBLog.trace(logTag);

        // Only one wait timer exists at a time: when one is armed, the request is dropped and its
        // action does not run, even with runNow true.
        if (waitForReadyAction != null) {
            MIBLog.verbose(logTag, "_waitForVehicleReadyDelayedAction null");
            return;
        }

        if (runNow) {
            if (action != null) {
                action.run();
            }
        } else {
            MIBLog.info(logTag, "Wait for vehicle ready before allowing to process another action...");

            if (waitForReadyAction != null) {
                waitForReadyAction.cancel();
            }
            waitForReadyAction = new DelayedAction(
                    new Runnable() {
                        public void run() {
                            // The timer clears itself before running the action so that the action
                            // can arm a new wait.
                            cancelWaitForVehicleReady();

                            if (action != null) {
                                action.run();
                            }
                        }
                    },
                    actionDelayMs);
        }
    }

    public void waitForBleScan(final Runnable action) {
        MIBLog.trace(logTag);

        MIBLog.info(logTag, "Wait for ble scan ready...");
        MIBLog.info(logTag, "Let " + 5000 + "ms and relaunch lock or unlock command.");

        if (delayedScanAction != null) {
            delayedScanAction.cancel();
        }
        // Uses a fixed 5000 ms rather than actionDelayMs, and replaces any earlier pending scan
        // action.
        delayedScanAction = new DelayedAction(action, 5000);
    }

    private boolean shouldRetry(MIBException error) {
        MIBLog.trace(logTag);

        // Incremented before the limit check, so the counter includes the attempt that just
        // failed.
        tryCount++;

        int maxTryCount = getMaxTries();
        if (isDataRequest()) {
            maxTryCount = getMaxDataRequestTries();
        }

        if (tryCount >= maxTryCount) {
            MIBLog.info(logTag, "Max tries (" + maxTryCount + " reached)");
            return false;
        }

        MIBLog.info(logTag, "Try number: " + (tryCount + 1) + " / " + maxTryCount);

        // A null error ends retrying but has still used up a try.
        if (error == null) return false;

        switch (error.getName()) {
            // From onCommandFailed only the two key errors and IGNITION_ON reach this case, since
            // the other two names are handled there first; the caller then makes the final report.
            case KEY_NOT_YET_AVAILABLE:
            case KEY_IS_EXPIRED:
            case CMD_ALREADY_PROCESSING:
            case MUST_WAIT_VEHICLE_READY:
            case IGNITION_ON:
                return false; // Do not retry now

            default: {
                switch (actionType) {
                    case LOCK:
                    case UNLOCK: {
                        retrying = true;
                        // The retry runs after actionDelayMs, and retrying stays true until then.
                        // Example with defaults: a LOCK fails with a generic error, tryCount
                        // becomes 1, RETRY is reported, and 5000 ms later retryCommand calls lock
                        // again.
                        waitForVehicleReady(false, new Runnable() {
                            public void run() {
                                retryCommand(actionType);
                            }
                        });
                        return true;
                    }
                    default: {
                        MIBLog.error(logTag, "unknown action: " + actionType.name());
                        return false;
                    }
                }
            }
        }
    }

    public void setActionType(MIBCommand.ActionType actionType) {
        MIBLog.trace(logTag);
        this.actionType = actionType;
    }

    public void startCommand(MIBVehicle vehicle, ActionType actionType) {
        MIBLog.trace(logTag);

        // tryCount is kept, so all retries of one command share its count.
        currentVehicle = vehicle;
        this.actionType = actionType;
        processing = true;
        markStartTime();
    }

    public MIBVehicle.LockState getLockState() {
        MIBLog.trace(logTag);

        MIBVehicle.LockState state = MIBVehicle.LockState.UNKNOWN;
        // Any action type other than LOCK or UNLOCK gives UNKNOWN.
        switch (actionType) {
            case LOCK:
                state = MIBVehicle.LockState.LOCKED;
                break;
            case UNLOCK:
                state = MIBVehicle.LockState.UNLOCKED;
                break;
        }

        return state;
    }

    public void onCommandFailed(MIBVehicle vehicle, CommandStatus status, MIBException error) {
        MIBLog.trace(logTag);
        MIBLog.error(logTag, "onCommandFailed: " + status.name());

        // error must be non-null, since its name is read. These two names are reported with the
        // caller's status and nothing else: no try is counted, processing stays set and no ready
        // notification follows.
        switch (error.getName()) {
            case MUST_WAIT_VEHICLE_READY:
            case CMD_ALREADY_PROCESSING:
                reportCommandStatus(vehicle, status, error);
                break;

            default: {
                boolean retry = shouldRetry(error);
                if (!retry) {
                    // The final report is made before notifyCommandError, so it still describes
                    // this command before the listener can send a new one.
                    reportCommandStatus(vehicle, status, error);
                    notifyCommandError();
                } else {
                    reportCommandStatus(vehicle, CommandStatus.RETRY, error);
                }
            }
        }
    }

    public boolean isRetrying() {
        return retrying;
    }
}
