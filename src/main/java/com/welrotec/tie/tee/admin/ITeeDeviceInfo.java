package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.calnelio.tee.agentlibrary.Utils;
import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;

/**
 * Where the TEE admin keeps the provisioning status of the device and of its trusted application.
 */
public interface ITeeDeviceInfo {

    TEE_STATUS load();

    boolean save(TEE_STATUS status);

    TA_STATUS loadTAStatus(byte[] taId);

    Utils.TEE_TYPE loadTeeType(Context context);

    boolean saveTeeType(Utils.TEE_TYPE teeType, Context context);
}
