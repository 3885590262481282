/*
 * Drives the TA lifecycle once per supported TEE type. For each type it prepares the admin service
 * and installs only when the device reports TEE_ENABLE_PROV_NOT_DONE. It then runs update and
 * uninstall unconditionally, each with a fresh listener tied to this runner.
 */
package com.welrotec.tie.tee.admin;

import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.Utils;

public class TeeAdminRunner {
    public void runTaLifecycle() {
        Utils.TEE_TYPE[] supportedTeeTypes = TeeAdminService.INSTANCE.getSupportedTeeDevices();
        for (Utils.TEE_TYPE aType : supportedTeeTypes ) {
            TeeAdminService.INSTANCE.prepare(null, aType);

            // Start TA installation here... .
            TEE_STATUS deviceStatus = TeeAdminService.INSTANCE.getDeviceTeeStatus();
            if (deviceStatus == TEE_STATUS.TEE_ENABLE_PROV_NOT_DONE) {
                TeeAdminService.INSTANCE.doTaInstallation(new AdminTaskListener(this));
            }

            TeeAdminService.INSTANCE.doTaUpdate(new AdminTaskListener(this));

            TeeAdminService.INSTANCE.doTaUnInstallation(new AdminTaskListener(this));
        }
    }
}
