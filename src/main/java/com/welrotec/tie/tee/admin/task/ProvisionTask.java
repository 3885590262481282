/*
 * Provisions the TA off the main thread and records the outcome. doProvision runs in the
 * background and initializes the service unless the holder reports status 2. It then either
 * installs the payload or, when the TA is already installed, signals the end. finishProvision then
 * runs on the main thread, saving TEE_ENABLE_PROV_SUCCESSFUL or TEE_ENABLE_PROV_FAILED through the
 * holder's device info and reporting the result to the notification.
 */
package com.welrotec.tie.tee.admin.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welrotec.tie.tee.admin.ITeeDeviceInfo;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.TeeServiceHolder;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.TeeException;

public class ProvisionTask extends AsyncTask<byte[], Integer, Boolean> {

    public Message message;

    public Bundle bundle = new Bundle();
    public ITeeAdminNotification notification;
    public ISpPaService service;
    public TeeAdminService adminService;

    public ProvisionTask(ITeeAdminNotification notification, ISpPaService service, TeeAdminService adminService) {
        this.notification = notification;
        this.service = service;
        this.adminService = adminService;
    }

    private void setInfoMessage(String info) {
        message = new Message();
        bundle.putString("type", "info");
        bundle.putString("message", info);
        message.setData(bundle);
    }

    @Override
    public Boolean doInBackground(byte[]... params) {
        return doProvision(params);
    }

    @Override
    public void onPostExecute(Boolean result) {
        finishProvision(result);
    }

    public Boolean doProvision(byte[]... params) {
        try {
            ProvisionPayload provisionPayload = new ProvisionPayload(this, params);

            // With no notification nothing runs and false is returned, so failure gets stored.
            if (notification != null) {
                ISpPaService spPaService = TeeServiceHolder.INSTANCE.getService();
                // Stays -1 when the holder has no service, which is not 2, so initialize still
                // runs.
                int status = -1;
                if (spPaService != null) {
                    status = spPaService.getStatus();
                }

                if (status != 2) {
                    service.initialize(notification);
                }
                if (!adminService.isTAInstalled()) {
                    // spPaService is called here with the same null check used above.
                    if (spPaService != null) {
                        spPaService.prepareInstall();
                    }
                    // The install goes through the service field, while prepareInstall went to the
                    // holder's service. The two may be different objects.
                    service.install(notification, provisionPayload);
                 } else {
                    if (spPaService != null) {
                        // Status is read again after the initialize step. notifyEnd(0) fires only
                        // when it is 2, yet true is returned either way. Example: with no holder
                        // service, status stays -1, notifyEnd is skipped and success is still
                        // saved.
                        status = spPaService.getStatus();
                    }
                    if (status == 2) {
                        notification.notifyEnd(0);
                    }
                }
            } else {
                return false;
            }
        } catch (TeeException e) {
            setInfoMessage("error code " + e.getErrorCode() + "; " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void finishProvision(Boolean result) {
        // The status is saved before the notification is told, and it is saved even when no
        // notification is set, so a null notification records TEE_ENABLE_PROV_FAILED.
        ITeeDeviceInfo deviceInfo = TeeServiceHolder.INSTANCE.getDeviceInfo();
        if (result) {
            deviceInfo.save(TEE_STATUS.TEE_ENABLE_PROV_SUCCESSFUL);
        } else {
            deviceInfo.save(TEE_STATUS.TEE_ENABLE_PROV_FAILED);
        }
        if (notification != null) {
            notification.onTaskFinished(result ? ITeeAdminNotification.TaskResult.RUN_SUCCESS : ITeeAdminNotification.TaskResult.RUN_FAILED);
        }

    }
}
