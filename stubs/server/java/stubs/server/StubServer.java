/*
 * Stand-in: the replacement for every server the app and its SDKs call (the app backend and the
 * vendor servers). One JDK HttpServer on 127.0.0.1 serves them all, one context path and one
 * package per host. start() also points each client's setting (a system property) at it.
 */
package stubs.server;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.backend.BackendServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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
        BackendServer backend = new BackendServer(baseUrl());
        host("/", backend, "glide.api.url");
        host("/mobile/inappmessaging/b2b/", backend.inAppMessages(), "glide.inapp.url");
        host(stubs.tsm.TsmServer.CONTEXT, new stubs.tsm.TsmServer(), "tee.tsm.url");
        host(stubs.bsa.BsaServer.CONTEXT, new stubs.bsa.BsaServer(), "tee.bsa.url");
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

    /**
     * The JDK server closes a connection whose request asks for it but does not say so, and the
     * client (HttpURLConnection) then sends its next request on it: "Connection: close" back, as
     * HTTP/1.1 has it.
     */
    private static final Filter CLOSE_AS_ASKED = Filter.beforeHandler("close as asked", exchange -> {
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
            exchange.getResponseHeaders().set("Connection", "close");
        }
    });

    /** Serves one host under contextPath and points its client setting at it. */
    void host(String contextPath, HttpHandler handler, String urlProperty) {
        server.createContext(contextPath, handler).getFilters().add(CLOSE_AS_ASKED);
        urls.put(urlProperty, baseUrl() + ("/".equals(contextPath) ? "" : contextPath));
        System.setProperty(urlProperty, urls.get(urlProperty));
    }

    /**
     * Sends the answer: this status, the Content-Type type (none when null; set it with
     * exactHeader to keep its name as given) and the body (none when null).
     */
    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** The fields of a URL-encoded form or query ("a=1&b=2"); none for null. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /**
     * Sets a response header under exactly this name. The JDK server rewrites names as
     * "X-admin-protocol"; clients that look headers up case-sensitively need them as given.
     */
    public static void exactHeader(HttpExchange exchange, String name, String value) {
        Headers headers = exchange.getResponseHeaders();
        headers.remove(name);
        try {
            // Headers keeps its entries in a private map; the names are put there unchanged.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass
                    .getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            map.put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set header " + name, e);
        }
    }
}
