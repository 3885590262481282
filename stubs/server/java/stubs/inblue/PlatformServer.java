/*
 * Stand-in: the inBlue platform (the host of the SDK's PlatformManager), served under /inblue/.
 * Vehicles (CIDPU and the key shared with the vehicle's TRX) and accounts (token and keys) come
 * from seed.json. An app installation registers with its account token and gets a consent to
 * deploy the TA; its deployment queues the TA operations: the personalisation (access id and key,
 * SIDPU, PUK), then one "add key" per key of the account; a key the back office adds or takes
 * back later is queued as an "add key" or a "remove key". Once the TA is personalised every
 * request must carry a valid INBLUE-HMAC-SHA256 signature, checked with the access key it gave the
 * TA. It computes the synchronisation data of a TRX from the vehicle key. Message layouts: see the
 * TA stand-in (stubs/java/.../connector/Connector.java).
 */
package stubs.inblue;

import static com.jallazo.inblue.utils.sdk.Utils.byteArrayToHexString;
import static com.jallazo.inblue.utils.sdk.Utils.hexStringToByteArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StubServer;

public final class PlatformServer implements HttpHandler {

    /** A virtual key of an account. */
    public static final class Key {
        public final String cidpu;
        public final int rights;
        public final long start;
        public final long end;

        public Key(String cidpu, int rights, long start, long end) {
            this.cidpu = cidpu;
            this.rights = rights;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Operation {
        final String id = UUID.randomUUID().toString();
        final String etag = Long.toHexString(new SecureRandom().nextLong());
        final byte[] message;
        final boolean personalisation;

        Operation(byte[] message, boolean personalisation) {
            this.message = message;
            this.personalisation = personalisation;
        }
    }

    private static final class Installation {
        final String account;
        final String consent = byteArrayToHexString(random(16));
        final byte[] accessId = random(32);
        final byte[] accessKey = random(32);
        final Deque<Operation> operations = new ArrayDeque<>();
        boolean deployed;
        boolean personalised;

        Installation(String account) {
            this.account = account;
        }
    }

    private static final Pattern PATH = Pattern.compile(".*/v1/installations/([^/]+)/(.+)");
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "INBLUE-HMAC-SHA256 Credential=([^,]+), SignedHeaders=([^,]*), Signature=([0-9A-Fa-f]*)");
    private static volatile PlatformServer instance;

    private final Map<String, byte[]> vehicleKeys = new ConcurrentHashMap<>();
    private final Map<String, List<Key>> accounts = new ConcurrentHashMap<>();
    private final Map<String, Installation> installations = new ConcurrentHashMap<>();
    /** Requests the platform refused for a missing or wrong signature. */
    public volatile int refusedSignatures;

    public PlatformServer() {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                PlatformServer.class.getResourceAsStream("/stubs/inblue/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement vehicle : seed.getAsJsonArray("vehicles")) {
            vehicleKeys.put(vehicle.getAsJsonObject().get("cidpu").getAsString(),
                    hexStringToByteArray(vehicle.getAsJsonObject().get("vehicleKey").getAsString()));
        }
        for (JsonElement account : seed.getAsJsonArray("accounts")) {
            List<Key> keys = new ArrayList<>();
            for (JsonElement key : account.getAsJsonObject().getAsJsonArray("keys")) {
                JsonObject k = key.getAsJsonObject();
                keys.add(new Key(k.get("cidpu").getAsString(), k.get("rights").getAsInt(), k.get("start").getAsLong(),
                        k.get("end").getAsLong()));
            }
            accounts.put(account.getAsJsonObject().get("token").getAsString(), keys);
        }
        instance = this;
    }

    public static PlatformServer get() {
        return instance;
    }

    /** The key the vehicle of this CIDPU shares with the platform. */
    public byte[] vehicleKey(String cidpu) {
        return vehicleKeys.get(cidpu);
    }

    /** The back office gives an account a key to a seed vehicle: its installations get it queued. */
    public synchronized void addKey(String account, Key key) {
        accounts.get(account).add(key);
        queue(account, addKeyMessage(key));
    }

    /** The back office takes the account's keys to the vehicle back: its installations get the removal queued. */
    public synchronized void removeKey(String account, String cidpu) {
        if (accounts.get(account).removeIf(key -> key.cidpu.equalsIgnoreCase(cidpu))) {
            queue(account, ByteBuffer.allocate(1 + 32).put((byte) 3).put(hexStringToByteArray(cidpu)).array());
        }
    }

    /** Queues a TA operation for each deployed installation of the account. */
    private void queue(String account, byte[] message) {
        for (Installation installation : installations.values()) {
            if (installation.account.equals(account) && installation.deployed) {
                installation.operations.add(new Operation(message, false));
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject answer;
        int status = 200;
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                throw new Failure(404, "no such resource");
            }
            JsonObject request = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            answer = answer(path.group(1), path.group(2), request, exchange, body);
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

    private synchronized JsonObject answer(String installationId, String resource, JsonObject request,
                                           HttpExchange exchange, byte[] body) throws Failure {
        JsonObject answer = new JsonObject();
        if (resource.equals("registration")) {
            String token = request.get("token").getAsString();
            if (!accounts.containsKey(token)) {
                throw new Failure(404, "unknown account");
            }
            Installation installation = new Installation(token);
            installations.put(installationId, installation);
            answer.addProperty("taConsent", installation.consent);
            answer.addProperty("token", token);
            return answer;
        }
        Installation installation = installations.get(installationId);
        if (installation == null) {
            throw new Failure(404, "unknown installation");
        }
        checkSignature(installation, exchange, body);
        switch (resource) {
            case "deployment":
                if (!installation.account.equals(request.get("token").getAsString())) {
                    throw new Failure(403, "token of another account");
                }
                if (!installation.deployed) {
                    installation.deployed = true;
                    installation.operations.add(new Operation(personalisationMessage(installation), true));
                    for (Key key : accounts.get(installation.account)) {
                        installation.operations.add(new Operation(addKeyMessage(key), false));
                    }
                }
                return next(installation);
            case "update":
            case "operations/next":
                return next(installation);
            case "consent":
                JsonObject sdkData = new JsonObject();
                sdkData.addProperty("taConsent", installation.consent);
                answer.add("sdkData", sdkData);
                return answer;
            case "sync":
                byte[] data = hexStringToByteArray(request.get("data").getAsString());
                byte[] vehicleKey = vehicleKeys.get(byteArrayToHexString(Arrays.copyOfRange(data, 0, 32)));
                if (vehicleKey == null) {
                    throw new Failure(404, "unknown key");
                }
                answer.addProperty("syncData", byteArrayToHexString(syncData(vehicleKey, Arrays.copyOfRange(data, 32, 48))));
                return answer;
            case "diagnostics":
                return answer;
            default:
                Matcher result = Pattern.compile("operations/([^/]+)/result").matcher(resource);
                Operation head = installation.operations.peek();
                if (!result.matches() || head == null || !head.id.equals(result.group(1))
                        || !head.etag.equals(request.get("etag").getAsString())) {
                    throw new Failure(404, "no such operation");
                }
                installation.operations.poll();
                if (head.personalisation && request.get("teeResult").getAsInt() == 0) {
                    installation.personalised = true;
                }
                answer.addProperty("hasNext", !installation.operations.isEmpty());
                return answer;
        }
    }

    private static JsonObject next(Installation installation) throws Failure {
        Operation operation = installation.operations.peek();
        if (operation == null) {
            throw new Failure(404, "no TA operation waiting");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", operation.id);
        answer.addProperty("dgiMessage", byteArrayToHexString(operation.message));
        answer.addProperty("etag", operation.etag);
        return answer;
    }

    /** Signed requests are checked; unsigned ones are taken only until the TA is personalised. */
    private void checkSignature(Installation installation, HttpExchange exchange, byte[] body) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            if (installation.personalised) {
                refusedSignatures++;
                throw new Failure(401, "signature required");
            }
            return;
        }
        Matcher matcher = AUTHORIZATION.matcher(authorization);
        String date = exchange.getRequestHeaders().getFirst("X-Inblue-Date");
        if (!matcher.matches() || date == null || !matcher.group(1).equals(scope(installation, date))
                || !matcher.group(3).equalsIgnoreCase(signature(installation.accessKey, date,
                        canonicalRequest(exchange, matcher.group(2), body), matcher.group(1)))) {
            refusedSignatures++;
            throw new Failure(401, "bad signature");
        }
    }

    private static String scope(Installation installation, String date) {
        ByteBuffer id = ByteBuffer.wrap(installation.accessId, 0, 16);
        return new UUID(id.getLong(), id.getLong()) + "00000000000000000000000000000000/" + date.substring(0, 8)
                + "/smartphone/request";
    }

    private static String canonicalRequest(HttpExchange exchange, String signedHeaders, byte[] body) {
        StringBuilder headers = new StringBuilder();
        for (String name : signedHeaders.isEmpty() ? new String[0] : signedHeaders.split(";")) {
            headers.append(name.toLowerCase(Locale.ROOT)).append(':')
                    .append(exchange.getRequestHeaders().getFirst(name).trim().replaceAll(" +", " ")).append('\n');
        }
        String query = exchange.getRequestURI().getRawQuery();
        return exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getPath() + "\n" + (query == null ? "" : query)
                + "\n" + headers + "\n" + signedHeaders + "\n" + sha256Hex(new String(body, StandardCharsets.UTF_8));
    }

    /** HMAC-SHA256(HMAC-SHA256(access key, short date), string to sign), as the TA computes it. */
    static String signature(byte[] accessKey, String date, String canonicalRequest, String scope) {
        String stringToSign = "INBLUE-HMAC-SHA256\n" + date + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
        return byteArrayToHexString(hmac(hmac(accessKey, date.substring(0, 8).getBytes(StandardCharsets.UTF_8)),
                stringToSign.getBytes(StandardCharsets.UTF_8)));
    }

    /** The synchronisation data for a TRX's request: HMAC-SHA256(vehicle key, "SYNC" | request). */
    public static byte[] syncData(byte[] vehicleKey, byte[] request) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes("SYNC".getBytes(StandardCharsets.US_ASCII));
        data.writeBytes(request);
        return hmac(vehicleKey, data.toByteArray());
    }

    private static byte[] personalisationMessage(Installation installation) {
        ByteBuffer message = ByteBuffer.allocate(89).put((byte) 1).put(installation.accessId)
                .put(installation.accessKey).put(random(16));
        message.put(String.format(Locale.ROOT, "%08d", new SecureRandom().nextInt(100_000_000)).getBytes(StandardCharsets.US_ASCII));
        return message.array();
    }

    private byte[] addKeyMessage(Key key) {
        return ByteBuffer.allocate(1 + 45 + 32).put((byte) 2).put(hexStringToByteArray(key.cidpu)).putInt(0).putInt((int) key.start)
                .putInt((int) key.end).put((byte) key.rights).put(vehicleKeys.get(key.cidpu)).array();
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String text) {
        try {
            return byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
