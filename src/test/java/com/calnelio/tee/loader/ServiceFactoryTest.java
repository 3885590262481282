package com.calnelio.tee.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.trustonictee.agentlibrary.proxy.RootPaConnection;
import com.calnelio.trustonictee.agentlibrary.proxy.SecureStore;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;
import com.gd.mobicore.pa.service.ProvisioningService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;
import stubs.tsm.TsmServer;

/** The TA admin's way in: ServiceFactory.createService, then install / update / uninstall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceFactoryTest {

    /** Records what reaches the caller's notification. */
    static final class Recorder implements Notification {
        final List<ProgressState> progress = new ArrayList<>();
        final List<Integer> ends = new ArrayList<>();

        @Override
        public void notifyEnd(int code) {
            ends.add(code);
        }

        @Override
        public void notifyProgress(ProgressState state) {
            progress.add(state);
        }
    }

    private Application app;
    private ProvisioningService.Tee tee;

    @Before
    public void setUp() {
        StubServer.start();
        DebugConfig.setLogLevel(DebugConfig.LEVEL_INFO); // plain http to the local stand-in
        app = ApplicationProvider.getApplicationContext();
        // process-wide singletons of the agent: a fresh process for each test
        ServiceFactory.instance = null;
        RootPaConnection.instance = null;
        SecureStore.instance = null;
        TrustletStorage.instance = null;
        Utils.prefs = null;
        Utils.cachedServiceVersion = null;
        tee = (ProvisioningService.Tee) new ProvisioningService().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(ProvisioningService.COMPONENT, tee);
    }

    @After
    public void tearDown() {
        DebugConfig.setLogLevel(DebugConfig.LEVEL_OFF);
    }

    private ISpPaService trustonic() throws Exception {
        ISpPaService service = ServiceFactory.getInstance().createService(app, Utils.TEE_TYPE.TRUSTONIC_TEE);
        shadowOf(Looper.getMainLooper()).idle(); // the Root PA connection arrives
        return service;
    }

    private static ISpPaService.DataPayload payload(String consent) {
        return () -> consent.getBytes(StandardCharsets.UTF_8);
    }

    private static Recorder idle(Recorder recorder) {
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void trustonicInstallUpdateUninstallThroughTheTsm() throws Exception {
        ISpPaService service = trustonic();
        byte[] ta = TsmServer.taUuid(1);

        Recorder install = new Recorder();
        service.install(install, payload("consent"));
        assertEquals(List.of(0), idle(install).ends);
        assertEquals(ProgressState.CONNECTING_SM, install.progress.get(0));
        assertTrue(install.progress.contains(ProgressState.DOWNLOADING_SM_BINS));
        assertTrue(install.progress.contains(ProgressState.EXECUTING_SM_CMDS));
        assertTrue(tee.hasTrustedApp(ta));
        String stored = SecureStore.getInstance().listIds().get(0);
        assertNotNull(SecureStore.getInstance().load(stored));
        assertArrayEquals("consent".getBytes(StandardCharsets.UTF_8), SecureStore.getInstance().load(stored, 1));
        assertEquals("1", Utils.getServiceVersion());
        assertEquals(1, Utils.getSpId());

        Recorder update = new Recorder();
        service.update(update, payload("consent 2"));
        assertEquals(List.of(0), idle(update).ends);
        assertEquals("2", Utils.getServiceVersion());

        Recorder uninstall = new Recorder();
        service.uninstall(uninstall);
        assertEquals(List.of(0), idle(uninstall).ends);
        assertFalse(tee.hasTrustedApp(ta));
    }

    @Test
    public void serverAndTeeErrorsReachTheCallerWithTheirCodes() throws Exception {
        ISpPaService service = trustonic();
        Recorder update = new Recorder();
        try {
            service.update(update, payload("consent"));
            fail("an update of a TA that was never installed must fail");
        } catch (TeeException e) {
            assertEquals(TsmServer.NOT_INSTALLED, e.getErrorCode());
        }
        assertEquals(List.of(TsmServer.NOT_INSTALLED), idle(update).ends);

        // another process holds the Root PA lock: the TEE refuses the install commands
        tee.executeCommands(-42, new ArrayList<>(), new ArrayList<>());
        Recorder install = new Recorder();
        try {
            service.install(install, payload("consent"));
            fail("the TEE refused");
        } catch (TeeException e) {
            assertEquals(5202, e.getErrorCode());
        }
        assertEquals(List.of(5202), idle(install).ends);
    }

    @Test
    public void softTeeServiceIsCreatedFromItsConfiguration() throws Exception {
        ISpPaService service = ServiceFactory.getInstance().createService(app, Utils.TEE_TYPE.WELROTEC_SOFTTEE);

        assertTrue(service instanceof com.calnelio.softtee.agentlibrary.proxy.SppaTsmService);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, service.getSuid());
        assertEquals(System.getProperty("tee.tsm.url"),
                ((com.calnelio.softtee.agentlibrary.proxy.SppaTsmService) service).teeParams.getConfig().getTsmUrl());
        assertEquals(0, service.getStatus()); // the soft TEE is not bootstrapped yet
    }
}
