/*
 * Stand-in: the app's backend (the REST API under /{apiPath}/{apiVersion}/..., the in-app message
 * document, the card registration page and the vehicles' pictures, from pictures/ beside this file).
 * State lives in memory, seeded from seed.json beside this file; every answer is computed from the
 * request and that state. Dates are read and written in the app's formats: bookings
 * "yyyy-MM-dd'T'HH:mmXXX", searches "yyyy-MM-dd'T'HH:mm" (this JVM's zone), days "yyyy-MM-dd".
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.obvobex.sdk.MIBHelpers;
import com.selvivan.glide.BuildConfig;
import com.selvivan.glide.network.ApiService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import stubs.server.StubServer;

public final class BackendServer implements HttpHandler {

    static final DateTimeFormatter BOOKING_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmXXX");
    static final DateTimeFormatter SEARCH_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /** How far from a searched place (km) a parking is still offered. */
    static final double SEARCH_RADIUS_KM = 20;
    /** How long after finishing a booking its vehicle can still be opened and closed (minutes). */
    static final long REOPEN_MINUTES = 15;

    private static volatile BackendServer instance;

    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<String, JsonObject> parkings = new LinkedHashMap<>();
    private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JsonObject> damages = new ArrayList<>();
    private final Map<String, JsonObject> scores = new HashMap<>();
    /** Vehicles with a door left open: they cannot be locked. */
    private final Set<String> openDoors = new LinkedHashSet<>();
    /** The file store is down: uploads are refused, and counted. */
    private boolean filesDown;
    private int uploadsRefused;
    private int nextId = 1;
    /** "/{apiPath}/{apiVersion}" of the request being answered. */
    private String apiRoot;

    /** A booking and what only the server knows of it. */
    static final class Booking {
        JsonObject json;
        String memberId;
        OffsetDateTime start;
        OffsetDateTime end;
        /** When it was finished: the member may open and close the vehicle again for a while. */
        OffsetDateTime finishedAt;
        final Set<String> feedbackTypes = new LinkedHashSet<>();
    }

    /** An error answer: its status and the app's Error body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final String[] validationErrors;

        ApiError(int status, String code, String message, String... validationErrors) {
            super(message);
            this.status = status;
            this.code = code;
            this.validationErrors = validationErrors;
        }
    }

    /** baseUrl: where this server is reached (the vehicles' picture URLs are under it). */
    public BackendServer(String baseUrl) {
        seed = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/stubs/backend/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("companies")) {
            companies.put(id(e), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("parkings")) {
            parkings.put(id(e), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("vehicles")) {
            vehicles.put(id(e), e.getAsJsonObject());
            e.getAsJsonObject().addProperty("pictureUrl", baseUrl + str(e.getAsJsonObject(), "pictureUrl"));
        }
        for (JsonElement e : seed.getAsJsonArray("members")) {
            members.put(id(e), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("files")) {
            JsonObject file = e.getAsJsonObject();
            files.put(id(file), Base64.getDecoder().decode(str(file, "content")));
            fileTypes.put(id(file), str(file, "contentType"));
        }
        for (JsonElement e : seed.getAsJsonArray("damages")) {
            damages.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("bookings")) {
            JsonObject b = e.getAsJsonObject();
            Booking booking = newBooking(str(b, "memberId"), vehicle(str(b, "vehicleId")), OffsetDateTime.parse(str(b, "start"), BOOKING_DATE),
                    OffsetDateTime.parse(str(b, "end"), BOOKING_DATE), str(b, "usageType"), null, b.get("reservedSeats").getAsInt());
            booking.json.addProperty("id", str(b, "id"));
            booking.json.addProperty("status", str(b, "status"));
            bookings.put(str(b, "id"), booking);
        }
        instance = this;
    }

    /** The server the StubServer runs (null before it started). */
    public static BackendServer get() {
        return instance;
    }

    /** A door of the vehicle is left open (true) or closed: while one is open, the vehicle cannot be locked. */
    public synchronized void setDoorOpen(String vehicleId, boolean open) {
        if (open) {
            openDoors.add(vehicleId);
        } else {
            openDoors.remove(vehicleId);
        }
    }

    /** The file store goes down (true) or comes back: while it is down, every upload is answered 503. */
    public synchronized void setFilesDown(boolean down) {
        filesDown = down;
        uploadsRefused = 0;
    }

    /** How many uploads were refused since the file store last went down or came back. */
    public synchronized int uploadsRefused() {
        return uploadsRefused;
    }

    /** The score (NPS) the member sent for the booking, as the app sent it; null when none. */
    public synchronized JsonObject scoreOf(String bookingId) {
        JsonObject score = scores.get(bookingId);
        return score == null ? null : score.deepCopy();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/payment/card")) {
                cardPage(exchange);
                return;
            }
            if (path.matches("/pictures/[\\w-]+\\.png")) {
                try (InputStream picture = BackendServer.class.getResourceAsStream("/stubs/backend" + path)) {
                    StubServer.send(exchange, 200, "image/png", found(picture, "picture", path).readAllBytes());
                }
                return;
            }
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            if (parts.length < 3) {
                throw new ApiError(404, "resource.not.found", path);
            }
            apiRoot = "/" + parts[0] + "/" + parts[1];
            List<String> route = List.of(parts).subList(2, parts.length);
            if ("GET".equals(exchange.getRequestMethod()) && is(route, "files", "*", "raw")) {
                StubServer.send(exchange, 200, fileTypes.get(route.get(1)), found(files.get(route.get(1)), "file", route.get(1)));
                return;
            }
            Object answer = route(exchange, exchange.getRequestMethod(), route);
            if (answer == null) {
                StubServer.send(exchange, 204, null, null);
            } else {
                StubServer.send(exchange, 200, "application/json", gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("status", e.status);
            error.addProperty("errorCode", e.code);
            error.addProperty("message", e.getMessage());
            if (e.validationErrors.length > 0) {
                error.add("validationErrors", gson.toJsonTree(e.validationErrors));
            }
            StubServer.send(exchange, e.status, "application/json", gson.toJson(error).getBytes(StandardCharsets.UTF_8));
        } catch (DateTimeParseException | NumberFormatException | JsonParseException | IllegalStateException e) {
            StubServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            StubServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean is(List<String> route, String... pattern) {
        if (route.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!"*".equals(pattern[i]) && !pattern[i].equals(route.get(i))) {
                return false;
            }
        }
        return true;
    }

    private JsonElement route(HttpExchange ex, String method, List<String> r) throws IOException {
        Map<String, String> q = query(ex);
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean put = "PUT".equals(method);
        if (get && is(r, "mobile-apps", "new-version")) return latestVersion(q.get("currentVersion"), q.get("locale"));
        if (post && is(r, "users", "authenticate")) return authenticate(ex, body(ex));
        if (post && is(r, "users", "password", "reset")) return resetPassword(q.get("login"));
        if (get && is(r, "applications", "*", "company")) return companyForApp(r.get(1));
        if (get && is(r, "companies", "*")) return companyView(company(r.get(1)));
        if (get && is(r, "customizations", "*", "fields")) return customFields(r.get(1));
        if (post && is(r, "members")) return register(body(ex));
        if (get && is(r, "members", "payment", "url")) return paymentUrl(ex, self(ex, q.get("memberId")));
        if (get && is(r, "members", "*")) return memberView(self(ex, r.get(1)));
        if (put && is(r, "members", "*")) return updateMember(self(ex, r.get(1)), body(ex));
        if (get && is(r, "members", "*", "settings")) return settings(self(ex, r.get(1)));
        if (put && is(r, "members", "*", "settings")) return putSettings(self(ex, r.get(1)), body(ex));
        if (post && is(r, "members", "*", "bookings", "page")) return bookingsPage(self(ex, r.get(1)), body(ex));
        if (get && is(r, "members", "*", "payment")) return self(ex, r.get(1)).get("payment");
        if (get && is(r, "parkings", "*", "schedule", "computed")) return schedule(parking(r.get(1)), q.get("start"), q.get("end"));
        if (post && is(r, "bookings", "search-filtered")) return search(ex, body(ex));
        if (get && is(r, "bookings", "flexible-search")) return flexibleSearch(ex, q);
        if (get && is(r, "bookings", "booking-pricing")) return pricing(q);
        if (post && is(r, "bookings")) return create(member(ex), body(ex), null);
        if (get && is(r, "bookings", "*")) return bookingView(owned(ex, r.get(1)));
        if (post && is(r, "bookings", "*", "update")) return create(member(ex), body(ex), owned(ex, r.get(1)));
        if (post && is(r, "bookings", "*", "start")) return start(owned(ex, r.get(1)));
        if (post && is(r, "bookings", "*", "cancel")) return cancel(owned(ex, r.get(1)));
        if (post && is(r, "bookings", "*", "finish")) return finish(owned(ex, r.get(1)), body(ex));
        if (is(r, "bookings", "*", "new-end-date", "*") && (get || put)) return extend(owned(ex, r.get(1)), r.get(3), put);
        if (get && is(r, "bookings", "*", "report", "damages")) return damagesOf(owned(ex, r.get(1)));
        if (post && is(r, "bookings", "*", "report")) return report(ex, owned(ex, r.get(1)), body(ex));
        if (post && is(r, "bookings", "*", "doors", "unlock")) return lockUnlock(owned(ex, r.get(1)), false, true);
        if (post && is(r, "bookings", "*", "vehicle", "unlock")) return lockUnlock(owned(ex, r.get(1)), false, false);
        if (post && is(r, "bookings", "*", "vehicle", "lock")) return lockUnlock(owned(ex, r.get(1)), true, false);
        if (post && is(r, "scores", "bookings", "*")) return score(owned(ex, r.get(2)), body(ex));
        if (post && is(r, "files")) return upload(ex);
        if (get && is(r, "files", "*")) return fileContent(r.get(1));
        throw new ApiError(404, "resource.not.found", method + " " + String.join("/", r));
    }

    private static Map<String, String> query(HttpExchange ex) {
        return StubServer.form(ex.getRequestURI().getRawQuery());
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        if (bytes.length == 0) {
            return new JsonObject();
        }
        JsonElement body = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        if (!body.isJsonObject()) {
            throw new ApiError(400, "request.body.invalid", "a JSON object is expected");
        }
        return body.getAsJsonObject();
    }

    private static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    // ---------------------------------------------------------------- lookups

    private static String id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(item -> list.add(item.getAsString()));
        }
        return list;
    }

    private static <T> T found(T value, String what, String id) {
        if (value == null) {
            throw new ApiError(404, what + ".not.found", what + " " + id + " not found");
        }
        return value;
    }

    private JsonObject company(String id) {
        return found(companies.get(id), "company", id);
    }

    private JsonObject parking(String id) {
        return found(parkings.get(id), "parking", id);
    }

    private JsonObject vehicle(String id) {
        return found(vehicles.get(id), "vehicle", id);
    }

    /** The member the request's token was given to. */
    private JsonObject member(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst(ApiService.TOKEN_HEADER);
        String memberId = token == null ? null : tokens.get(token);
        if (memberId == null) {
            throw new ApiError(401, "user_application_unauthorized", "missing or unknown token");
        }
        return members.get(memberId);
    }

    /** The signed-in member, who must be the one the request names. */
    private JsonObject self(HttpExchange ex, String memberId) {
        JsonObject member = member(ex);
        if (!id(member).equals(memberId)) {
            throw new ApiError(403, "member.forbidden", "member " + memberId + " is not the signed-in member");
        }
        return member;
    }

    /** A booking of the signed-in member. */
    private Booking owned(HttpExchange ex, String bookingId) {
        Booking booking = found(bookings.get(bookingId), "booking", bookingId);
        if (!booking.memberId.equals(id(member(ex)))) {
            throw new ApiError(403, "booking.forbidden", "booking " + bookingId + " belongs to another member");
        }
        return booking;
    }

    // ---------------------------------------------------------------- views (JSON as the app reads it)

    private JsonObject siteOf(String siteId) {
        for (JsonObject company : companies.values()) {
            for (JsonElement site : company.getAsJsonArray("sites")) {
                if (id(site).equals(siteId)) {
                    return site.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private String companyOfParking(JsonObject parking) {
        for (JsonObject company : companies.values()) {
            for (JsonElement site : company.getAsJsonArray("sites")) {
                if (id(site).equals(str(parking, "siteId"))) {
                    return id(company);
                }
            }
        }
        return null;
    }

    private JsonObject companyView(JsonObject company) {
        JsonObject view = company.deepCopy();
        view.remove("customFields");
        return view;
    }

    private JsonObject parkingView(JsonObject parking) {
        JsonObject view = parking.deepCopy();
        view.remove("schedule");
        view.remove("siteId");
        view.add("site", siteOf(str(parking, "siteId")));
        return view;
    }

    private static JsonObject vehicleView(JsonObject vehicle) {
        JsonObject view = vehicle.deepCopy();
        view.remove("pricing");
        view.remove("parkingId");
        view.remove("bluetoothToken");
        return view;
    }

    private JsonObject memberView(JsonObject member) {
        JsonObject view = member.deepCopy();
        for (String hidden : new String[]{"password", "settings", "payment"}) {
            view.remove(hidden);
        }
        view.add("company", companyView(company(str(member, "companyId"))));
        // each custom value with its field, by which the app matches it
        JsonElement values = view.get("memberCustomValues");
        for (JsonElement value : values != null && values.isJsonArray() ? values.getAsJsonArray() : new JsonArray()) {
            for (JsonElement field : customFields(str(member, "companyId")).getAsJsonObject().getAsJsonArray("subscriptionCustomFields")) {
                if (id(field).equals(str(value.getAsJsonObject(), "companyCustomFieldId"))) {
                    value.getAsJsonObject().add("companyCustomField", field);
                }
            }
        }
        return view;
    }

    private JsonObject bookingView(Booking booking) {
        JsonObject view = booking.json.deepCopy();
        String status = str(view, "status");
        boolean scheduled = "SCHEDULED".equals(status);
        boolean running = "IN_PROGRESS".equals(status);
        boolean reopenable = "COMPLETED".equals(status) && booking.finishedAt != null
                && booking.finishedAt.plusMinutes(REOPEN_MINUTES).isAfter(OffsetDateTime.now());
        view.addProperty("state", scheduled || running ? "UPCOMING" : "PAST");
        JsonObject actions = new JsonObject();
        actions.addProperty("start", scheduled);
        actions.addProperty("cancel", scheduled);
        actions.addProperty("update", scheduled);
        actions.addProperty("lockUnlock", running || reopenable);
        actions.addProperty("end", running);
        actions.addProperty("report", running);
        actions.addProperty("startBookingReport", running && !booking.feedbackTypes.contains("START_BOOKING"));
        actions.addProperty("endBookingReport", running && !booking.feedbackTypes.contains("END_BOOKING"));
        actions.addProperty("damageReportPhotos", running);
        view.add("allowedActions", actions);
        return view;
    }

    // ---------------------------------------------------------------- application, users, companies

    private JsonElement latestVersion(String currentVersion, String locale) {
        JsonObject latest = seed.getAsJsonObject("appVersion");
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"versionNumber", "releaseDate", "downloadLink"}) {
            answer.add(key, latest.get(key));
        }
        JsonObject messages = latest.getAsJsonObject("messages");
        String language = locale != null && messages.has(locale) ? locale : "en";
        answer.addProperty("locale", language);
        answer.add("message", messages.get(language));
        if (currentVersion == null) {
            throw new ApiError(400, "version.missing", "currentVersion is required");
        }
        if (MIBHelpers.compareVersions(currentVersion, str(latest, "minimumVersion")) < 0) {
            answer.addProperty("updateType", "MANDATORY");
        } else if (MIBHelpers.compareVersions(currentVersion, str(latest, "versionNumber")) < 0) {
            answer.addProperty("updateType", "RECOMMENDED");
        }
        return answer;
    }

    private JsonElement authenticate(HttpExchange ex, JsonObject body) {
        String login = str(body, "login");
        for (JsonObject member : members.values()) {
            if (login != null && login.equalsIgnoreCase(str(member, "login"))
                    && str(member, "password").equals(str(body, "password"))) {
                if (member.has("enabled") && !member.get("enabled").getAsBoolean()) {
                    throw new ApiError(403, "member.disabled", "this account is disabled");
                }
                return signIn(ex, member);
            }
        }
        throw new ApiError(401, "login_or_password_invalid_error", "wrong login or password");
    }

    private JsonElement signIn(HttpExchange ex, JsonObject member) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, id(member));
        ex.getResponseHeaders().set(ApiService.TOKEN_HEADER, token);
        return memberView(member);
    }

    private JsonElement resetPassword(String login) {
        for (JsonObject member : members.values()) {
            if (str(member, "login").equalsIgnoreCase(login)) {
                return new JsonObject();
            }
        }
        throw new ApiError(404, "member.not.found", "no member with login " + login);
    }

    private JsonElement companyForApp(String applicationName) {
        if (!BuildConfig.RCI_APPLICATION_NAME.equals(applicationName)) {
            throw new ApiError(404, "application.not.found", "unknown application " + applicationName);
        }
        return companyView(company(str(seed, "applicationCompanyId")));
    }

    private JsonElement customFields(String companyId) {
        JsonObject fields = obj(company(companyId), "customFields");
        if (fields == null) {
            fields = new JsonObject();
            fields.add("subscriptionCustomFields", new JsonArray());
            fields.add("bookingCustomFields", new JsonArray());
        }
        return fields;
    }

    // ---------------------------------------------------------------- members

    private JsonElement register(JsonObject body) {
        String login = str(body, "login");
        String password = str(body, "password");
        if (login == null || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.length() < 8) {
            throw new ApiError(400, "member.invalid", "a valid login and a password of 8 characters or more are required");
        }
        for (JsonObject member : members.values()) {
            if (login.equalsIgnoreCase(str(member, "login"))) {
                throw new ApiError(409, "member.login.already.used", login + " is already registered");
            }
        }
        String companyId = str(body, "companyId") != null ? str(body, "companyId") : str(obj(body, "company"), "id");
        company(companyId);
        JsonObject member = body.deepCopy();
        member.remove("company");
        member.addProperty("id", "M" + nextId++);
        member.addProperty("companyId", companyId);
        member.addProperty("status", "PENDING");
        member.addProperty("profileReviewStatus", "PENDING");
        member.addProperty("enabled", true);
        members.put(id(member), member);
        return memberView(member);
    }

    private JsonElement updateMember(JsonObject member, JsonObject body) {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            switch (field.getKey()) {
                case "id": case "login": case "password": case "status": case "profileReviewStatus":
                case "companyId": case "company": case "enabled": case "suspended": case "vip":
                    break;
                default:
                    member.add(field.getKey(), field.getValue());
            }
        }
        return memberView(member);
    }

    private JsonElement settings(JsonObject member) {
        JsonObject settings = obj(member, "settings");
        if (settings == null) {
            settings = new JsonObject();
            for (String flag : new String[]{"sendNotificationsBySms", "sendNotificationsByEmail", "sendPushNotifications",
                    "sendMailForCallCenterChange", "sendMailForPersonalChange"}) {
                settings.addProperty(flag, false);
            }
            settings.addProperty("smsBeforeDepartureTime", -1);
            settings.addProperty("smsBeforeArrivalTime", -1);
        }
        return settings;
    }

    private JsonElement putSettings(JsonObject member, JsonObject body) {
        for (String delay : new String[]{"smsBeforeDepartureTime", "smsBeforeArrivalTime"}) {
            int minutes = body.has(delay) ? body.get(delay).getAsInt() : -1;
            if (minutes != -1 && minutes != 15 && minutes != 30 && minutes != 45) {
                throw new ApiError(400, "settings.sms.delay.invalid", delay + " must be -1, 15, 30 or 45");
            }
        }
        member.add("settings", body);
        return body;
    }

    private JsonElement bookingsPage(JsonObject member, JsonObject query) {
        List<String> states = strings(query, "states");
        JsonObject page = obj(query, "page");
        JsonObject sort = obj(query, "sort");
        int pageNumber = page != null ? page.get("page").getAsInt() : 1;
        int size = page != null ? page.get("size").getAsInt() : 10;
        Comparator<Booking> order = Comparator.comparing(b -> b.start);
        if (sort != null && "DESC".equals(str(sort, "direction"))) {
            order = order.reversed();
        }
        List<JsonObject> mine = bookings.values().stream()
                .filter(b -> b.memberId.equals(id(member)))
                .sorted(order)
                .map(this::bookingView)
                .filter(b -> states.isEmpty() || states.contains(str(b, "state")))
                .collect(Collectors.toList());
        JsonArray results = new JsonArray();
        mine.stream().skip((long) Math.max(pageNumber - 1, 0) * size).limit(size).forEach(results::add);
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    private JsonElement paymentUrl(HttpExchange ex, JsonObject member) {
        JsonObject answer = new JsonObject();
        answer.addProperty("url", baseUrl(ex) + "/payment/card?memberId=" + id(member));
        return answer;
    }

    /**
     * The page where a member enters a card; the card is checked (Luhn) and becomes theirs. The
     * browser is then sent back to the app's successURL or failureURL when the page was given them.
     */
    private void cardPage(HttpExchange ex) throws IOException {
        Map<String, String> form = query(ex);
        String html;
        String back = null;
        if ("POST".equals(ex.getRequestMethod())) {
            form.putAll(StubServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            JsonObject member = members.get(form.get("memberId"));
            String number = form.getOrDefault("number", "").replaceAll("\\s", "");
            if (member == null || !luhn(number)) {
                html = "<p>The card was refused.</p>";
                back = form.get("failureURL");
            } else {
                JsonObject card = new JsonObject();
                card.addProperty("brand", number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : "CARD");
                card.addProperty("number", "**** **** **** " + number.substring(number.length() - 4));
                card.addProperty("expiryMonth", form.get("expiryMonth"));
                card.addProperty("expiryYear", form.get("expiryYear"));
                member.add("payment", card);
                html = "<p>Your card is saved.</p>";
                back = form.get("successURL");
            }
        } else {
            html = "<form method=\"post\"><input type=\"hidden\" name=\"memberId\" value=\""
                    + String.valueOf(form.get("memberId")).replaceAll("[^\\w-]", "") + "\">"
                    + "<input name=\"number\" placeholder=\"Card number\"><input name=\"expiryMonth\" placeholder=\"MM\">"
                    + "<input name=\"expiryYear\" placeholder=\"YYYY\"><button>Save</button></form>";
        }
        if (back != null) {
            ex.getResponseHeaders().set("Location", back);
        }
        StubServer.send(ex, back != null ? 303 : 200, "text/html; charset=UTF-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    // ---------------------------------------------------------------- parkings, search, pricing

    private JsonElement schedule(JsonObject parking, String start, String end) {
        JsonObject schedule = parking.getAsJsonObject("schedule").deepCopy();
        if (start != null && end != null) {
            LocalDate from = OffsetDateTime.parse(start, BOOKING_DATE).toLocalDate();
            LocalDate to = OffsetDateTime.parse(end, BOOKING_DATE).toLocalDate();
            JsonArray slots = new JsonArray();
            for (JsonElement slot : schedule.getAsJsonArray("oneTimeSlots")) {
                if (!LocalDate.parse(str(slot.getAsJsonObject(), "endDate")).isBefore(from)
                        && !LocalDate.parse(str(slot.getAsJsonObject(), "startDate")).isAfter(to)) {
                    slots.add(slot);
                }
            }
            schedule.add("oneTimeSlots", slots);
        }
        return schedule;
    }

    static OffsetDateTime searchDate(String text) {
        if (text == null) {
            throw new ApiError(400, "search.date.missing", "start and end dates are required");
        }
        return LocalDateTime.parse(text, SEARCH_DATE).atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    static double distanceKm(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Parkings of a company matching a parking id, a site id or a point, in that order of precedence. */
    private List<JsonObject> candidateParkings(String companyId, String parkingId, String siteId, JsonObject point) {
        return parkings.values().stream()
                .filter(p -> companyId == null || companyId.equals(companyOfParking(p)))
                .filter(p -> parkingId != null ? id(p).equals(parkingId)
                        : siteId != null ? siteId.equals(str(p, "siteId"))
                        : point == null || distanceKm(point, obj(p, "coordinates")) <= SEARCH_RADIUS_KM)
                .collect(Collectors.toList());
    }

    /** True when no live booking other than the one ignored holds the vehicle between start and end. */
    private boolean isFree(String vehicleId, OffsetDateTime start, OffsetDateTime end, Booking ignored) {
        for (Booking b : bookings.values()) {
            String status = str(b.json, "status");
            if (b != ignored && vehicleId.equals(str(obj(b.json, "vehicle"), "id"))
                    && ("SCHEDULED".equals(status) || "IN_PROGRESS".equals(status))
                    && b.start.isBefore(end) && start.isBefore(b.end)) {
                return false;
            }
        }
        return true;
    }

    private String searchCompany(HttpExchange ex, String companyId) {
        String token = ex.getRequestHeaders().getFirst(ApiService.TOKEN_HEADER);
        String memberId = token == null ? null : tokens.get(token);
        return memberId != null ? str(members.get(memberId), "companyId") : companyId;
    }

    private JsonElement search(HttpExchange ex, JsonObject query) {
        JsonObject from = obj(query, "start");
        JsonObject to = obj(query, "end");
        OffsetDateTime start = searchDate(str(from, "date"));
        OffsetDateTime end = searchDate(str(to, "date"));
        if (!end.isAfter(start)) {
            throw new ApiError(400, "search.dates.invalid", "the end must come after the start");
        }
        int passengers = Math.max(1, query.has("passengers") ? query.get("passengers").getAsInt() : 1);
        List<String> usageTypes = strings(query, "usageTypes");
        String usageType = usageTypes.isEmpty() ? "BUSINESS" : usageTypes.get(0);
        Booking original = bookings.get(str(query, "originalBookingId"));
        JsonObject point = obj(obj(from, "address"), "coordinates");
        String companyId = searchCompany(ex, str(query, "companyId"));
        List<JsonObject> candidates = candidateParkings(companyId, str(query, "startParkingId"), str(from, "siteId"), point);

        JsonArray results = new JsonArray();
        Map<String, Set<String>> facets = new LinkedHashMap<>();
        for (String facet : new String[]{"fuelTypes", "transmissionTypes", "categories", "accessories"}) {
            facets.put(facet, new LinkedHashSet<>());
        }
        JsonArray startParkings = new JsonArray();
        for (JsonObject parking : candidates) {
            startParkings.add(parkingView(parking));
            for (JsonObject vehicle : vehicles.values()) {
                if (!id(parking).equals(str(vehicle, "parkingId")) || !isFree(id(vehicle), start, end, original)
                        || vehicle.get("seats").getAsInt() < passengers) {
                    continue;
                }
                facets.get("fuelTypes").add(str(vehicle, "fuelType"));
                facets.get("transmissionTypes").add(str(vehicle, "transmissionType"));
                facets.get("categories").add(str(vehicle, "category"));
                facets.get("accessories").addAll(strings(vehicle, "accessories"));
                if (!matches(query, "fuelTypes", str(vehicle, "fuelType"))
                        || !matches(query, "transmissionTypes", str(vehicle, "transmissionType"))
                        || !matches(query, "categories", str(vehicle, "category"))
                        || !strings(vehicle, "accessories").containsAll(strings(query, "accessories"))) {
                    continue;
                }
                JsonObject result = new JsonObject();
                result.addProperty("type", "CAR_SHARING");
                result.add("vehicle", vehicleView(vehicle));
                result.add("start", dateLocation(start, parking));
                result.add("end", dateLocation(end, parking));
                JsonObject carSharing = new JsonObject();
                carSharing.addProperty("usageType", usageType);
                carSharing.add("cost", cost(vehicle, usageType, start, end, str(query, "voucherCode")));
                result.add("carSharingInfo", carSharing);
                result.addProperty("reservedSeats", passengers);
                results.add(result);
            }
        }
        JsonObject facetsJson = new JsonObject();
        facets.forEach((name, values) -> facetsJson.add(name, gson.toJsonTree(values)));
        facetsJson.add("startParkings", startParkings);
        Set<String> offered = new LinkedHashSet<>();
        for (String company : companyId != null ? List.of(companyId)
                : candidates.stream().map(this::companyOfParking).distinct().collect(Collectors.toList())) {
            offered.addAll(contractUsageTypes(company));
        }
        facetsJson.add("usageTypes", gson.toJsonTree(offered));
        JsonObject metadata = new JsonObject();
        metadata.add("facets", facetsJson);
        JsonObject answer = new JsonObject();
        answer.add("metadata", metadata);
        answer.add("results", results);
        return answer;
    }

    /** The usage types the company's contract offers: BUSINESS and PRIVATE car sharing, each if it has it. */
    private List<String> contractUsageTypes(String companyId) {
        JsonObject contract = obj(company(companyId), "contract");
        List<String> types = new ArrayList<>();
        if (flag(contract, "businessCarSharing")) {
            types.add("BUSINESS");
        }
        if (flag(contract, "privateCarSharing")) {
            types.add("PRIVATE");
        }
        return types;
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static boolean matches(JsonObject query, String filter, String value) {
        List<String> wanted = strings(query, filter);
        return wanted.isEmpty() || wanted.contains(value);
    }

    private JsonObject dateLocation(OffsetDateTime date, JsonObject parking) {
        JsonObject location = new JsonObject();
        location.addProperty("date", BOOKING_DATE.format(date));
        location.add("parking", parkingView(parking));
        location.add("coordinates", parking.get("coordinates"));
        // the parking is at its site's address
        JsonObject site = siteOf(str(parking, "siteId"));
        if (site != null) {
            location.add("address", site.get("address"));
        }
        return location;
    }

    /** The price of a vehicle over the dates: hours or days, whichever is cheaper; free for business use. */
    private JsonObject cost(JsonObject vehicle, String usageType, OffsetDateTime start, OffsetDateTime end, String voucherCode) {
        JsonObject pricing = vehicle.getAsJsonObject("pricing");
        boolean isPrivate = "PRIVATE".equals(usageType);
        long minutes = Duration.between(start, end).toMinutes();
        double byHour = Math.ceil(minutes / 60.0) * pricing.get("perHour").getAsDouble();
        double byDay = Math.ceil(minutes / 1440.0) * pricing.get("perDay").getAsDouble();
        double price = isPrivate ? Math.min(byHour, byDay) : 0;
        double discounted = price;
        if (voucherCode != null && !voucherCode.isEmpty()) {
            JsonElement percent = seed.getAsJsonObject("vouchers").get(voucherCode);
            if (percent == null) {
                throw new ApiError(400, "voucher.invalid", "unknown voucher " + voucherCode);
            }
            discounted = price * (100 - percent.getAsInt()) / 100;
        }
        String currency = str(company(companyOfParking(parking(str(vehicle, "parkingId")))), "currency");
        JsonObject cost = new JsonObject();
        cost.addProperty("currencySymbol", "EUR".equals(currency) ? "\u20ac" : "GBP".equals(currency) ? "\u00a3" : currency);
        cost.addProperty("estimatedPriceForDuration", round(discounted));
        if (discounted < price) {
            cost.addProperty("estimatedPriceWithoutVoucher", round(price));
        }
        cost.addProperty("totalPriceIncludingTaxes", round(discounted));
        cost.addProperty("safetyDepositAmount", isPrivate ? pricing.get("safetyDeposit").getAsDouble() : 0);
        cost.addProperty("pricePerKm", pricing.get("perKm").getAsDouble());
        cost.addProperty("freeKmPerDay", pricing.get("freeKmPerDay").getAsInt());
        return cost;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private JsonElement pricing(Map<String, String> q) {
        OffsetDateTime start = searchDate(q.get("startDate"));
        OffsetDateTime end = searchDate(q.get("endDate"));
        if (!end.isAfter(start)) {
            throw new ApiError(400, "search.dates.invalid", "the end must come after the start");
        }
        return cost(vehicle(q.get("vehicleId")), q.getOrDefault("usageType", "PRIVATE"), start, end, null);
    }

    /** For each vehicle near the searched place, its free time between the searched dates. */
    private JsonElement flexibleSearch(HttpExchange ex, Map<String, String> q) {
        OffsetDateTime start = searchDate(q.get("startDate"));
        OffsetDateTime end = searchDate(q.get("endDate"));
        JsonObject point = null;
        double latitude = Double.parseDouble(q.getOrDefault("latitude", "0"));
        double longitude = Double.parseDouble(q.getOrDefault("longitude", "0"));
        if (latitude != 0 || longitude != 0) {
            point = new JsonObject();
            point.addProperty("latitude", latitude);
            point.addProperty("longitude", longitude);
        }
        JsonArray answer = new JsonArray();
        for (JsonObject parking : candidateParkings(searchCompany(ex, null), q.get("parkingId"), q.get("siteId"), point)) {
            for (JsonObject vehicle : vehicles.values()) {
                if (!id(parking).equals(str(vehicle, "parkingId"))) {
                    continue;
                }
                List<Booking> busy = bookings.values().stream()
                        .filter(b -> id(vehicle).equals(str(obj(b.json, "vehicle"), "id")))
                        .filter(b -> List.of("SCHEDULED", "IN_PROGRESS").contains(str(b.json, "status")))
                        .sorted(Comparator.comparing(b -> b.start))
                        .collect(Collectors.toList());
                JsonArray slots = new JsonArray();
                OffsetDateTime free = start;
                for (Booking b : busy) {
                    if (b.start.isAfter(free) && free.isBefore(end)) {
                        addSlots(slots, parking, free, b.start.isBefore(end) ? b.start : end);
                    }
                    if (b.end.isAfter(free)) {
                        free = b.end;
                    }
                }
                if (free.isBefore(end)) {
                    addSlots(slots, parking, free, end);
                }
                if (slots.size() > 0) {
                    JsonObject timeline = new JsonObject();
                    timeline.add("vehicle", vehicleView(vehicle));
                    timeline.add("parking", parkingView(parking));
                    timeline.add("availabilityTimeSlots", slots);
                    answer.add(timeline);
                }
            }
        }
        return answer;
    }

    /**
     * The free time between start and end as slots, cut where the parking opens or closes: each
     * slot says whether the parking is closed during it.
     */
    private static void addSlots(JsonArray slots, JsonObject parking, OffsetDateTime start, OffsetDateTime end) {
        JsonObject schedule = obj(parking, "schedule");
        LocalDateTime from = start.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime to = end.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        // the moments the parking may open or close: midnights and the ends of each day's hours
        TreeSet<LocalDateTime> cuts = new TreeSet<>(List.of(from, to));
        for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            cuts.add(day.atStartOfDay());
            for (int[] hours : openingHours(schedule, day)) {
                cuts.add(day.atStartOfDay().plusMinutes(hours[0]));
                cuts.add(day.atStartOfDay().plusMinutes(hours[1]));
            }
        }
        LocalDateTime slotStart = from;
        Boolean closed = null;
        for (LocalDateTime cut : cuts.subSet(from, true, to, false)) {
            boolean closedFromCut = !isOpen(schedule, cut);
            if (closed != null && closed != closedFromCut) {
                slots.add(slot(slotStart, cut, closed));
                slotStart = cut;
            }
            closed = closedFromCut;
        }
        if (closed != null) {
            slots.add(slot(slotStart, to, closed));
        }
    }

    private static JsonObject slot(LocalDateTime start, LocalDateTime end, boolean parkingClosed) {
        JsonObject slot = new JsonObject();
        slot.addProperty("start", SEARCH_DATE.format(start));
        slot.addProperty("end", SEARCH_DATE.format(end));
        slot.addProperty("parkingClosed", parkingClosed);
        return slot;
    }

    private static boolean isOpen(JsonObject schedule, LocalDateTime at) {
        int minute = at.getHour() * 60 + at.getMinute();
        for (int[] hours : openingHours(schedule, at.toLocalDate())) {
            if (hours[0] <= minute && minute < hours[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parking's hours on that day, as {opening, closing} minutes of the day: those of a
     * one-time slot over the day (none when it closes the parking, the whole day when it opens it
     * without hours), else the whole day when it is always open, else those of its recurring slots
     * for that day of the week.
     */
    private static List<int[]> openingHours(JsonObject schedule, LocalDate day) {
        List<int[]> hours = new ArrayList<>();
        if (schedule == null) {
            hours.add(new int[]{0, 1440});
            return hours;
        }
        JsonElement oneTimeSlots = schedule.get("oneTimeSlots");
        for (JsonElement element : oneTimeSlots == null || oneTimeSlots.isJsonNull() ? new JsonArray() : oneTimeSlots.getAsJsonArray()) {
            JsonObject slot = element.getAsJsonObject();
            if (!day.isBefore(LocalDate.parse(str(slot, "startDate"))) && !day.isAfter(LocalDate.parse(str(slot, "endDate")))) {
                if (flag(slot, "open")) {
                    addHours(hours, slot.get("timeIntervals"));
                    if (hours.isEmpty()) {
                        hours.add(new int[]{0, 1440});
                    }
                }
                return hours;
            }
        }
        if (flag(schedule, "alwaysOpen")) {
            hours.add(new int[]{0, 1440});
            return hours;
        }
        JsonElement recurringSlots = schedule.get("recurringSlots");
        for (JsonElement element : recurringSlots == null || recurringSlots.isJsonNull() ? new JsonArray() : recurringSlots.getAsJsonArray()) {
            if (strings(element.getAsJsonObject(), "days").contains(day.getDayOfWeek().name())) {
                addHours(hours, element.getAsJsonObject().get("timeIntervals"));
            }
        }
        return hours;
    }

    /** Adds the "HH:mm" intervals as minutes of the day; an end at or before the start is midnight. */
    private static void addHours(List<int[]> hours, JsonElement intervals) {
        if (intervals == null || !intervals.isJsonArray()) {
            return;
        }
        for (JsonElement element : intervals.getAsJsonArray()) {
            int open = minutes(str(element.getAsJsonObject(), "start"));
            int close = minutes(str(element.getAsJsonObject(), "end"));
            hours.add(new int[]{open, close <= open ? 1440 : close});
        }
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    // ---------------------------------------------------------------- bookings

    private Booking newBooking(String memberId, JsonObject vehicle, OffsetDateTime start, OffsetDateTime end,
                               String usageType, String voucherCode, int seats) {
        Booking booking = new Booking();
        booking.memberId = memberId;
        booking.json = new JsonObject();
        booking.json.addProperty("id", "B" + nextId++);
        booking.json.addProperty("status", "SCHEDULED");
        booking.json.addProperty("type", "CAR_SHARING");
        booking.json.addProperty("reservedSeats", seats);
        placeBooking(booking, vehicle, start, end, usageType, voucherCode);
        return booking;
    }

    private void placeBooking(Booking booking, JsonObject vehicle, OffsetDateTime start, OffsetDateTime end,
                              String usageType, String voucherCode) {
        JsonObject parking = parking(str(vehicle, "parkingId"));
        booking.start = start;
        booking.end = end;
        booking.json.add("vehicle", vehicleView(vehicle));
        booking.json.add("start", dateLocation(start, parking));
        booking.json.add("end", dateLocation(end, parking));
        JsonObject carSharing = obj(booking.json, "carSharingInfo") != null ? obj(booking.json, "carSharingInfo") : new JsonObject();
        carSharing.addProperty("usageType", usageType);
        carSharing.add("cost", cost(vehicle, usageType, start, end, voucherCode));
        carSharing.addProperty("statusPayment", "PRIVATE".equals(usageType) ? "PENDING" : "NONE");
        booking.json.add("carSharingInfo", carSharing);
        if (voucherCode != null) {
            booking.json.addProperty("voucherCode", voucherCode);
        }
    }

    private static OffsetDateTime bookingDate(JsonObject location, String which) {
        String date = str(location, "date");
        if (date == null) {
            throw new ApiError(400, "booking.date.missing", "the " + which + " date is required");
        }
        return OffsetDateTime.parse(date, BOOKING_DATE);
    }

    /** Creates a booking, or changes the one given (same id) when the member modifies it. */
    private JsonElement create(JsonObject member, JsonObject body, Booking original) {
        if (!"APPROVED".equals(str(member, "status"))) {
            throw new ApiError(403, "member.not.approved", "the member's profile is not approved yet");
        }
        if (original != null && !"SCHEDULED".equals(str(original.json, "status"))) {
            throw new ApiError(409, "booking.update.forbidden", "only a booking not yet started can be changed");
        }
        JsonObject vehicle = vehicle(str(obj(body, "vehicle"), "id"));
        OffsetDateTime start = bookingDate(obj(body, "start"), "start");
        OffsetDateTime end = bookingDate(obj(body, "end"), "end");
        if (!end.isAfter(start)) {
            throw new ApiError(400, "booking.dates.invalid", "the end must come after the start");
        }
        int seats = body.has("reservedSeats") ? Math.max(1, body.get("reservedSeats").getAsInt()) : 1;
        if (seats > vehicle.get("seats").getAsInt()) {
            throw new ApiError(400, "booking.seats.invalid", "the vehicle has " + vehicle.get("seats") + " seats");
        }
        if (!isFree(id(vehicle), start, end, original)) {
            throw new ApiError(409, "booking.vehicle.unavailable", "the vehicle is already booked at that time");
        }
        JsonObject carSharing = obj(body, "carSharingInfo");
        String usageType = str(carSharing, "usageType") != null ? str(carSharing, "usageType") : "BUSINESS";
        Booking booking = original;
        if (booking == null) {
            booking = newBooking(id(member), vehicle, start, end, usageType, str(body, "voucherCode"), seats);
            bookings.put(str(booking.json, "id"), booking);
        } else {
            booking.json.addProperty("reservedSeats", seats);
            placeBooking(booking, vehicle, start, end, usageType, str(body, "voucherCode"));
        }
        JsonObject info = obj(booking.json, "carSharingInfo");
        for (String key : new String[]{"openToRideSharing", "availableSeats", "pickUp"}) {
            if (carSharing != null && carSharing.has(key)) {
                info.add(key, carSharing.get(key));
            }
        }
        for (String key : new String[]{"comment", "bookingCustomValues"}) {
            if (body.has(key)) {
                booking.json.add(key, body.get(key));
            }
        }
        return bookingView(booking);
    }

    private static void requireStatus(Booking booking, String action, String... statuses) {
        if (!List.of(statuses).contains(str(booking.json, "status"))) {
            throw new ApiError(409, "booking." + action + ".forbidden",
                    "not allowed for a " + str(booking.json, "status") + " booking: " + action);
        }
    }

    private JsonElement start(Booking booking) {
        requireStatus(booking, "start", "SCHEDULED");
        booking.json.addProperty("status", "IN_PROGRESS");
        JsonObject template = obj(vehicles.get(str(obj(booking.json, "vehicle"), "id")), "bluetoothToken");
        if (template != null) {
            JsonObject token = template.deepCopy();
            if (token.has("deviceId")) {
                // the box's token and session key (stubs.box), valid from now to an hour after the end
                String[] keys = stubs.box.BoxKeys.issue(str(token, "deviceId"), System.currentTimeMillis() / 1000 - 300,
                        booking.end.toEpochSecond() + 3600, stubs.box.BoxKeys.ALL_COMMANDS);
                token.addProperty("token", keys[0]);
                token.addProperty("sessionKey", keys[1]);
            }
            if (token.has("vehicleKeys") && "obvobex".equals(str(obj(token, "vehicleKeys"), "provider"))) {
                // the member is the key user of the MIB key server (stubs.mib)
                obj(token, "vehicleKeys").addProperty("obvobex_key_user_id", booking.memberId);
            } else if (token.has("vehicleKeys")) {
                // the right of the booking on the virtual-key server (stubs.vk), under which the app adds the key
                obj(token, "vehicleKeys").addProperty("driveKey", "right-" + str(booking.json, "id"));
            }
            booking.json.add("bluetoothToken", token);
        }
        return bookingView(booking);
    }

    private JsonElement cancel(Booking booking) {
        requireStatus(booking, "cancel", "SCHEDULED");
        booking.json.addProperty("status", "CANCELED");
        return bookingView(booking);
    }

    private JsonElement finish(Booking booking, JsonObject body) {
        requireStatus(booking, "finish", "IN_PROGRESS");
        // the finish closes the vehicle, unless a door left open prevents it
        requireLockable(booking);
        booking.json.addProperty("status", "COMPLETED");
        booking.finishedAt = OffsetDateTime.now();
        for (String[] info : new String[][]{{"startBluetoothInfo", "bluetoothInfoStart"}, {"endBluetoothInfo", "bluetoothInfoEnd"}}) {
            if (body.has(info[0])) {
                booking.json.add(info[1], body.get(info[0]));
            }
        }
        return bookingView(booking);
    }

    private void requireLockable(Booking booking) {
        if (openDoors.contains(str(obj(booking.json, "vehicle"), "id"))) {
            throw new ApiError(409, "vehicle.lock.error", "the vehicle cannot be locked: a door is open", "vehicle_doors_unlocked");
        }
    }

    /** The price for a new end date; with apply, the booking is extended to it. */
    private JsonElement extend(Booking booking, String newEndText, boolean apply) {
        requireStatus(booking, "extend", "SCHEDULED", "IN_PROGRESS");
        OffsetDateTime newEnd = OffsetDateTime.parse(newEndText, BOOKING_DATE);
        if (!newEnd.isAfter(booking.end)) {
            throw new ApiError(400, "booking.end.date.invalid", "the new end must come after the current end");
        }
        JsonObject vehicle = vehicle(str(obj(booking.json, "vehicle"), "id"));
        if (!isFree(id(vehicle), booking.end, newEnd, booking)) {
            throw new ApiError(409, "booking.vehicle.unavailable", "the vehicle is booked before the new end");
        }
        JsonObject info = obj(booking.json, "carSharingInfo");
        JsonObject cost = cost(vehicle, str(info, "usageType"), booking.start, newEnd, str(booking.json, "voucherCode"));
        if (!apply) {
            JsonObject preview = new JsonObject();
            preview.add("newPrice", cost.get("estimatedPriceForDuration"));
            return preview;
        }
        booking.end = newEnd;
        obj(booking.json, "end").addProperty("date", BOOKING_DATE.format(newEnd));
        info.add("cost", cost);
        return bookingView(booking);
    }

    private JsonElement lockUnlock(Booking booking, boolean lock, boolean doorsOnly) {
        if (doorsOnly) {
            requireStatus(booking, "unlock", "IN_PROGRESS", "COMPLETED");
        } else if (lock) {
            // after the trip the doors can be opened again (doors only), and closed again
            requireStatus(booking, "lock", "IN_PROGRESS", "COMPLETED");
        } else {
            requireStatus(booking, "unlock", "IN_PROGRESS");
        }
        if (lock) {
            requireLockable(booking);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("bookingId", str(booking.json, "id"));
        answer.addProperty("locked", lock);
        return answer;
    }

    // ---------------------------------------------------------------- reports, scores, files

    private JsonElement damagesOf(Booking booking) {
        String vehicleId = str(obj(booking.json, "vehicle"), "id");
        JsonArray answer = new JsonArray();
        damages.stream().filter(d -> vehicleId.equals(str(d, "vehicleId")))
                .sorted(Comparator.comparing((JsonObject d) -> str(d, "createdDate")).reversed())
                .forEach(answer::add);
        return answer;
    }

    /** Stores a start or end report; its damages are added to the vehicle's. */
    private JsonElement report(HttpExchange ex, Booking booking, JsonObject feedback) {
        String type = str(feedback, "type");
        if (!"START_BOOKING".equals(type) && !"END_BOOKING".equals(type)) {
            throw new ApiError(400, "report.type.invalid", "type must be START_BOOKING or END_BOOKING");
        }
        String vehicleId = str(obj(booking.json, "vehicle"), "id");
        JsonElement reports = feedback.get("reports");
        if (reports != null && reports.isJsonArray()) {
            for (JsonElement element : reports.getAsJsonArray()) {
                JsonObject report = element.getAsJsonObject();
                String fileId = str(report, "fileId");
                if (fileId != null && !files.containsKey(fileId)) {
                    throw new ApiError(400, "report.file.not.found", "file " + fileId + " was not uploaded");
                }
                report.addProperty("id", "D" + nextId++);
                report.addProperty("vehicleId", vehicleId);
                report.addProperty("createdDate", ISO_DATE_TIME.format(OffsetDateTime.now()));
                report.remove("localFilePath");
                if (fileId != null) {
                    report.addProperty("fileUrl", baseUrl(ex) + apiRoot + "/files/" + fileId + "/raw");
                    report.addProperty("fileThumbnailUrl", baseUrl(ex) + apiRoot + "/files/" + fileId + "/raw");
                }
                damages.add(report.deepCopy());
            }
        }
        booking.feedbackTypes.add(type);
        feedback.addProperty("sent", true);
        return feedback;
    }

    private JsonElement score(Booking booking, JsonObject nps) {
        requireStatus(booking, "score", "COMPLETED");
        int value = nps.has("value") ? nps.get("value").getAsInt() : -1;
        if (value < 0 || value > 10) {
            throw new ApiError(400, "nps.value.invalid", "the score must be between 0 and 10");
        }
        scores.put(str(booking.json, "id"), nps);
        return nps;
    }

    private JsonElement upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, "file.missing", "a multipart body is expected");
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (filesDown) {
            uploadsRefused++;
            throw new ApiError(503, "file.store.unavailable", "files cannot be stored now");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"file\"")) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.lastIndexOf("\r\n"));
            String fileId = "F" + nextId++;
            files.put(fileId, content.getBytes(StandardCharsets.ISO_8859_1));
            String headers = part.substring(0, headersEnd).toLowerCase();
            int typeAt = headers.indexOf("content-type:");
            fileTypes.put(fileId, typeAt < 0 ? "application/octet-stream" : headers.substring(typeAt + 13).split("\r\n")[0].trim());
            JsonObject answer = new JsonObject();
            answer.addProperty("id", fileId);
            return answer;
        }
        throw new ApiError(400, "file.missing", "the part \"file\" is missing");
    }

    private JsonElement fileContent(String fileId) {
        byte[] content = found(files.get(fileId), "file", fileId);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", fileId);
        answer.addProperty("content", Base64.getEncoder().encodeToString(content));
        return answer;
    }

    // ---------------------------------------------------------------- in-app messages

    /** The in-app message document: each message under "<application name>_<app version>". */
    public HttpHandler inAppMessages() {
        return exchange -> {
            JsonObject document = new JsonObject();
            for (JsonElement element : seed.getAsJsonArray("inAppMessages")) {
                JsonObject message = element.getAsJsonObject().deepCopy();
                for (String version : strings(message, "versions")) {
                    JsonObject copy = message.deepCopy();
                    copy.remove("versions");
                    document.add(BuildConfig.RCI_APPLICATION_NAME + "_" + version, copy);
                }
            }
            boolean found = exchange.getRequestURI().getPath().endsWith("/latest.json");
            StubServer.send(exchange, found ? 200 : 404, "application/json", (found ? gson.toJson(document) : "{}").getBytes(StandardCharsets.UTF_8));
        };
    }
}
