/*
 * Stand-in: the bootstrap (KPS) server of the soft TEE ("softtee-bootstrap/2.1": JSON over HTTP
 * POST, X-Admin-* headers). A BOOTSTRAP_REQ must carry the request parameter signed with the
 * device key of the TEE id in X-Admin-From (HMAC-SHA256 under SHA-256 of the TEE id, as the
 * SoftTEE stand-in signs it); the server answers with a fresh keyset: PERSO_ENC (32 random bytes)
 * and PERSO_MAC (its signature under the same device key), both under the keyset id (the first
 * 16 bytes of SHA-256 of the keyset). The CONTINUE that follows ends the session with FINISHED
 * when the device took the keyset (kpsRsp 0), else with status 4010. An unsigned request gets
 * 4003, a malformed one 4000.
 */
package stubs.bsa;

import static com.calnelio.tee.agentlibrary.util.HexStringHelper.convertBytesToHex;
import static com.calnelio.tee.agentlibrary.util.HexStringHelper.hexaToBytes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StubServer;

public final class BsaServer implements HttpHandler {

    public static final String PROTOCOL = "softtee-bootstrap/2.1";
    public static final String CONTEXT = "/bsa";
    public static final int BAD_REQUEST = 4000;
    public static final int NOT_SIGNED = 4003;
    public static final int REFUSED = 4010;

    /** Open sessions: sir -> the TEE id (hex) it bootstraps. */
    private final Map<Long, String> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextSir = new AtomicLong(1);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        String next = CONTEXT;
        try {
            String device = exchange.getRequestHeaders().getFirst("X-Admin-From");
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String type = request.get("reqType").getAsString();
            if (!"POST".equals(exchange.getRequestMethod()) || device == null
                    || !PROTOCOL.equals(exchange.getRequestHeaders().getFirst("X-Admin-Protocol"))) {
                reply = reply(BAD_REQUEST, 0, "FINISHED", null);
            } else if ("BOOTSTRAP_REQ".equals(type)) {
                byte[] teeId = hexaToBytes(device);
                byte[] parameter = b64(request, "reqParamEnc");
                byte[] signature = b64(request, "reqParamMac");
                if (parameter == null || signature == null || !MessageDigest.isEqual(signature, sign(teeId, parameter))) {
                    reply = reply(NOT_SIGNED, 0, "FINISHED", null);
                } else {
                    long sir = nextSir.getAndIncrement();
                    sessions.put(sir, device);
                    reply = reply(0, sir, "BINARY", keyset(teeId));
                    next = CONTEXT + "/session/" + sir;
                }
            } else {
                String path = exchange.getRequestURI().getPath();
                long sir = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
                String owner = sessions.remove(sir);
                int answer = request.getAsJsonObject("kpsResponse").get("kpsRsp").getAsInt();
                if (!device.equals(owner)) {
                    reply = reply(BAD_REQUEST, sir, "FINISHED", null);
                } else {
                    reply = reply(answer == 0 ? 0 : REFUSED, sir, "FINISHED", new JsonArray());
                }
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            reply = reply(BAD_REQUEST, 0, "FINISHED", null);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        StubServer.exactHeader(exchange, "X-Admin-Protocol", PROTOCOL);
        StubServer.exactHeader(exchange, "Content-Type", "application/json");
        StubServer.exactHeader(exchange, "X-Admin-Next-URI", next);
        StubServer.send(exchange, 200, null, body);
    }

    /** A fresh keyset for the device and its signature, as PERSO_ENC and PERSO_MAC. */
    private static JsonArray keyset(byte[] teeId) throws GeneralSecurityException {
        byte[] keys = new byte[32];
        new SecureRandom().nextBytes(keys);
        String keysetId = convertBytesToHex(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keys), 16));
        JsonArray binaries = new JsonArray();
        binaries.add(binary("PERSO_ENC", keysetId, keys));
        binaries.add(binary("PERSO_MAC", keysetId, sign(teeId, keys)));
        return binaries;
    }

    private static JsonObject binary(String type, String uuid, byte[] data) {
        JsonObject binary = new JsonObject();
        binary.addProperty("type", type);
        binary.addProperty("uuid", uuid);
        binary.addProperty("pid", 0);
        binary.addProperty("data", Base64.getEncoder().encodeToString(data));
        return binary;
    }

    private static JsonObject reply(int status, long sir, String kpsCmd, JsonArray binaries) {
        JsonObject kpsRequest = new JsonObject();
        kpsRequest.addProperty("kpsCmd", kpsCmd);
        kpsRequest.addProperty("spID", 1);
        kpsRequest.addProperty("nextRetry", 0);
        if (binaries != null) {
            kpsRequest.add("binaries", binaries);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("sir", sir);
        reply.add("kpsRequest", kpsRequest);
        return reply;
    }

    private static byte[] sign(byte[] teeId, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(teeId), "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] b64(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : Base64.getDecoder().decode(element.getAsString());
    }
}
