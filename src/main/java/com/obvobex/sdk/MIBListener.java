package com.obvobex.sdk;

import java.util.ArrayList;

/**
 * The app's view of the SDK: init, TA installation, keys, errors, scan and commands. Each callback
 * does nothing unless overridden. The static log methods write an event to the SDK's log.
 */
public abstract class MIBListener {
    public static final String TAG = "MIBListener";

    public void onInitSuccess() {
    }

    /** error is null when the SDK (environment, push id, inBlue) is ready. */
    public void onInitLibEnded(MIBException error) {
    }

    public void onInitializeUserEnded(String keyUserId, MIBException error) {
    }

    @Deprecated
    public void onStateHasChanged(MIBManager.MIBLibState state) {
    }

    public void onTAInstalling(int percentage) {
    }

    public void onTAInstallationEnded(MIBTa.InstallationStatus status, MIBException error) {
    }

    public void onTAReady() {
    }

    public void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> received, ArrayList<MIBKey> awaited,
                              ArrayList<MIBKey> planned, MIBException error) {
    }

    public void onError(MIBError error) {
    }

    public void onError(MIBException error) {
    }

    public void onReadyToSendCommand() {
    }

    public void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType actionType) {
    }

    public void onCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus status,
                                   MIBException error) {
    }

    public void onBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException error) {
    }

    public static void logOnInitLibEnded(MIBException error) {
        MIBLog.info(TAG, "onInitLibEnded: " + error);
    }

    public static void logOnInitializeUserEnded(String keyUserId, MIBException error) {
        MIBLog.info(TAG, "onInitializeUserEnded: keyUserId=" + keyUserId + ", error=" + error);
    }

    public static void logOnTAInstalling(int percentage) {
        MIBLog.info(TAG, "onTAInstalling: " + percentage + "%");
    }

    public static void logOnTAInstallationEnded(MIBTa.InstallationStatus status, MIBException error) {
        MIBLog.info(TAG, "onTAInstallationEnded: " + status + ", error=" + error);
    }

    public static void logOnRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> received, ArrayList<MIBKey> awaited,
                                        ArrayList<MIBKey> planned, MIBException error) {
        MIBLog.info(TAG, "onRefreshKeys: " + status + ", received=" + received + ", awaited=" + awaited + ", planned="
                + planned + ", error=" + error);
    }

    public static void logOnError(MIBException error) {
        MIBLog.info(TAG, "onError: " + error);
    }

    public static void logOnReadyToSendCommand() {
        MIBLog.info(TAG, "onReadyToSendCommand");
    }

    public static void logOnCommandSent(MIBVehicle vehicle, MIBCommand.ActionType actionType) {
        MIBLog.info(TAG, "onCommandSent: " + actionType + " to " + (vehicle == null ? null : vehicle.getCidpu()));
    }

    public static void logOnCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType actionType,
                                             MIBCommand.CommandStatus status, MIBException error) {
        MIBLog.info(TAG, "onCommandProcessed: " + actionType + " " + status + " on "
                + (vehicle == null ? null : vehicle.getCidpu()) + ", error=" + error);
    }

    public static void logOnBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException error) {
        MIBLog.info(TAG, "onBleScanStatus: " + status + ", error=" + error);
    }
}
