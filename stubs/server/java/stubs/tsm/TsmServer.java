/*
 * Stand-in: the TSM (SP PA) provisioning server of the TEE agent ("tee-remote-admin/1.0": JSON
 * over HTTP POST, X-Admin-* headers). It keeps per device (X-Admin-From) the trusted applications
 * it installed and their version, and drives each session from the requests:
 * ENROLLMENT: SP structure -> SP registration when the SP is not registered -> TA binary and perso
 * data (the authorization consent) -> install command (service version 1) -> FINISHED;
 * UPDATE: new binary -> update command (the next service version) -> FINISHED;
 * UNENROLLMENT: delete command -> FINISHED. The soft TEE agent only runs commands, so its sessions
 * go straight to the command. A command answer whose last 4 bytes are not zero ends the session
 * with status 4010; update or uninstall of a TA the device lacks ends it with 4004; a malformed
 * request with 4000.
 * TEE command (shared with the TEE stand-ins): command id (int, little endian: 1 install, 2 delete,
 * 3 update) || its length (int, little endian) || TA uuid (16); soft-TEE commands start with a
 * 4-byte TA identifier (0). The TA is the one of the session's
 * first request (its TA id of the config is not sent, so the server names one per service).
 */
package stubs.tsm;

import static com.calnelio.tee.agentlibrary.util.HexStringHelper.convertBytesToHex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stubs.server.StubServer;

public final class TsmServer implements HttpHandler {

    public static final String PROTOCOL = "tee-remote-admin/1.0";
    public static final String CONTEXT = "/tsm";
    public static final int SP_ID = 1;
    public static final int OP_INSTALL = 1;
    public static final int OP_DELETE = 2;
    public static final int OP_UPDATE = 3;
    public static final int BAD_REQUEST = 4000;
    public static final int NOT_INSTALLED = 4004;
    public static final int TEE_REFUSED = 4010;

    /** Installed TA version per device and service ("device/service" -> version). */
    private final Map<String, Integer> installed = new ConcurrentHashMap<>();
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextSir = new AtomicLong(1);

    private static final class Session {
        long sir;
        String device;
        String type;
        boolean softTee;
        int serviceId;
        byte[] consent;
        int version;
        /** The command the server sent last. */
        String step;
    }

    /** The TA uuid this server provisions for a service: 16 bytes derived from its id. */
    public static byte[] taUuid(int serviceId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("ta-" + serviceId).getBytes(StandardCharsets.UTF_8));
            byte[] uuid = new byte[16];
            System.arraycopy(hash, 0, uuid, 0, 16);
            return uuid;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        String next = CONTEXT;
        try {
            String device = exchange.getRequestHeaders().getFirst("X-Admin-From");
            if (!"POST".equals(exchange.getRequestMethod())
                    || !PROTOCOL.equals(exchange.getRequestHeaders().getFirst("X-Admin-Protocol"))
                    || device == null) {
                reply = status(BAD_REQUEST, 0);
            } else {
                JsonObject request = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
                Session session = "CONTINUE".equals(str(request, "reqType"))
                        ? sessions.get(request.get("sir").getAsLong()) : start(request, device);
                if (session == null || !session.device.equals(device)) {
                    reply = status(BAD_REQUEST, 0);
                } else {
                    long sir = session.sir;
                    reply = answer(session, sir, request);
                    if (reply.getAsJsonObject("tsmRequest") != null
                            && !"FINISHED".equals(reply.getAsJsonObject("tsmRequest").get("tsmCmd").getAsString())
                            && reply.get("status").getAsInt() == 0) {
                        next = CONTEXT + "/session/" + sir;
                    } else {
                        sessions.remove(sir);
                    }
                }
            }
        } catch (RuntimeException e) {
            reply = status(BAD_REQUEST, 0);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        StubServer.exactHeader(exchange, "X-Admin-Protocol", PROTOCOL);
        StubServer.exactHeader(exchange, "Content-Type", "application/json");
        StubServer.exactHeader(exchange, "X-Admin-Next-URI", next);
        StubServer.send(exchange, 200, null, body);
    }

    private Session start(JsonObject request, String device) {
        Session session = new Session();
        session.device = device;
        session.type = str(request, "reqType");
        session.softTee = "WELROTEC_SOFTTEE".equals(str(request, "teeType"));
        session.serviceId = request.get("serviceID").getAsInt();
        JsonObject tsmResponse = request.getAsJsonObject("tsmResponse");
        if (tsmResponse != null && tsmResponse.has("authConsent")) {
            session.consent = Base64.getDecoder().decode(tsmResponse.get("authConsent").getAsString());
        }
        session.sir = nextSir.getAndIncrement();
        sessions.put(session.sir, session);
        return session;
    }

    /** The next command of the session, from its type, its last step and the device's answer. */
    private JsonObject answer(Session s, long sir, JsonObject request) {
        String key = s.device + "/" + s.serviceId;
        Integer version = installed.get(key);
        JsonObject tsmResponse = request.getAsJsonObject("tsmResponse");
        if (s.step == null) {
            if (!"ENROLLMENT".equals(s.type) && version == null) {
                return status(NOT_INSTALLED, sir);
            }
            if ("UNENROLLMENT".equals(s.type)) {
                return command(s, sir, OP_DELETE);
            }
            if (s.softTee) {
                return command(s, sir, "UPDATE".equals(s.type) ? OP_UPDATE : OP_INSTALL);
            }
            return "ENROLLMENT".equals(s.type) ? step(s, sir, "REQUEST_SP_STRUCTURE", null) : binaries(s, sir, version + 1);
        }
        if (tsmResponse == null || tsmResponse.has("tsmRsp") && tsmResponse.get("tsmRsp").getAsInt() != 0) {
            return status(TEE_REFUSED, sir);
        }
        switch (s.step) {
            case "REQUEST_SP_STRUCTURE": {
                JsonObject sp = tsmResponse.getAsJsonObject("spStructure");
                boolean registered = sp != null && "REGISTERED".equals(str(sp, "spState"))
                        && sp.get("spID").getAsInt() == SP_ID;
                return registered ? binaries(s, sir, 1) : step(s, sir, "REQUEST_SP_REGISTER", null);
            }
            case "REQUEST_SP_REGISTER":
                return binaries(s, sir, 1);
            case "BINARY":
                return command(s, sir, "UPDATE".equals(s.type) ? OP_UPDATE : OP_INSTALL);
            case "CMP_CMD": {
                JsonArray answers = tsmResponse.getAsJsonArray("cmpRsps");
                if (answers == null || answers.size() == 0) {
                    return status(TEE_REFUSED, sir);
                }
                for (JsonElement answer : answers) {
                    byte[] content = Base64.getDecoder().decode(answer.getAsJsonObject().get("content").getAsString());
                    if (content.length < 4 || ByteBuffer.wrap(content, content.length - 4, 4).getInt() != 0) {
                        return status(TEE_REFUSED, sir);
                    }
                }
                if ("UNENROLLMENT".equals(s.type)) {
                    installed.remove(key);
                } else {
                    installed.put(key, s.version);
                }
                return step(s, sir, "FINISHED", null);
            }
            default:
                return status(BAD_REQUEST, sir);
        }
    }

    /** The TA binary of that version and the perso data (the consent the device sent). */
    private JsonObject binaries(Session s, long sir, int version) {
        String uuid = convertBytesToHex(taUuid(s.serviceId));
        JsonArray list = new JsonArray();
        JsonObject binary = new JsonObject();
        binary.addProperty("type", "TRUSTLET_BINARY");
        binary.addProperty("uuid", uuid);
        binary.addProperty("pid", 0);
        binary.addProperty("data", b64(("TA " + uuid + " v" + version).getBytes(StandardCharsets.UTF_8)));
        list.add(binary);
        if (s.consent != null) {
            JsonObject perso = new JsonObject();
            perso.addProperty("type", "PERSO_DATA");
            perso.addProperty("uuid", uuid);
            perso.addProperty("pid", 1);
            perso.addProperty("data", b64(s.consent));
            list.add(perso);
        }
        return step(s, sir, "BINARY", list);
    }

    private JsonObject command(Session s, long sir, int op) {
        ByteBuffer content = ByteBuffer.allocate((s.softTee ? 4 : 0) + 24).order(ByteOrder.LITTLE_ENDIAN);
        if (s.softTee) {
            content.putInt(0);
        }
        content.putInt(op).putInt(24).put(taUuid(s.serviceId));
        JsonObject cmd = new JsonObject();
        cmd.addProperty("id", 1);
        cmd.addProperty("ignoreError", false);
        cmd.addProperty("content", b64(content.array()));
        JsonArray cmds = new JsonArray();
        cmds.add(cmd);
        JsonObject reply = step(s, sir, "CMP_CMD", null);
        reply.getAsJsonObject("tsmRequest").add("cmpCmds", cmds);
        if (op != OP_DELETE) {
            // the service version the device has once the command ran
            Integer version = installed.get(s.device + "/" + s.serviceId);
            s.version = op == OP_UPDATE && version != null ? version + 1 : 1;
            reply.addProperty("serviceVersion", String.valueOf(s.version));
        }
        return reply;
    }

    private static JsonObject step(Session s, long sir, String tsmCmd, JsonArray binaries) {
        s.step = tsmCmd;
        JsonObject tsmRequest = new JsonObject();
        tsmRequest.addProperty("tsmCmd", tsmCmd);
        tsmRequest.addProperty("spID", SP_ID);
        tsmRequest.addProperty("nextRetry", 0);
        if (binaries != null) {
            tsmRequest.add("binaries", binaries);
        }
        JsonObject reply = status(0, sir);
        reply.add("tsmRequest", tsmRequest);
        return reply;
    }

    private static JsonObject status(int status, long sir) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("sir", sir);
        JsonObject finished = new JsonObject();
        finished.addProperty("tsmCmd", "FINISHED");
        finished.addProperty("spID", SP_ID);
        finished.addProperty("nextRetry", 0);
        reply.add("tsmRequest", finished);
        return reply;
    }

    private static String str(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
