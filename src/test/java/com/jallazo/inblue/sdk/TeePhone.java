package com.jallazo.inblue.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.loader.ServiceFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.RootPaConnection;
import com.calnelio.trustonictee.agentlibrary.proxy.SecureStore;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;
import com.gd.mobicore.pa.service.ProvisioningService;
import com.jallazo.inblue.keyring.gto.sdk.KeyRing;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.welrotec.tie.tee.admin.SharedPrefsTeeDeviceInfo;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** A phone with a Trustonic TEE (its Root PA stand-in bound), as a new app process for each test. */
public final class TeePhone {
    /** The transceiver ids (CIDPU) of the inBlue platform stand-in's two vehicles (stubs/inblue/seed.json). */
    public static final String ALDER = "9B9A88EFF4938512E71FB28124541C9E5636DD966F8ABE1C8F68B3FA3BD822B8";
    public static final String BIRCH = "BE9C3382D87E17E3AF628657D0FCEA5ACCFD864E9A388A5C128CD74FA712FF05";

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
        SecureStore.instance = null;
        TrustletStorage.instance = null;
        Utils.prefs = null;
        Utils.cachedServiceVersion = null;
        SharedPrefsTeeDeviceInfo.prefs = null;
        DebugConfig.setLogLevel(DebugConfig.LEVEL_INFO); // plain http to the TSM stand-in
        shadowOf(app).setComponentNameAndServiceForBindService(ProvisioningService.COMPONENT,
                new ProvisioningService().onBind(null));
    }

    /** Android binds the inBlue service the client asks for: here, the service built for this intent. */
    public static InBlueService bindable(Application app, String spCode, String platformId) {
        Intent intent = new Intent(app, InBlueService.class)
                .putExtra(InBlueService.serviceProviderCodeKey, spCode)
                .putExtra(InBlueService.jallazoPlatformIdKey, platformId);
        InBlueService service = Robolectric.buildService(InBlueService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, InBlueService.class), service.onBind(intent));
        services.add(service);
        return service;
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
