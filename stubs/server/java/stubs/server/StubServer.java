/*
 * Stand-in: the replacement for every server the app and its SDKs call (the app backend and the
 * vendor servers). One JDK HttpServer on 127.0.0.1 serves them all, one context path and one
 * package per host. start() also points each client's setting (a system property) at it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.backend.BackendServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    private static StubServer instance;

    private final HttpServer server;
    private final Map<String, String> urls = new LinkedHashMap<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        // one line per host: host(contextPath, handler, the client's URL system property)
        host("/v1/", new stubs.vk.VkServer(), "vk.server.url");
        host("/inblue/", new stubs.inblue.PlatformServer(), "inblue.platform.url");
        host("/mib/", new stubs.mib.MibServer(), "mib.server.url");
        BackendServer backend = new BackendServer();
        host("/", backend, "glide.api.url");
        host("/mobile/inappmessaging/b2b/", backend.inAppMessages(), "glide.inapp.url");
    }

    /**
     * Starts the server once per JVM and returns it. Each Robolectric sandbox (one per graphics
     * mode) loads this class, and so runs a server, of its own: every call points the clients'
     * settings at this sandbox's server again.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        instance.urls.forEach(System::setProperty);
        return instance;
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves one host under contextPath and points its client setting at it. */
    void host(String contextPath, HttpHandler handler, String urlProperty) {
        server.createContext(contextPath, handler);
        urls.put(urlProperty, baseUrl() + ("/".equals(contextPath) ? "" : contextPath));
        System.setProperty(urlProperty, urls.get(urlProperty));
    }
}
