package com.welrotec.teecompatibility.bsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.bsa.BsaServer;
import stubs.server.StubServer;

/** Bootstrap of the soft TEE with the bootstrap (KPS) server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BsaServiceTest {

    private final List<ProgressState> progress = new ArrayList<>();
    private final List<Integer> ends = new ArrayList<>();
    private final Notification notification = new Notification() {
        @Override
        public void notifyEnd(int code) {
            ends.add(code);
        }

        @Override
        public void notifyProgress(ProgressState state) {
            progress.add(state);
        }
    };
    private BsaService bsa;

    @Before
    public void setUp() {
        StubServer.start();
        DebugConfig.setLogLevel(DebugConfig.LEVEL_INFO); // plain http to the local stand-in
        Application app = ApplicationProvider.getApplicationContext();
        AndroidContextResolver.setContext(app);
        bsa = new BsaService(app);
    }

    @After
    public void tearDown() {
        DebugConfig.setLogLevel(DebugConfig.LEVEL_OFF);
    }

    @Test
    public void bootstrapInstallsTheServersKeysetAndIsRemembered() {
        assertEquals(0, bsa.bootstrapStatus());
        assertFalse(bsa.isBootstrapDone());

        assertTrue(bsa.performBootstrap(notification, System.getProperty("tee.bsa.url"), 30));

        assertEquals(ProgressState.CONNECTING_KPS, progress.get(0));
        assertTrue(progress.contains(ProgressState.DOWNLOADING_PERSO));
        assertTrue(progress.contains(ProgressState.CREATING_ROOT_SD));
        assertEquals(ProgressState.FINISHED_BOOTSTRAP, progress.get(progress.size() - 1));
        assertTrue(ends.isEmpty());
        // the status is the TEE's, so a new agent sees it
        BsaService later = new BsaService(ApplicationProvider.getApplicationContext());
        assertEquals(2, later.bootstrapStatus());
        assertTrue(later.isBootstrapDone());
    }

    @Test
    public void answerOfAnotherProtocolEndsTheBootstrapWithItsCode() {
        // the TSM server answers, but not in the bootstrap protocol
        assertFalse(bsa.performBootstrap(notification, System.getProperty("tee.tsm.url"), 30));
        assertEquals(List.of(5004), ends);
        assertFalse(bsa.isBootstrapDone());
    }

    @Test
    public void bootstrapRunsWhenTheServerFirstAsksForARetry() throws Exception {
        // the bootstrap server, which first answers RETRY
        BsaServer kps = new BsaServer();
        AtomicBoolean retried = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BsaServer.CONTEXT, exchange -> {
            if (retried.getAndSet(true)) {
                kps.handle(exchange);
                return;
            }
            exchange.getRequestBody().readAllBytes();
            StubServer.exactHeader(exchange, "X-Admin-Protocol", BsaServer.PROTOCOL);
            StubServer.exactHeader(exchange, "Content-Type", "application/json");
            StubServer.exactHeader(exchange, "X-Admin-Next-URI", BsaServer.CONTEXT);
            StubServer.send(exchange, 200, null, "{\"status\":0,\"sir\":0,\"kpsRequest\":{\"kpsCmd\":\"RETRY\",\"nextRetry\":0}}"
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        try {
            assertTrue(bsa.performBootstrap(notification, "http://127.0.0.1:" + server.getAddress().getPort() + BsaServer.CONTEXT, 30));
        } finally {
            server.stop(0);
        }
        assertTrue(retried.get());
        assertTrue(bsa.isBootstrapDone());
    }
}
