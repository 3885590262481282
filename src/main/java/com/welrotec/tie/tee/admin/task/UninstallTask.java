/*
 * Uninstalls the TA off the main thread and records the outcome. doUninstall first writes a banner
 * into the shared bundle, then asks the service to uninstall only when the admin service reports
 * the TA installed. finishTask runs on the main thread, saving TEE_ENABLE_PROV_NOT_DONE only on
 * success and passing RUN_SUCCESS or RUN_FAILED to the notification.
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

public class UninstallTask extends AsyncTask<Void, Integer, Boolean> {

    public Message message;

    public Bundle bundle = new Bundle();
    public ITeeAdminNotification notification;
    public ISpPaService service;
    public TeeAdminService adminService;

    public UninstallTask(ITeeAdminNotification notification, ISpPaService service, TeeAdminService adminService) {
        this.notification = notification;
        this.service = service;
        this.adminService = adminService;
    }

    /**
     * Each call creates a new Message but reuses one Bundle, overwriting its type and message
     * keys.
     */
    private void setInfoMessage(String info) {
        message = new Message();
        bundle.putString("type", "info");
        bundle.putString("message", info);
        message.setData(bundle);
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        return doUninstall(voids);
    }

    @Override
    public void onPostExecute(Boolean result) {
        finishTask(result);
    }

    public void finishTask(Boolean result) {
        ITeeDeviceInfo deviceInfo = TeeServiceHolder.INSTANCE.getDeviceInfo();
        // On failure nothing is saved, so the previously stored TEE status stays in place.
        if (result) {
            deviceInfo.save(TEE_STATUS.TEE_ENABLE_PROV_NOT_DONE);
        }
        if (notification != null) {
            notification.onTaskFinished(result ? ITeeAdminNotification.TaskResult.RUN_SUCCESS : ITeeAdminNotification.TaskResult.RUN_FAILED);
        }
    }

    public Boolean doUninstall(Void... voids) {
        setInfoMessage("---- Uninstall Service -----");

        try {
            // Without a notification nothing runs and false is returned. With no TA installed,
            // nothing is uninstalled yet true is returned, so the status is still saved.
            if (notification == null) {
                return false;
            }
            if (adminService.isTAInstalled()) {
                service.uninstall(notification);
            }
        } catch (TeeException e) {
            // Returns false without replacing the banner, so the bundle carries no error detail
            // for this failure.
            return false;
        }
        return true;
    }
}
