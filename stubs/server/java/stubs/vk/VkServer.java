/*
 * Stand-in: the virtual-key server and its OAuth2 token endpoint (the hosts of the virtual-key
 * SDK's VirtualKeyApi and KvkAuth), served under /v1/. Client credentials come from seed.json;
 * every other call needs a bearer token it issued. A pop-token or ECU-message request becomes a
 * queue job, run on a worker thread, that the client polls. Rights are bound to the first device
 * key (spInfoToken) and vehicle that ask for them, for seed.rightSeconds. The per-car secrets and
 * keys it signs with are shared with the car stand-in (VkCar) through car(vkEcuId).
 */
package stubs.vk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fr.pelderio.sop.vk.VirtualKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StubServer;

public final class VkServer implements HttpHandler {

    /** Keys of one car ECU: the secret shared with the server, the key it signs its answers with */
    public static final class Car {
        public final byte[] secret = new byte[32];
        public final KeyPair keys;

        Car() throws GeneralSecurityException {
            new SecureRandom().nextBytes(secret);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keys = generator.generateKeyPair();
        }
    }

    private static final class Right {
        final String vkEcuId;
        final String spInfoToken;
        final long start;
        final long end;

        Right(String vkEcuId, String spInfoToken, long start, long end) {
            this.vkEcuId = vkEcuId;
            this.spInfoToken = spInfoToken;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Job {
        volatile String status = "pending";
        volatile String resultId;
        volatile String code;
        volatile String message;
    }

    private static volatile VkServer instance;

    private final JsonObject seed;
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Car> cars = new ConcurrentHashMap<>();
    private final Map<String, Right> rights = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> popTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong ids = new AtomicLong(1000);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vk-server-jobs");
        thread.setDaemon(true);
        return thread;
    });

    public VkServer() {
        try (InputStream in = VkServer.class.getResourceAsStream("/stubs/vk/seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (com.google.gson.JsonElement client : seed.getAsJsonArray("clients")) {
            clients.put(client.getAsJsonObject().get("id").getAsString(),
                    client.getAsJsonObject().get("secret").getAsString());
        }
        instance = this;
    }

    /** The server the StubServer runs (null before it started) */
    public static VkServer get() {
        return instance;
    }

    /** The keys of a car ECU, made on first use */
    public Car car(String vkEcuId) {
        return cars.computeIfAbsent(vkEcuId, id -> {
            try {
                return new Car();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Length of an identity period, in seconds */
    long identityPeriod() {
        return seed.get("identityPeriodSeconds").getAsLong();
    }

    /** Log entries received on /v1/upload-logs (their attributes) */
    public List<JsonObject> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /******************************** shared with VkCar ********************************/

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Identity a car advertises during the period that starts at periodStart (epoch seconds) */
    static byte[] identity(byte[] carSecret, long periodStart) {
        return Arrays.copyOf(hmac(carSecret, "tik:" + periodStart), 8);
    }

    /** What the car expects in a PROVISION frame for the pop token jti */
    static byte[] provisioning(byte[] carSecret, String jti) {
        return hmac(carSecret, "provision:" + jti);
    }

    static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /********************************** HTTP **********************************/

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String method = exchange.getRequestMethod();
            if (path.equals("/v1/oauth2/token") && method.equals("POST")) {
                issueAccessToken(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = authorization != null && authorization.startsWith("Bearer ")
                    ? accessTokens.get(authorization.substring(7)) : null;
            if (expiry == null || expiry < System.currentTimeMillis()) {
                error(exchange, 401, "unauthorized", "Missing or expired access token");
                return;
            }
            String[] parts = path.substring(1).split("/");
            if (method.equals("POST") && path.equals("/v1/tokens")) {
                JsonObject request = attributes(exchange, "PopTokenRequest");
                if (request != null) {
                    startJob(exchange, () -> createPopToken(request));
                }
            } else if (method.equals("POST") && path.equals("/v1/messages")) {
                JsonObject request = attributes(exchange, "Message");
                if (request != null) {
                    startJob(exchange, () -> createMessage(request));
                }
            } else if (method.equals("GET") && parts.length == 4 && parts[2].equals("queue-jobs")) {
                jobStatus(exchange, jobs.get(parts[3]), parts[1].equals("tokens") ? "PopToken" : "Message");
            } else if (method.equals("GET") && parts.length == 3 && (parts[1].equals("tokens") || parts[1].equals("messages"))) {
                boolean token = parts[1].equals("tokens");
                JsonObject resource = (token ? popTokens : messages).get(parts[2]);
                if (resource == null) {
                    error(exchange, 404, "not-found", path);
                } else {
                    send(exchange, 200, document(token ? "PopToken" : "Message", parts[2], resource));
                }
            } else if (method.equals("POST") && path.equals("/v1/upload-logs")) {
                JsonObject log = attributes(exchange, "Log");
                if (log != null) {
                    logs.add(log);
                    StubServer.send(exchange, 204, null, null);
                }
            } else {
                error(exchange, 404, "not-found", method + " " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void issueAccessToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String secret = clients.get(form.get("client_id"));
        JsonObject answer = new JsonObject();
        if (!"client_credentials".equals(form.get("grant_type"))) {
            answer.addProperty("error", "unsupported_grant_type");
            send(exchange, 400, answer);
        } else if (secret == null || !secret.equals(form.get("client_secret"))) {
            answer.addProperty("error", "invalid_client");
            send(exchange, 401, answer);
        } else {
            String token = b64url(randomBytes(24));
            long seconds = seed.get("accessTokenSeconds").getAsLong();
            accessTokens.put(token, System.currentTimeMillis() + seconds * 1000L);
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", seconds);
            send(exchange, 200, answer);
        }
    }

    private interface JobWork {
        /** Returns the id of the created resource; throws JobFailure to fail the job */
        String run() throws JobFailure;
    }

    private static final class JobFailure extends Exception {
        final String code;

        JobFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void startJob(HttpExchange exchange, JobWork work) throws IOException {
        String jobId = "job-" + ids.incrementAndGet();
        Job job = new Job();
        jobs.put(jobId, job);
        worker.execute(() -> {
            try {
                job.resultId = work.run();
                job.status = "done";
            } catch (JobFailure failure) {
                job.code = failure.code;
                job.message = failure.getMessage();
                job.status = "failed";
            }
        });
        send(exchange, 201, jobDocument(jobId, job));
    }

    private void jobStatus(HttpExchange exchange, Job job, String resultType) throws IOException {
        String jobId = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        if (job == null) {
            error(exchange, 404, "job.not-found", jobId);
        } else if ("done".equals(job.status)) {
            send(exchange, 200, document(resultType, job.resultId, null));
        } else {
            send(exchange, 200, jobDocument(jobId, job));
        }
    }

    private String createPopToken(JsonObject request) throws JobFailure {
        String vkEcuId = string(request, "vkEcuId");
        String rightId = string(request, "rightId");
        String spInfoToken = string(request, "spInfoToken");
        if (vkEcuId == null || rightId == null || spInfoToken == null) {
            throw new JobFailure("request.incomplete", "vkEcuId, rightId and spInfoToken are required");
        }
        try {
            KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spInfoToken)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new JobFailure("spInfoToken.invalid", "spInfoToken is not a device public key");
        }
        long now = System.currentTimeMillis() / 1000L;
        Right right = rights.computeIfAbsent(rightId,
                id -> new Right(vkEcuId, spInfoToken, now, now + seed.get("rightSeconds").getAsLong()));
        if (!right.spInfoToken.equals(spInfoToken)) {
            throw new JobFailure("right.other-device", "Right " + rightId + " belongs to another device");
        }
        if (!right.vkEcuId.equals(vkEcuId)) {
            throw new JobFailure("right.other-vehicle", "Right " + rightId + " is for another vehicle");
        }
        if (right.end <= now) {
            throw new JobFailure("right.expired", "Right " + rightId + " has ended");
        }
        Car car = car(vkEcuId);
        String jti = Long.toString(ids.incrementAndGet());
        long exp = Math.min(now + seed.get("tokenSeconds").getAsLong(), right.end);
        JsonArray commands = seed.getAsJsonArray("commands");
        int commandFlags = 0;
        for (com.google.gson.JsonElement command : commands) {
            commandFlags |= VirtualKey.Command.valueOf(command.getAsString()).flag();
        }

        JsonObject claims = new JsonObject();
        claims.addProperty("jti", jti);
        claims.addProperty("sub", rightId);
        claims.addProperty("aud", vkEcuId);
        claims.addProperty("nbf", now);
        claims.addProperty("exp", exp);
        claims.addProperty("cnf", spInfoToken);
        claims.addProperty("cmd", commandFlags);
        String signingInput = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64url(claims.toString().getBytes(StandardCharsets.UTF_8));

        long period = identityPeriod();
        long tikStart = now - now % period;
        JsonArray tiks = new JsonArray();
        for (long start = tikStart + period; start <= exp; start += period) {
            tiks.add(Base64.getEncoder().encodeToString(identity(car.secret, start)));
        }
        ECPublicKey carKey = (ECPublicKey) car.keys.getPublic();
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "EC");
        jwk.addProperty("crv", "P-256");
        jwk.addProperty("x", b64url(unsigned32(carKey.getW().getAffineX())));
        jwk.addProperty("y", b64url(unsigned32(carKey.getW().getAffineY())));

        JsonObject token = new JsonObject();
        token.addProperty("token", signingInput + "." + b64url(hmac(car.secret, signingInput)));
        token.addProperty("tokenStartTime", now);
        token.addProperty("tokenExpiration", exp);
        token.addProperty("tikStartTime", tikStart);
        token.addProperty("carPukJwk", jwk.toString());
        token.add("commands", commands);
        token.addProperty("startDate", right.start);
        token.addProperty("endDate", right.end);
        token.addProperty("tik0", Base64.getEncoder().encodeToString(identity(car.secret, tikStart)));
        token.addProperty("rights", seed.get("rights").getAsString());
        token.addProperty("tikPeriod", period);
        token.add("tiks", tiks);
        token.addProperty("vkEcuId", vkEcuId);
        popTokens.put(jti, token);
        return jti;
    }

    private String createMessage(JsonObject request) throws JobFailure {
        String tokenId = string(request, "tokenId");
        JsonObject token = tokenId == null ? null : popTokens.get(tokenId);
        String vkEcuId = string(request, "vkEcuId");
        if (token == null || vkEcuId == null || !vkEcuId.equals(token.get("vkEcuId").getAsString())) {
            throw new JobFailure("token.unknown", "No pop token " + tokenId + " for " + vkEcuId);
        }
        JsonObject message = new JsonObject();
        message.addProperty("vkEcuId", vkEcuId);
        message.addProperty("tokenId", tokenId);
        message.addProperty("payload", Base64.getEncoder().encodeToString(provisioning(car(vkEcuId).secret, tokenId)));
        String id = Long.toString(ids.incrementAndGet());
        messages.put(id, message);
        return id;
    }

    /********************************** JSON:API **********************************/

    /** The attributes of the request's resource, after checking its type; else answers 422 */
    private JsonObject attributes(HttpExchange exchange, String type) throws IOException {
        try {
            JsonObject data = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("data");
            if (data != null && type.equals(string(data, "type")) && data.has("attributes")) {
                return data.getAsJsonObject("attributes");
            }
        } catch (RuntimeException e) {
            // answered below
        }
        error(exchange, 422, "request.invalid", "Expected a " + type + " resource");
        return null;
    }

    private static JsonObject document(String type, String id, JsonObject attributes) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", id);
        if (attributes != null) {
            data.add("attributes", attributes);
        }
        JsonObject document = new JsonObject();
        document.add("data", data);
        return document;
    }

    private static JsonObject jobDocument(String jobId, Job job) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("status", job.status);
        if (job.code != null) {
            attributes.addProperty("code", job.code);
            attributes.addProperty("message", job.message);
        }
        return document("Job", jobId, attributes);
    }

    private static void error(HttpExchange exchange, int status, String code, String detail) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", Integer.toString(status));
        error.addProperty("code", code);
        error.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject document = new JsonObject();
        document.add("errors", errors);
        send(exchange, status, document);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        StubServer.send(exchange, status, "application/vnd.api+json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    /** A P-256 coordinate as its 32 big-endian bytes */
    private static byte[] unsigned32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
