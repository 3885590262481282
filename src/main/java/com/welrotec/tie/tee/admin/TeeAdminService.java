package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.TeeConfigStore;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.loader.ServiceFactory;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.welrotec.tie.tee.admin.log.TeeAdminLogger;
import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.welrotec.tie.tee.admin.task.InstallTask;
import com.welrotec.tie.tee.admin.task.ProvisionTask;
import com.welrotec.tie.tee.admin.task.UninstallTask;
import com.welrotec.tie.tee.admin.trustonic.TrustonicDeviceChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Administers the trusted application (TA) of the device's TEE: prepares the TEE service of a
 * type, installs (provisions), updates and uninstalls the TA through it in background tasks, and
 * reports the TA status the tasks stored.
 */
public enum TeeAdminService {
    INSTANCE;

    public static final String TAG = "TeeAdminService";

    private Utils.TEE_TYPE teeType;

    /** Prepares the TEE service of the given type (the TA admin's entry point). */
    public void prepareVersion(Context context, Utils.TEE_TYPE type) {
        prepare(context, type);
    }

    /**
     * Creates the TEE service of the type and its status store. A null context takes the one the
     * agent already holds.
     */
    public synchronized void prepare(Context context, Utils.TEE_TYPE type) {
        Context appContext = context != null ? context.getApplicationContext() : AndroidContextResolver.getContext();
        if (appContext == null) {
            throw new IllegalStateException("No context to prepare the TEE service with");
        }
        AndroidContextResolver.setContext(appContext);
        ITeeDeviceInfo deviceInfo = new SharedPrefsTeeDeviceInfo(appContext);
        ISpPaService service = null;
        try {
            service = ServiceFactory.getInstance().createService(appContext, type);
        } catch (ReflectiveOperationException e) {
            TeeAdminLogger.error(TAG, "Cannot create the TEE service for " + type, e);
        }
        deviceInfo.saveTeeType(type, appContext);
        teeType = type;
        TeeServiceHolder.INSTANCE.hold(appContext, service, deviceInfo);
    }

    /** The TEE types this device offers: Trustonic where its driver answers, and the soft TEE. */
    public Utils.TEE_TYPE[] getSupportedTeeDevices() {
        List<Utils.TEE_TYPE> types = new ArrayList<Utils.TEE_TYPE>();
        TrustonicDeviceChecker trustonic = new TrustonicDeviceChecker();
        if (trustonic.isSupported()) {
            types.add(trustonic.getTeeType());
        }
        types.add(Utils.TEE_TYPE.WELROTEC_SOFTTEE);
        return types.toArray(new Utils.TEE_TYPE[0]);
    }

    public TEE_STATUS getDeviceTeeStatus() {
        return TeeServiceHolder.INSTANCE.getDeviceInfo().load();
    }

    public TA_STATUS getTaStatus(byte[] taId) {
        return TeeServiceHolder.INSTANCE.getDeviceInfo().loadTAStatus(taId);
    }

    public boolean isTAInstalled() {
        byte[] taId = getTaId();
        return taId != null && getTaStatus(taId) == TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL;
    }

    /** Installs and provisions the TA, sending the payload (the authorization consent). */
    public void doTaInstallation(ITeeAdminNotification notification, ISpPaService.DataPayload payload) {
        new ProvisionTask(notification, service(), this).execute(payload == null ? null : payload.getPayload());
    }

    public void doTaInstallation(ITeeAdminNotification notification) {
        doTaInstallation(notification, null);
    }

    /** Updates the installed TA. */
    public void doTaUpdate(ITeeAdminNotification notification, ISpPaService.DataPayload payload) {
        new InstallTask(notification, service()).execute(payload == null ? null : payload.getPayload());
    }

    public void doTaUpdate(ITeeAdminNotification notification) {
        doTaUpdate(notification, null);
    }

    public void doTaUnInstallation(ITeeAdminNotification notification) {
        new UninstallTask(notification, service(), this).execute();
    }

    private ISpPaService service() {
        ISpPaService service = TeeServiceHolder.INSTANCE.getService();
        if (service == null) {
            throw new IllegalStateException("The TEE service is not prepared");
        }
        return service;
    }

    /** The device id (the TEE's SUID) in hex, or null when the TEE cannot tell it. */
    public String getDeviceId() {
        try {
            return HexStringHelper.convertBytesToHex(service().openSession().getBytes());
        } catch (Exception e) {
            TeeAdminLogger.error(TAG, "Cannot read the device id", e);
            return null;
        }
    }

    /** SHA-256 of the device id, or null when the TEE cannot tell it. */
    public byte[] getHashOfDeviceId() {
        try {
            return service().getTeeId();
        } catch (Exception e) {
            TeeAdminLogger.error(TAG, "Cannot read the device id", e);
            return null;
        }
    }

    /** The id of the TA, from the service configuration. */
    public byte[] getTaId() {
        ISpPaService service = TeeServiceHolder.INSTANCE.getService();
        return service == null ? null : service.getSuid();
    }

    /** The service id of the configuration, or -1 when there is none. */
    public int getServiceId() {
        try {
            return TeeConfigStore.loadConfig(TeeServiceHolder.INSTANCE.getContext(), teeType).getConfig().getServiceId();
        } catch (IOException e) {
            return -1;
        }
    }

    /** The soft TEE's device information (bootstrap status, SDK version, platform, root state). */
    public byte[] getDeviceInfos() {
        return SoftTeeAdmin.getInstance()._getDeviceInfos();
    }

    public void setDebugLogLevel(byte level) {
        DebugConfig.setLogLevel(level);
    }
}
