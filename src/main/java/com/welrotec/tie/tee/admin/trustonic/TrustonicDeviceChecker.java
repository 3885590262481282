/*
 * Implements TeeDeviceDetector by asking DeviceManager.INSTANCE whether its TEE is present and by
 * reporting the type as TRUSTONIC_TEE.
 */
package com.welrotec.tie.tee.admin.trustonic;

import com.welrotec.tee.trustonic.device.DeviceManager;
import com.welrotec.tie.tee.admin.TeeDeviceDetector;
import com.calnelio.tee.agentlibrary.Utils;

public class TrustonicDeviceChecker implements TeeDeviceDetector {

    @Override
    public boolean isSupported() {
        DeviceManager dm = DeviceManager.INSTANCE;
        return dm.isTrustonicTeePresent();
    }

    @Override
    public Utils.TEE_TYPE getTeeType() {
        return Utils.TEE_TYPE.TRUSTONIC_TEE;
    }
}
