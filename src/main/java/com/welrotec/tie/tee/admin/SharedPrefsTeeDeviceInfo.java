/*
 * Persists a TEE status as one integer in an Android preferences file and reads it back as either
 * a TEE or a TA status, while TEE type reads and writes are fixed no-ops. The preferences handle
 * and its editor are static, so all instances share the pair created by the first lazy check. Save
 * and both status reads use one key, so a saved TEE status is what loadTAStatus returns.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.Utils;

public final class SharedPrefsTeeDeviceInfo implements ITeeDeviceInfo {

    public static final String TAG = "h5ml";

    public final Context context;

    private TEE_STATUS loadTeeStatus() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
            editor = prefs.edit();
        }

        // The stored int is used as an index into values(), which works because each value equals
        // its position. A stored 5 or a negative number would throw
        // ArrayIndexOutOfBoundsException.
        int teeStatus = prefs.getInt(KEY_TA_STATUS, TEE_STATUS.TEE_UNKNOWN.getValue());
        return TEE_STATUS.values()[teeStatus];
    }

    @Override
    public TA_STATUS loadTAStatus(byte[] deviceID) {
        return readTaStatus(deviceID);
    }

    @Override
    public Utils.TEE_TYPE loadTeeType(Context context) {
        return getUnknownTeeType(context);
    }

    private boolean saveTeeStatus(TEE_STATUS status) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
            editor = prefs.edit();
        }

        // clear() wipes every key in the file before the put, and commit() writes synchronously.
        // True is returned whatever commit reports.
        editor.clear();
        editor.putInt(KEY_TA_STATUS, status.getValue());
        editor.commit();
        return true;
    }

    public SharedPrefsTeeDeviceInfo(Context context) {
        this.context = context;
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
            editor = prefs.edit();
        }
    }

    @Override
    public TEE_STATUS load() {
        return loadTeeStatus();
    }

    @Override
    public boolean save(TEE_STATUS status) {
        return saveTeeStatus(status);
    }

    @Override
    public boolean saveTeeType(Utils.TEE_TYPE teeType, Context context) {
        return storeTeeType(teeType, context);
    }

    public TA_STATUS readTaStatus(byte[] deviceID) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
            editor = prefs.edit();
        }

        // Example: after save(TEE_ENABLE_PROV_SUCCESSFUL) stores 4, this reads 4 and returns
        // TA_ENABLE_PROV_SUCCESSFUL. With nothing stored it returns TA_UNKNOWN.
        int taStatus = prefs.getInt(KEY_TA_STATUS, TA_STATUS.TA_UNKNOWN.getValue());
        return TA_STATUS.values()[taStatus];
    }

    private Utils.TEE_TYPE getUnknownTeeType(Context context) {
        return Utils.TEE_TYPE.UNKNOWN;
    }

    private boolean storeTeeType(Utils.TEE_TYPE teeType, Context context) {
        return true;
    }

    public static SharedPreferences prefs;

    public static SharedPreferences.Editor editor;

    public static final String PREFS_NAME = "ta_status";

    public static final String KEY_TA_STATUS = "TA_STATUS";

    public static final int PREFS_MODE = 0;
}
