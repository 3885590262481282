package com.welrotec.tie.tee.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.loader.ServiceFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.RootPaConnection;
import com.calnelio.trustonictee.agentlibrary.proxy.SecureStore2;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;
import com.gd.mobicore.pa.service.ProvisioningService;
import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.welrotec.tie.tee.admin.trustonic.TrustonicDeviceChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import stubs.tsm.TsmServer;

/** The TA admin: install (provision), update, uninstall and the stored TA status. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TeeAdminServiceTest {

    static final class Recorder implements ITeeAdminNotification {
        final List<Integer> ends = new ArrayList<>();
        TaskResult result;

        @Override
        public void onTaskFinished(TaskResult taskResult) {
            result = taskResult;
        }

        @Override
        public void notifyEnd(int code) {
            ends.add(code);
        }

        @Override
        public void notifyProgress(ProgressState state) {
        }
    }

    private static final ISpPaService.DataPayload CONSENT = () -> "consent".getBytes(StandardCharsets.UTF_8);
    private final TeeAdminService admin = TeeAdminService.INSTANCE;
    private ProvisioningService.Tee tee;

    @Before
    public void setUp() {
        StubServer.start();
        DebugConfig.setLogLevel(DebugConfig.LEVEL_INFO); // plain http to the local stand-in
        Application app = ApplicationProvider.getApplicationContext();
        // process-wide singletons: a fresh process for each test
        ServiceFactory.instance = null;
        RootPaConnection.instance = null;
        SecureStore2.instance = null;
        TrustletStorage.instance = null;
        Utils.prefs = null;
        Utils.cachedServiceVersion = null;
        SharedPrefsTeeDeviceInfo.prefs = null;
        tee = (ProvisioningService.Tee) new ProvisioningService().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(ProvisioningService.COMPONENT, tee);
        admin.prepareVersion2(app, Utils.TEE_TYPE.TRUSTONIC_TEE);
        shadowOf(Looper.getMainLooper()).idle(); // the Root PA connection arrives
    }

    @After
    public void tearDown() {
        DebugConfig.setLogLevel(DebugConfig.LEVEL_OFF);
    }

    /** The tasks run in the background and report on the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the task finished", done.getAsBoolean());
    }

    @Test
    public void installUpdateAndUninstallStoreTheTaStatus() throws Exception {
        byte[] taId = admin.getTaId();
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, taId);
        assertEquals(TA_STATUS.TA_UNKNOWN, admin.getTaStatus(taId));

        Recorder install = new Recorder();
        admin.doTaInstallation(install, CONSENT);
        await(() -> install.result != null);
        assertEquals(ITeeAdminNotification.TaskResult.RUN_SUCCESS, install.result);
        assertEquals(List.of(0), install.ends);
        assertEquals(TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL, admin.getTaStatus(taId));
        assertTrue(admin.isTAInstalled());
        assertTrue(tee.hasTrustedApp(TsmServer.taUuid(1)));
        assertEquals(32, admin.getDeviceId().length()); // the 16-byte SUID in hex
        assertEquals(32, admin.getHashOfDeviceId().length);
        assertEquals(1, admin.getServiceId());

        Recorder update = new Recorder();
        admin.doTaUpdate(update, CONSENT);
        await(() -> !update.ends.isEmpty());
        assertEquals(List.of(0), update.ends);
        assertEquals("2", Utils.getServiceVersion());

        Recorder uninstall = new Recorder();
        admin.doTaUnInstallation(uninstall);
        await(() -> uninstall.result != null);
        assertEquals(ITeeAdminNotification.TaskResult.RUN_SUCCESS, uninstall.result);
        assertEquals(TA_STATUS.TA_ENABLE_PROV_NOT_DONE, admin.getTaStatus(taId));
        assertFalse(tee.hasTrustedApp(TsmServer.taUuid(1)));
    }

    @Test
    public void failedInstallIsStoredAsFailed() throws Exception {
        tee.executeCommands(-42, new ArrayList<>(), new ArrayList<>()); // another process holds the TEE
        Recorder install = new Recorder();
        admin.doTaInstallation(install, CONSENT);
        await(() -> install.result != null);
        assertEquals(ITeeAdminNotification.TaskResult.RUN_FAILED, install.result);
        assertEquals(List.of(5202), install.ends);
        assertEquals(TA_STATUS.TA_ENABLE_PROV_FAILED, admin.getTaStatus(admin.getTaId()));
        assertFalse(admin.isTAInstalled());
    }

    @Test
    public void trustonicIsNotDetectedWithoutItsDriver() {
        assertFalse(new TrustonicDeviceChecker().isSupported());
        assertArrayEquals(new Utils.TEE_TYPE[]{Utils.TEE_TYPE.WELROTEC_SOFTTEE}, admin.getSupportedTeeDevices());
    }
}
