/*
 * Records the wall-clock milestones of the latest command. onCommandSent clears every field and
 * stamps the send time, onAuthenticating and onAuthenticated mark the authentication window,
 * onCommandSuccess sets the success flag, and getLastInfo packs all of them with the current time
 * into a Vehicle.CommandInfo. Stamps recorded before onCommandSent are wiped by its reset, so
 * calls are expected in that order.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Tracks the timing of the last command sent to the vehicle.
 */
public class CommandInfoTracker {
    public static final String LOG_TAG = "d";

    public long sentTime;
    public boolean succeeded;
    public long authenticatingTime;
    public long authenticatedTime;

    private void reset() {
        LogManager.i(LOG_TAG, "reset");
        succeeded = false;
        sentTime = 0L;
        authenticatingTime = 0L;
        authenticatedTime = 0L;
    }

    public Vehicle.CommandInfo getLastInfo() {
        // authentication duration, or -1 when the command did not succeed
        float authDuration = succeeded ? authenticatedTime - authenticatingTime : -1.0F;
        // Example: authenticatingTime 1000 and authenticatedTime 1450 with success give an
        // authDuration of 450.0; the long difference is widened to float.
        Vehicle.CommandInfo info = new Vehicle.CommandInfo(succeeded, authDuration, sentTime, System.currentTimeMillis());
        LogManager.i(LOG_TAG, "getLastInfo(): " + info);
        return info;
    }

    public void onCommandSent() {
        reset();
        sentTime = System.currentTimeMillis();
        LogManager.i(LOG_TAG, "cmdSent()" + sentTime);
    }

    public void onCommandSuccess() {
        LogManager.i(LOG_TAG, "cmdSuccess()");
        succeeded = true;
    }

    public void onAuthenticating() {
        authenticatingTime = System.currentTimeMillis();
        LogManager.i(LOG_TAG, "authenticating: " + authenticatingTime);
    }

    public void onAuthenticated() {
        authenticatedTime = System.currentTimeMillis();
        LogManager.i(LOG_TAG, "authenticated: " + authenticatedTime);
    }
}
