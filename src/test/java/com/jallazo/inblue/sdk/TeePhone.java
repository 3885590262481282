package com.jallazo.inblue.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.loader.ServiceFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.RootPaConnection;
import com.calnelio.trustonictee.agentlibrary.proxy.SecureStore2;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;
import com.gd.mobicore.pa.service.ProvisioningService;
import com.jallazo.inblue.keyring.gto.sdk.KeyRing;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.welrotec.tie.tee.admin.SharedPrefsTeeDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/** A phone with a Trustonic TEE (its Root PA stand-in bound), as a new app process for each test. */
public final class TeePhone {
    /** The inBlue services Android bound in this test's process. */
    public static final List<InBlueService> services = new ArrayList<>();

    private TeePhone() {
    }

    public static void setUp(Application app) {
        KeyRing.instance = null;
        TaAdmin.instance = null;
        TaAdmin.deviceTeeType = Utils.TEE_TYPE.TRUSTONIC_TEE;
        ServiceFactory.instance = null;
        RootPaConnection.instance = null;
        SecureStore2.instance = null;
        TrustletStorage.instance = null;
        Utils.prefs = null;
        Utils.cachedServiceVersion = null;
        SharedPrefsTeeDeviceInfo.prefs = null;
        DebugConfig.setLogLevel(DebugConfig.LEVEL_INFO); // plain http to the TSM stand-in
        shadowOf(app).setComponentNameAndServiceForBindService(ProvisioningService.COMPONENT,
                new ProvisioningService().onBind(null));
    }

    public static void tearDown() {
        DebugConfig.setLogLevel(DebugConfig.LEVEL_OFF);
        TaAdmin.deviceTeeType = Utils.TEE_TYPE.UNKNOWN;
        // the process ends: its services reach no client and scan no more (an SDK client left
        // bound would, say, present a PIN, and bind the next test's TEE singletons to this context)
        for (InBlueService service : services) {
            synchronized (service.clients) {
                service.clients.clear();
            }
            if (service.vehicleManager != null) {
                service.vehicleManager.stopScan();
            }
        }
        services.clear();
    }
}
