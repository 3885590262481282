package com.jallazo.inblue.sdk.diagnostic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.serverManager.platform.PlatformManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleCid;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Sends a TRX's remote diagnostic to the platform, with what is known of this installation.
 */
public class LogSender {
    public static final String TAG = "InBlue.LogSender";

    private final String appInstallationId;
    private final PublishSubject<InBlueLibError> errors = PublishSubject.create();
    private final Gson gson = new Gson();
    private PlatformManager platformManager;

    public LogSender(String appInstallationId) {
        this.appInstallationId = appInstallationId;
    }

    public void setPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    public Observable<InBlueLibError> getErrors() {
        return errors;
    }

    public void sendDiagnosticLog(VehicleCid cid, String moduleVersion, DiagnosticData data, About about) {
        if (platformManager == null) {
            errors.onNext(InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED);
            return;
        }
        JsonObject log = new JsonObject();
        log.addProperty("appInstallationId", appInstallationId);
        log.addProperty("cidpu", cid.toString());
        log.addProperty("moduleVersion", moduleVersion);
        log.add("diagnostic", gson.toJsonTree(data));
        log.add("about", gson.toJsonTree(about));
        platformManager.sendDiagnosticLog(log).subscribe(answer -> LogManager.i(TAG, "diagnostic sent"), e -> {
            LogManager.e(TAG, "diagnostic not sent: " + e.getMessage());
            errors.onNext(InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED);
        });
    }
}
