/*
 * Reports TEE state without storing anything: load always returns TEE_UNKNOWN, status and type
 * saves discard their input and return true, and the TEE type is always UNKNOWN. Only the TA
 * status is live, taken from the service in TeeServiceHolder on each call.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.Utils;

public final class StubTeeDeviceInfo implements ITeeDeviceInfo {
    public static final String TAG = "oIGE";

    public final Context context;
    
    private TEE_STATUS getTeeStatus() {
        return TEE_STATUS.TEE_UNKNOWN;
    }

    @Override
    public TA_STATUS loadTAStatus(byte[] deviceID) {
        return probeTaStatus(deviceID);
    }

    @Override
    public Utils.TEE_TYPE loadTeeType(Context context) {
        return getUnknownTeeType(context);
    }


    private boolean storeTeeStatus(TEE_STATUS status) {

        return true;
    }

    public StubTeeDeviceInfo(Context context) {
        this.context = context;
    }

    @Override
    public TEE_STATUS load() {
        return getTeeStatus();
    }

    @Override
    public boolean save(TEE_STATUS status) {
        return storeTeeStatus(status);
    }

    @Override
    public boolean saveTeeType(Utils.TEE_TYPE teeType, Context context) {
        return storeTeeType(teeType, context);
    }

    public TA_STATUS probeTaStatus(byte[] deviceID) {
        // A zero from checkTaStatus maps to TA_ENABLE_PROV_SUCCESSFUL and any other value to
        // TA_ENABLE_PROV_FAILED, so the other three TA states never come from here.
        if (TeeServiceHolder.INSTANCE.getService().checkTaStatus(deviceID) == 0) {
            return TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL;
        } else {
            return TA_STATUS.TA_ENABLE_PROV_FAILED;
        }
    }

    private Utils.TEE_TYPE getUnknownTeeType(Context context) {
        return Utils.TEE_TYPE.UNKNOWN;
    }

    private boolean storeTeeType(Utils.TEE_TYPE teeType, Context context) {
        return true;
    }
}
