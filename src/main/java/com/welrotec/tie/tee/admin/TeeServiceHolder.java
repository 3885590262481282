package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.calnelio.tee.agentlibrary.ISpPaService;

/**
 * The TEE service, status store and context that TeeAdminService prepared, for the admin tasks.
 */
public enum TeeServiceHolder {
    INSTANCE;

    private Context context;
    private ISpPaService service;
    private ITeeDeviceInfo deviceInfo;

    synchronized void hold(Context context, ISpPaService service, ITeeDeviceInfo deviceInfo) {
        this.context = context;
        this.service = service;
        this.deviceInfo = deviceInfo;
    }

    /** The SP PA service of the prepared TEE, or null when it could not be created. */
    public synchronized ISpPaService getService() {
        return service;
    }

    public synchronized ITeeDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public synchronized Context getContext() {
        return context;
    }
}
