package com.welrotec.tie.tee.admin;

import com.calnelio.tee.agentlibrary.Utils;

/**
 * Tells whether the device has a TEE of one type.
 */
public interface TeeDeviceDetector {

    boolean isSupported();

    Utils.TEE_TYPE getTeeType();
}
