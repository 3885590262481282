package com.welrotec.tie.tee.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.loader.ServiceFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.RootPaConnection;
import com.calnelio.trustonictee.agentlibrary.proxy.SecureStore;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;
import com.gd.mobicore.pa.service.ProvisioningService;
import com.welrotec.tie.tee.admin.trustonic.TrustonicDeviceChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** The TA admin's TEE detection (its install, update and uninstall run through ServiceFactoryTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TeeAdminServiceTest {

    private final TeeAdminService admin = TeeAdminService.INSTANCE;

    @Before
    public void setUp() {
        StubServer.start();
        DebugConfig.setLogLevel(DebugConfig.LEVEL_INFO); // plain http to the local stand-in
        Application app = ApplicationProvider.getApplicationContext();
        // process-wide singletons: a fresh process for each test
        ServiceFactory.instance = null;
        RootPaConnection.instance = null;
        SecureStore.instance = null;
        TrustletStorage.instance = null;
        Utils.prefs = null;
        Utils.cachedServiceVersion = null;
        SharedPrefsTeeDeviceInfo.prefs = null;
        shadowOf(app).setComponentNameAndServiceForBindService(ProvisioningService.COMPONENT,
                new ProvisioningService().onBind(null));
        admin.prepareVersion(app, Utils.TEE_TYPE.TRUSTONIC_TEE);
        shadowOf(Looper.getMainLooper()).idle(); // the Root PA connection arrives
    }

    @After
    public void tearDown() {
        DebugConfig.setLogLevel(DebugConfig.LEVEL_OFF);
    }

    @Test
    public void trustonicIsNotDetectedWithoutItsDriver() {
        assertFalse(new TrustonicDeviceChecker().isSupported());
        assertArrayEquals(new Utils.TEE_TYPE[]{Utils.TEE_TYPE.WELROTEC_SOFTTEE}, admin.getSupportedTeeDevices());
    }
}
