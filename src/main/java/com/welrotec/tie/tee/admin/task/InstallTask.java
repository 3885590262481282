/*
 * Sends install data to the ISpPaService off the main thread. doInBackground wraps its byte arrays
 * in a payload and pushes it through the service's update call, returning false only on
 * TeeException. The post-execute hook does nothing, so the result reaches no listener or stored
 * status.
 */
package com.welrotec.tie.tee.admin.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welrotec.tie.tee.admin.TeeServiceHolder;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.TeeException;

public class InstallTask extends AsyncTask<byte[], Integer, Boolean> {

    public Message message;

    public Bundle bundle = new Bundle();
    public ITeeAdminNotification notification;
    public ISpPaService service;

    public InstallTask(ITeeAdminNotification notification, ISpPaService service) {
        this.notification = notification;
        this.service = service;
    }

    /**
     * A new Message is built on each call, but the Bundle is shared, so a later call overwrites
     * the earlier type and message keys.
     */
    private void setInfoMessage(String info) {
        message = new Message();
        bundle.putString("type", "info");
        bundle.putString("message", info);
        message.setData(bundle);
    }

    @Override
    public Boolean doInBackground(byte[]... params) {
        return doInstall(params);
    }

    @Override
    public void onPostExecute(Boolean result) {
        finishInstall(result);
    }

    public Boolean doInstall(byte[]... params) {
         try {
             InstallPayload installPayload = new InstallPayload(this, params);

             // With no notification nothing is sent, and true is still returned.
             if (notification != null) {
                 ISpPaService spPaService = TeeServiceHolder.INSTANCE.getService();
                 // Stays -1 when the holder has no service, so initialize is skipped. Initialize
                 // runs only when the holder reports status 1.
                 int status = -1;
                 if (spPaService != null) {
                     status = spPaService.getStatus();
                 }

                 if (status == 1) {
                     service.initialize(notification);
                 }
                 service.update(notification, installPayload);
             }
         } catch (TeeException e) {
            setInfoMessage("error code " + e.getErrorCode() + "; " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void finishInstall(Boolean result) {
    }
}
