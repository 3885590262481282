/*
 * Stand-in: the MIB key server (the host of the MIB SDK's requests: MIBEnv, ApiRequest, MIBKey,
 * the remote log), served under /mib/. Service providers (their app token, inBlue service provider
 * code and platform, push name) and key users (their inBlue platform token and their keys) come
 * from seed.json. Every request must carry a known app token (X-Api-Token). "App initialized"
 * records the app installation of a key user and gives its inBlue platform token; a key given to
 * a user later is also ordered from the inBlue platform stand-in, as the key server does.
 */
package stubs.mib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.inblue.PlatformServer;
import stubs.server.StubServer;

public final class MibServer implements HttpHandler {

    private static final Pattern USER = Pattern.compile(".*/v1/users/([^/]+)/(app-initialized|keys)");
    private static volatile MibServer instance;

    private final Map<String, JsonObject> apps = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** The app installations that were initialized for each key user (the requests' bodies). */
    public final Map<String, List<JsonObject>> installations = new ConcurrentHashMap<>();

    public MibServer() {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                MibServer.class.getResourceAsStream("/stubs/mib/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement app : seed.getAsJsonArray("apps")) {
            apps.put(app.getAsJsonObject().get("token").getAsString(), app.getAsJsonObject());
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("keyUserId").getAsString(), user.getAsJsonObject());
        }
        instance = this;
    }

    public static MibServer get() {
        return instance;
    }

    /** The fleet gives the user a key (transceiverId, rights, start, end in epoch seconds, status). */
    public synchronized void addKey(String keyUserId, JsonObject key) {
        JsonObject user = users.get(keyUserId);
        user.getAsJsonArray("keys").add(key);
        PlatformServer.get().addKey(user.get("inblueToken").getAsString(), new PlatformServer.Key(
                key.get("transceiverId").getAsString(), key.get("rights").getAsInt(), key.get("start").getAsLong(),
                key.get("end").getAsLong()));
    }

    /** The fleet takes the key back: off the user's list, and the platform takes it off the TA. */
    public synchronized void removeKey(String keyUserId, String transceiverId) {
        JsonObject user = users.get(keyUserId);
        JsonArray keys = user.getAsJsonArray("keys");
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (keys.get(i).getAsJsonObject().get("transceiverId").getAsString().equals(transceiverId)) {
                keys.remove(i);
            }
        }
        PlatformServer.get().removeKey(user.get("inblueToken").getAsString(), transceiverId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonObject answer;
        try {
            JsonObject app = apps.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Api-Token")));
            if (app == null) {
                throw new Failure(401, "unknown app token");
            }
            JsonObject request = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), app, request);
        } catch (Failure failure) {
            status = failure.status;
            answer = new JsonObject();
            answer.addProperty("error", failure.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", String.valueOf(e));
        }
        StubServer.send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JsonObject answer(String method, String path, JsonObject app, JsonObject request) throws Failure {
        JsonObject answer = new JsonObject();
        if ("GET".equals(method) && path.endsWith("/v1/environment")) {
            for (String field : new String[]{"spCode", "platformId", "appPushName"}) {
                answer.add(field, app.get(field));
            }
            return answer;
        }
        if ("POST".equals(method) && path.endsWith("/v1/logs")) {
            // taken and dropped, once each entry is checked to be an object
            request.getAsJsonArray("logs").forEach(JsonElement::getAsJsonObject);
            return answer;
        }
        Matcher matcher = USER.matcher(path);
        if (!matcher.matches()) {
            throw new Failure(404, "no such resource");
        }
        JsonObject user = users.get(URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8));
        if (user == null) {
            throw new Failure(404, "unknown key user");
        }
        if ("POST".equals(method) && matcher.group(2).equals("app-initialized")) {
            installations.computeIfAbsent(user.get("keyUserId").getAsString(), id -> new ArrayList<>()).add(request);
            JsonObject sdkData = new JsonObject();
            sdkData.add("token", user.get("inblueToken"));
            answer.add("sdkData", sdkData);
            return answer;
        }
        if ("GET".equals(method) && matcher.group(2).equals("keys")) {
            JsonArray keys = new JsonArray();
            for (JsonElement key : user.getAsJsonArray("keys")) {
                keys.add(key);
            }
            answer.add("keys", keys);
            return answer;
        }
        throw new Failure(405, "method not allowed");
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
