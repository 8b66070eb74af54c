/*
 * CallForge stub backend: a stand-in for the CallForge server, which cannot be had here.
 *
 * A small HTTP server on the JDK's HttpServer, keeping users, devices, calls, tasks, reminders,
 * notes, the profile and the Google link in memory, seeded from stubs/backend/seed.json. It serves
 * every endpoint the app calls and answers from what it stores. Device tokens are checked on every
 * /api/v1/my/* and /api/v1/calls* request (401 without one).
 *
 * Plain stand-ins for what no package here can do:
 *  - speech-to-text and extraction: an uploaded call moves UPLOADED -> TRANSCRIBING -> EXTRACTING
 *    -> AWAITING_APPROVAL (DONE when it has no tasks), one step per GET of the call; its
 *    extraction is the seed's entry for its phone number, else an empty one whose summary is built
 *    from the upload's metadata;
 *  - the assistant: answers list the stored calls, tasks, reminders and notes that share words
 *    with the question;
 *  - Google: an auth code is taken as already exchanged, for the Google account the seed names;
 *  - e-mail: sign-in codes and reset links go to an outbox (GET /stub/outbox?email=..., outbox()).
 *
 * Start by hand (no build needed):  java stubs/backend/src/main/java/callforge/stub/StubBackend.java 8080
 * In tests:  StubBackend stub = StubBackend.start(0); ... stub.baseUrl() ... stub.stop();
 */
package callforge.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves an in-memory backend over the JDK's HttpServer on the loopback address, keeping
 * JSON-shaped maps read from a seed file whose relative dates ("today+1", "now-2h") are turned
 * into real ones at load time. Each exchange goes through handle, which reads the method, path,
 * decoded query, headers and body into a Req and then calls route while holding the shared lock,
 * so the stored lists and the counter behind new ids are changed by one request at a time. Paths
 * before authenticate need no token; every later route needs a Bearer device token that resolves
 * to a user. An HttpError thrown anywhere becomes a JSON {"error"} reply with its status, and any
 * other runtime exception becomes a 500. An uploaded call moves one processing step each time it
 * is fetched, until extract gives it a summary and proposed tasks.
 */
public final class StubBackend implements AutoCloseable {

    private static final int PAGE_SIZE = 20;
    private static final Set<String> PROCESSING = Set.of("UPLOADED", "TRANSCRIBING", "EXTRACTING");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    /** Words too common to tell stored things apart when answering a question. */
    private static final Set<String> STOP_WORDS = Set.of(
        "the", "and", "for", "with", "what", "who", "when", "where", "which", "did", "does", "have",
        "has", "had", "are", "was", "were", "about", "any", "anything", "from", "that", "this", "there",
        "tell", "show", "give", "list", "all", "you", "your", "mine", "our", "can", "could", "should",
        "would", "will", "how", "much", "many", "need", "today", "tomorrow", "please", "me");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path seedDir;
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    private volatile boolean verbose;
    private boolean stopped;
    private int seq = 5000;

    // ---- Stored state (JSON-shaped maps, as the seed gives them) --------------------------------
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> devices;
    private final List<Object> enrollmentCodes;
    private final Map<String, Object> googleAccount;
    private final Map<String, Object> appLatest;
    private final List<Map<String, Object>> extractions;
    private final List<Map<String, Object>> calls;
    private final List<Map<String, Object>> reminders;
    private final List<Map<String, Object>> notes;
    private final Map<String, String> otpCodes = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();

    private StubBackend(InetSocketAddress address, Path seed) throws IOException {
        Map<String, Object> s = Json.parseObject(Files.readString(seed));
        resolveDates(s);
        seedDir = seed.toAbsolutePath().getParent();
        users = objects(s.get("users"));
        devices = objects(s.get("devices"));
        enrollmentCodes = new ArrayList<>(list(s.get("enrollment_codes")));
        googleAccount = obj(s.get("google_account"));
        appLatest = obj(s.get("app_latest"));
        extractions = objects(s.get("extractions"));
        calls = objects(s.get("calls"));
        reminders = objects(s.get("reminders"));
        notes = objects(s.get("notes"));
        server = HttpServer.create(address, 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "callforge-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on [port] (0 = a free port) on the loopback address, seeded from the default seed. */
    public static StubBackend start(int port) throws IOException {
        return start(port, defaultSeed());
    }

    public static StubBackend start(int port, Path seed) throws IOException {
        return new StubBackend(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), seed);
    }

    public int port() { return server.getAddress().getPort(); }

    /** E.g. "http://127.0.0.1:41234", the app's base-URL setting for this server. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The device token of the seed's first device, already signed in. */
    public String seedToken() {
        synchronized (lock) { return str(devices.get(0), "token"); }
    }

    /** Bodies of the mails "sent" to [email], oldest first (sign-in codes, reset links). */
    public List<String> outbox(String email) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Map<String, Object> m : outbox) {
                if (email.equalsIgnoreCase(str(m, "to"))) out.add(str(m, "body"));
            }
            return out;
        }
    }

    /** Stops serving; a second call does nothing. */
    public void stop() {
        synchronized (lock) {
            if (stopped) return;
            stopped = true;
        }
        server.stop(0);
        executor.shutdownNow();
    }

    @Override public void close() { stop(); }

    /** Usage: StubBackend [port (default 8080, 0 = free)] [seed.json]. Prints the bound URL. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Paths.get(args[1]) : defaultSeed();
        StubBackend stub = start(port, seed);
        stub.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("CallForge stub backend listening on " + stub.baseUrl() + " (seed " + seed + ")");
        System.out.println("Signed-in seed device token: " + stub.seedToken());
        Thread.currentThread().join();
    }

    /** -Dcallforge.stub.seed, else stubs/backend/seed.json in the working directory or above it. */
    static Path defaultSeed() {
        String prop = System.getProperty("callforge.stub.seed");
        if (prop != null && !prop.isBlank()) return Paths.get(prop);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/backend/seed.json");
            if (Files.isRegularFile(p)) return p;
            if (Files.isRegularFile(dir.resolve("seed.json"))) return dir.resolve("seed.json");
        }
        throw new IllegalStateException("stubs/backend/seed.json not found; pass its path");
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------------

    /** A reply: status, body bytes and their content type. */
    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    /** Thrown anywhere in a handler to answer {"error": message} with [code]. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as the routes see it. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        String authorization;
        String contentType;
        String host;
        byte[] body;

        Map<String, Object> json() {
            try {
                return Json.parseObject(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new HttpError(400, "a JSON object body is expected");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    req.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            req.authorization = ex.getRequestHeaders().getFirst("Authorization");
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            req.host = ex.getRequestHeaders().getFirst("Host");
            req.body = ex.getRequestBody().readAllBytes();
            synchronized (lock) {
                reply = route(req);
            }
        } catch (HttpError e) {
            reply = json(e.code, error(e.getMessage()));
        } catch (RuntimeException e) {
            reply = json(500, error("stub failure: " + e));
        }
        if (verbose) System.out.println(req.method + " " + req.path + " -> " + reply.code);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.body.length == 0) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, Json.write(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply ok(Object value) { return json(200, value); }

    private static Reply noContent() { return new Reply(204, new byte[0], null); }

    private static Map<String, Object> error(String message) { return map("error", message); }

    /** The groups of [regex] matched against the whole path, or null. */
    private static String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int k = 0; k < g.length; k++) g[k] = URLDecoder.decode(m.group(k + 1), StandardCharsets.UTF_8);
        return g;
    }

    private static void allow(Req req, String... methods) {
        if (!Arrays.asList(methods).contains(req.method)) throw new HttpError(405, req.method + " not allowed here");
    }

    private Reply route(Req req) {
        String p = req.path;
        String[] g;
        // -- open endpoints --
        if (p.equals("/healthz")) { allow(req, "GET"); return ok(map("status", "ok")); }
        if (p.equals("/api/v1/app/latest")) { allow(req, "GET"); return ok(latestVersion(req)); }
        if ((g = match(p, "/downloads/([^/]+)")) != null) { allow(req, "GET"); return download(g[0]); }
        if (p.equals("/stub/outbox")) { allow(req, "GET"); return ok(map("items", mailsTo(req.query.get("email")))); }
        if (p.equals("/api/v1/auth/login")) { allow(req, "POST"); return checkLogin(req.json()); }
        if (p.equals("/api/v1/login-device")) { allow(req, "POST"); return loginDevice(req.json()); }
        if (p.equals("/api/v1/register")) { allow(req, "POST"); return register(req.json()); }
        if (p.equals("/api/v1/auth/send-otp")) { allow(req, "POST"); return sendOtp(req.json()); }
        if (p.equals("/api/v1/auth/verify-otp")) { allow(req, "POST"); return verifyOtp(req.json()); }
        if (p.equals("/api/v1/auth/forgot-password")) { allow(req, "POST"); return forgotPassword(req.json()); }
        if (p.equals("/api/v1/auth/google-one-tap")) { allow(req, "POST"); return googleOneTap(req.json()); }

        // -- everything else needs a device token --
        Map<String, Object> user = authenticate(req);
        if (p.equals("/api/v1/calls")) {
            allow(req, "GET", "POST");
            return req.method.equals("GET") ? listCalls(user, req) : upload(user, req);
        }
        if ((g = match(p, "/api/v1/calls/([^/]+)/schedule")) != null) { allow(req, "POST"); return schedule(user, g[0], req.json()); }
        if ((g = match(p, "/api/v1/calls/([^/]+)")) != null) {
            allow(req, "GET", "DELETE");
            return req.method.equals("GET") ? ok(callDetail(pollCall(user, g[0]))) : deleteCall(user, g[0]);
        }
        if (p.equals("/api/v1/my/tasks")) { allow(req, "GET"); return ok(map("items", openTasks(user))); }
        if ((g = match(p, "/api/v1/my/tasks/([^/]+)/done")) != null) { allow(req, "POST"); return taskDone(user, g[0]); }
        if (p.equals("/api/v1/my/reminders")) {
            allow(req, "GET", "POST");
            return req.method.equals("GET") ? ok(map("items", openReminders(user))) : createReminder(user, req.json());
        }
        if ((g = match(p, "/api/v1/my/reminders/([^/]+)/done")) != null) { allow(req, "POST"); return reminderDone(user, g[0]); }
        if (p.equals("/api/v1/my/notes")) {
            allow(req, "GET", "POST");
            return req.method.equals("GET") ? ok(map("items", notesOf(user))) : createNote(user, req.json());
        }
        if ((g = match(p, "/api/v1/my/notes/([^/]+)")) != null) { allow(req, "DELETE"); return deleteNote(user, g[0]); }
        if (p.equals("/api/v1/my/stats")) { allow(req, "GET"); return ok(stats(user)); }
        if (p.equals("/api/v1/my/ask")) { allow(req, "POST"); return ok(map("answer", answer(user, str(req.json(), "question")))); }
        if (p.equals("/api/v1/my/contacts/brief")) { allow(req, "GET"); return ok(brief(user, req.query.get("number"))); }
        if (p.equals("/api/v1/my/profile")) {
            allow(req, "GET", "PATCH");
            if (req.method.equals("PATCH")) patchProfile(user, req.json());
            return ok(profile(user));
        }
        if (p.equals("/api/v1/my/password")) { allow(req, "POST"); return setPassword(user, req.json()); }
        if (p.equals("/api/v1/my/google/status")) { allow(req, "GET"); return ok(googleStatus(user)); }
        if (p.equals("/api/v1/my/google/connect")) { allow(req, "POST"); return connectGoogle(user, req.json()); }
        if (p.equals("/api/v1/my/google")) { allow(req, "DELETE"); user.put("google_email", null); return noContent(); }
        throw new HttpError(404, "no such endpoint: " + req.method + " " + p);
    }

    // ---- Accounts and devices -------------------------------------------------------------------

    private Map<String, Object> authenticate(Req req) {
        String h = req.authorization;
        if (h == null || !h.startsWith("Bearer ") || h.substring(7).isBlank()) {
            throw new HttpError(401, "device token required");
        }
        String token = h.substring(7).trim();
        for (Map<String, Object> d : devices) {
            if (token.equals(str(d, "token"))) return userById(str(d, "user_id"));
        }
        throw new HttpError(401, "unknown device token");
    }

    private Map<String, Object> userById(String id) {
        for (Map<String, Object> u : users) if (id.equals(str(u, "id"))) return u;
        throw new HttpError(401, "the device's account no longer exists");
    }

    private Map<String, Object> userByEmail(String email) {
        if (email == null) return null;
        for (Map<String, Object> u : users) if (email.trim().equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    private Map<String, Object> passwordUser(String email, String password) {
        Map<String, Object> u = userByEmail(email);
        return u != null && password != null && password.equals(str(u, "password")) ? u : null;
    }

    /** Registers a new device for [user]: {device_token, device_id, user: {id, name, email}}. */
    private Map<String, Object> newDevice(Map<String, Object> user, Map<String, Object> body) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder("cf-");
        for (byte x : b) token.append(String.format("%02x", x));
        Map<String, Object> d = map(
            "device_id", "dev-" + (++seq),
            "token", token.toString(),
            "user_id", str(user, "id"),
            "device_model", str(body, "device_model"),
            "consent", body.get("consent"));
        devices.add(d);
        return map(
            "device_token", d.get("token"),
            "device_id", d.get("device_id"),
            "user", map("id", user.get("id"), "name", user.get("name"), "email", user.get("email")));
    }

    private Reply checkLogin(Map<String, Object> body) {
        Map<String, Object> u = passwordUser(str(body, "username"), str(body, "password"));
        if (u == null) throw new HttpError(401, "wrong email or password");
        return ok(map("ok", true, "user", map("id", u.get("id"), "name", u.get("name"), "email", u.get("email"))));
    }

    private Reply loginDevice(Map<String, Object> body) {
        Map<String, Object> u = passwordUser(str(body, "email"), str(body, "password"));
        if (u == null) throw new HttpError(401, "wrong email or password");
        return ok(newDevice(u, body));
    }

    private Reply register(Map<String, Object> body) {
        String name = str(body, "name");
        String email = str(body, "email");
        String password = str(body, "password");
        if (blank(name) || blank(email) || password == null || password.length() < 8) {
            throw new HttpError(400, "name, email and a password of at least 8 characters are required");
        }
        requireEnrollment(str(body, "enrollment_code"));
        if (userByEmail(email) != null) throw new HttpError(409, "an account with this email already exists");
        Map<String, Object> u = map("id", "u" + (++seq), "name", name.trim(), "email", email.trim(),
            "password", password, "slack_user_id", null, "google_email", null);
        users.add(u);
        return json(201, newDevice(u, body));
    }

    private void requireEnrollment(String code) {
        if (blank(code)) throw new HttpError(400, "enrollment_code required");
        for (Object c : enrollmentCodes) if (code.trim().equalsIgnoreCase(String.valueOf(c))) return;
        throw new HttpError(403, "unknown enrollment_code");
    }

    private Reply sendOtp(Map<String, Object> body) {
        Map<String, Object> u = userByEmail(str(body, "email"));
        if (u == null) throw new HttpError(404, "no account for this email");
        String code = String.format("%06d", random.nextInt(1_000_000));
        otpCodes.put(str(u, "email").toLowerCase(Locale.ROOT), code);
        mail(str(u, "email"), "Your CallForge sign-in code", "Your CallForge sign-in code is " + code);
        return ok(map("message", "We sent a 6-digit sign-in code to " + u.get("email") + "."));
    }

    private Reply verifyOtp(Map<String, Object> body) {
        Map<String, Object> u = userByEmail(str(body, "email"));
        String key = u == null ? "" : str(u, "email").toLowerCase(Locale.ROOT);
        String code = str(body, "code");
        if (u == null || code == null || !code.trim().equals(otpCodes.get(key))) {
            throw new HttpError(401, "wrong or expired code");
        }
        otpCodes.remove(key);
        return ok(newDevice(u, body));
    }

    private Reply forgotPassword(Map<String, Object> body) {
        String email = str(body, "email");
        if (blank(email)) throw new HttpError(400, "email required");
        Map<String, Object> u = userByEmail(email);
        if (u != null) {
            mail(str(u, "email"), "Reset your CallForge password",
                "Open this link to choose a new password: https://callforge.example/reset/" + (++seq));
        }
        // The same answer whether or not the account exists, so addresses cannot be probed.
        return ok(map("message", "If " + email.trim() + " has an account, a reset link is on its way."));
    }

    private Reply googleOneTap(Map<String, Object> body) {
        if (blank(str(body, "auth_code"))) throw new HttpError(400, "auth_code required");
        String googleEmail = str(googleAccount, "email");
        for (Map<String, Object> u : users) {
            if (googleEmail.equalsIgnoreCase(String.valueOf(u.get("google_email")))) return ok(newDevice(u, body));
        }
        String enroll = str(body, "enrollment_code");
        if (blank(enroll)) throw new HttpError(404, "no account for this Google user: enrollment_code required");
        requireEnrollment(enroll);
        Map<String, Object> u = userByEmail(googleEmail);
        if (u == null) {
            u = map("id", "u" + (++seq), "name", str(googleAccount, "name"), "email", googleEmail,
                "password", null, "slack_user_id", null, "google_email", googleEmail);
            users.add(u);
        } else {
            u.put("google_email", googleEmail);
        }
        return ok(newDevice(u, body));
    }

    private void mail(String to, String subject, String body) {
        outbox.add(map("to", to, "subject", subject, "body", body, "sent_at", now()));
        if (verbose) System.out.println("MAIL to " + to + ": " + body);
    }

    private List<Map<String, Object>> mailsTo(String email) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : outbox) if (email == null || email.equalsIgnoreCase(str(m, "to"))) out.add(m);
        return out;
    }

    private Map<String, Object> profile(Map<String, Object> u) {
        return map("name", u.get("name"), "email", u.get("email"), "slack_user_id", u.get("slack_user_id"));
    }

    private void patchProfile(Map<String, Object> u, Map<String, Object> body) {
        if (body.containsKey("name")) {
            String name = str(body, "name");
            if (blank(name)) throw new HttpError(400, "name must not be blank");
            u.put("name", name.trim());
        }
        if (body.containsKey("slack_user_id")) {
            String slack = str(body, "slack_user_id");
            u.put("slack_user_id", blank(slack) ? null : slack.trim());
        }
    }

    private Reply setPassword(Map<String, Object> u, Map<String, Object> body) {
        String current = str(body, "current_password");
        String next = str(body, "new_password");
        if (current == null || !current.equals(str(u, "password"))) throw new HttpError(403, "the current password is wrong");
        if (next == null || next.length() < 8) throw new HttpError(400, "the new password needs at least 8 characters");
        u.put("password", next);
        return ok(map("ok", true));
    }

    private Map<String, Object> googleStatus(Map<String, Object> u) {
        Object email = u.get("google_email");
        return map("connected", email != null, "email", email);
    }

    private Reply connectGoogle(Map<String, Object> u, Map<String, Object> body) {
        if (blank(str(body, "auth_code"))) throw new HttpError(400, "auth_code required");
        String googleEmail = str(googleAccount, "email");
        for (Map<String, Object> other : users) {
            if (other != u && googleEmail.equalsIgnoreCase(String.valueOf(other.get("google_email")))) {
                throw new HttpError(409, "this Google account is linked to another user");
            }
        }
        u.put("google_email", googleEmail);
        return ok(googleStatus(u));
    }

    // ---- Calls ----------------------------------------------------------------------------------

    private List<Map<String, Object>> callsOf(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : calls) if (str(u, "id").equals(str(c, "user_id"))) out.add(c);
        out.sort(Comparator.comparing((Map<String, Object> c) -> instant(str(c, "call_ended_at"))).reversed());
        return out;
    }

    private Map<String, Object> callOf(Map<String, Object> u, String id) {
        for (Map<String, Object> c : callsOf(u)) if (id.equals(str(c, "id"))) return c;
        throw new HttpError(404, "no call " + id);
    }

    private Reply listCalls(Map<String, Object> u, Req req) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(req.query.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
            // A malformed page reads as the first.
        }
        List<Map<String, Object>> all = callsOf(u);
        List<Object> items = new ArrayList<>();
        for (int k = (page - 1) * PAGE_SIZE; k < Math.min(all.size(), page * PAGE_SIZE); k++) items.add(callSummary(all.get(k)));
        return ok(map("items", items, "total", all.size(), "page", page));
    }

    private Map<String, Object> callSummary(Map<String, Object> c) {
        Set<String> teams = new LinkedHashSet<>();
        int count = 0;
        for (Map<String, Object> t : commitments(c)) {
            if ("cancelled".equals(str(t, "state"))) continue;
            count++;
            if (list(t.get("route")).contains("team_notify") && !blank(str(t, "assignee_team"))) teams.add(str(t, "assignee_team"));
        }
        Map<String, Object> ext = obj(c.get("extraction"));
        return map(
            "id", c.get("id"),
            "contact_name", c.get("contact_name"),
            "phone_number", c.get("phone_number"),
            "direction", c.get("direction"),
            "duration_seconds", c.get("duration_seconds"),
            "call_ended_at", c.get("call_ended_at"),
            "status", c.get("status"),
            "commitment_count", count,
            "teams_pinged", new ArrayList<>(teams),
            "languages", ext == null ? List.of() : list(ext.get("languages_detected")));
    }

    private Map<String, Object> callDetail(Map<String, Object> c) {
        return map(
            "id", c.get("id"),
            "contact_name", c.get("contact_name"),
            "phone_number", c.get("phone_number"),
            "direction", c.get("direction"),
            "duration_seconds", c.get("duration_seconds"),
            "call_started_at", c.get("call_started_at"),
            "call_ended_at", c.get("call_ended_at"),
            "status", c.get("status"),
            "error", c.get("error"),
            "extraction", c.get("extraction"),
            "commitments", commitments(c));
    }

    /** The call, advanced one processing step when it is still being processed. */
    private Map<String, Object> pollCall(Map<String, Object> u, String id) {
        Map<String, Object> c = callOf(u, id);
        switch (String.valueOf(c.get("status"))) {
            case "UPLOADED": c.put("status", "TRANSCRIBING"); break;
            case "TRANSCRIBING": c.put("status", "EXTRACTING"); break;
            case "EXTRACTING": extract(c); break;
            default: break;
        }
        return c;
    }

    /** The extraction stand-in: the seed's entry for the call's number, else a summary of the metadata. */
    private void extract(Map<String, Object> c) {
        Map<String, Object> seedEntry = null;
        for (Map<String, Object> e : extractions) {
            if (samePhone(str(e, "phone_number"), str(c, "phone_number"))) seedEntry = e;
        }
        List<Object> tasks = new ArrayList<>();
        if (seedEntry != null) {
            if (blank(str(c, "contact_name"))) c.put("contact_name", seedEntry.get("contact_name"));
            c.put("extraction", map(
                "call_summary", seedEntry.get("call_summary"),
                "key_points", list(seedEntry.get("key_points")),
                "languages_detected", list(seedEntry.get("languages_detected")),
                "sentiment", seedEntry.get("sentiment")));
            for (Map<String, Object> t : objects(seedEntry.get("commitments"))) {
                Map<String, Object> copy = map("id", null);
                copy.putAll(t);
                copy.put("id", "t" + (++seq));
                copy.put("state", "proposed");
                tasks.add(copy);
            }
        } else {
            c.put("extraction", map(
                "call_summary", summaryFromMetadata(c),
                "key_points", List.of(),
                "languages_detected", List.of(),
                "sentiment", null));
        }
        c.put("commitments", tasks);
        c.put("status", tasks.isEmpty() ? "DONE" : "AWAITING_APPROVAL");
    }

    /** E.g. "Incoming call with Priya Sharma (+919876543210), 5 min 12 s, ended 05 Mar 14:30." */
    private static String summaryFromMetadata(Map<String, Object> c) {
        String name = str(c, "contact_name");
        String number = str(c, "phone_number");
        String who = !blank(name) ? name + (blank(number) ? "" : " (" + number + ")") : !blank(number) ? number : "an unknown caller";
        String dir = blank(str(c, "direction")) ? "Call" : capitalize(str(c, "direction")) + " call";
        long secs = num(c.get("duration_seconds"));
        String ended = "";
        try {
            ended = ", ended " + OffsetDateTime.parse(str(c, "call_ended_at"))
                .format(DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.US));
        } catch (RuntimeException ignored) {
            // No usable end time: left out.
        }
        return dir + " with " + who + ", " + (secs / 60) + " min " + (secs % 60) + " s" + ended
            + ". No transcript details were extracted.";
    }

    private Reply upload(Map<String, Object> u, Req req) {
        String type = req.contentType == null ? "" : req.contentType;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !bm.find()) throw new HttpError(415, "multipart/form-data expected");
        Map<String, byte[]> parts = multipart(req.body, bm.group(1));
        byte[] audio = parts.get("audio");
        if (audio == null || audio.length == 0) throw new HttpError(400, "the audio part is missing");
        if (parts.get("metadata") == null) throw new HttpError(400, "the metadata part is missing");
        Map<String, Object> meta;
        try {
            meta = Json.parseObject(new String(parts.get("metadata"), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new HttpError(400, "metadata is not a JSON object");
        }
        Map<String, Object> consent = obj(meta.get("consent"));
        if (consent == null || !Boolean.TRUE.equals(consent.get("granted"))) throw new HttpError(422, "no recorded consent for this call");
        if (blank(str(meta, "call_ended_at"))) throw new HttpError(400, "call_ended_at required");
        String dedupe = str(meta, "client_dedupe_key");
        if (!blank(dedupe)) {
            for (Map<String, Object> c : callsOf(u)) {
                if (dedupe.equals(str(c, "client_dedupe_key"))) {
                    return ok(map("call_id", c.get("id"), "status", c.get("status"), "duplicate", true));
                }
            }
        }
        Map<String, Object> c = map(
            "id", "c" + (++seq),
            "user_id", u.get("id"),
            "device_id", meta.get("device_id"),
            "contact_name", meta.get("contact_name"),
            "phone_number", meta.get("phone_number"),
            "direction", meta.get("direction"),
            "call_started_at", meta.get("call_started_at"),
            "call_ended_at", meta.get("call_ended_at"),
            "duration_seconds", meta.get("duration_seconds"),
            "status", "UPLOADED",
            "error", null,
            "extraction", null,
            "commitments", new ArrayList<>(),
            "client_dedupe_key", dedupe,
            "audio_bytes", (long) audio.length,
            "consent", consent);
        calls.add(c);
        return json(201, map("call_id", c.get("id"), "status", "UPLOADED"));
    }

    private Reply deleteCall(Map<String, Object> u, String id) {
        calls.remove(callOf(u, id));
        return noContent();
    }

    private Reply schedule(Map<String, Object> u, String callId, Map<String, Object> body) {
        Map<String, Object> c = callOf(u, callId);
        String status = str(c, "status");
        if (!"AWAITING_APPROVAL".equals(status) && !"NEEDS_REVIEW".equals(status)) {
            throw new HttpError(409, "call " + callId + " is not awaiting approval (" + status + ")");
        }
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> t : commitments(c)) byId.put(str(t, "id"), t);
        List<Object> approved = list(body.get("approved_task_ids"));
        for (Object id : approved) {
            if (!byId.containsKey(String.valueOf(id))) throw new HttpError(400, "no task " + id + " in call " + callId);
        }
        for (Map<String, Object> edit : objects(body.get("edits"))) {
            Map<String, Object> t = byId.get(str(edit, "id"));
            if (t == null) throw new HttpError(400, "no task " + edit.get("id") + " in call " + callId);
            for (String k : List.of("due_date", "due_time", "owner")) if (edit.get(k) != null) t.put(k, edit.get(k));
        }
        int scheduled = 0;
        for (Map<String, Object> t : commitments(c)) {
            if (!"proposed".equals(str(t, "state"))) continue;
            boolean yes = approved.stream().anyMatch(id -> String.valueOf(id).equals(str(t, "id")));
            t.put("state", yes ? "open" : "cancelled");
            if (yes) scheduled++;
        }
        c.put("status", "DONE");
        // Delivery is to the user's Google Tasks/Calendar, so it needs the Google link.
        String deliveryError = scheduled > 0 && u.get("google_email") == null
            ? "Google is not connected, so the tasks were not added to your calendar" : null;
        return ok(map("scheduled", scheduled, "delivery_error", deliveryError));
    }

    // ---- Tasks, reminders, notes, stats ---------------------------------------------------------

    private static List<Map<String, Object>> commitments(Map<String, Object> c) {
        return objects(c.get("commitments"));
    }

    /** A call's commitment in the TaskItem shape the task lists use. */
    private static Map<String, Object> taskItem(Map<String, Object> c, Map<String, Object> t) {
        Map<String, Object> ext = obj(c.get("extraction"));
        return map(
            "id", t.get("id"),
            "call_id", c.get("id"),
            "type", t.get("type"),
            "description", t.get("description"),
            "due_date", t.get("due_date"),
            "due_time", t.get("due_time"),
            "priority", t.get("priority") == null ? "normal" : t.get("priority"),
            "status", "scheduled",
            "contact_name", c.get("contact_name"),
            "customer_mood", ext == null ? null : ext.get("sentiment"),
            "phone_number", c.get("phone_number"),
            "owner", t.get("owner"),
            "state", t.get("state"),
            "call_ended_at", c.get("call_ended_at"));
    }

    private List<Map<String, Object>> openTasks(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : callsOf(u)) {
            for (Map<String, Object> t : commitments(c)) if ("open".equals(str(t, "state"))) out.add(taskItem(c, t));
        }
        // By due date then time; undated last.
        out.sort(Comparator.comparing((Map<String, Object> t) -> str(t, "due_date") == null ? "~" : str(t, "due_date"))
            .thenComparing(t -> str(t, "due_time") == null ? "~" : str(t, "due_time")));
        return out;
    }

    private Reply taskDone(Map<String, Object> u, String id) {
        for (Map<String, Object> c : callsOf(u)) {
            for (Map<String, Object> t : commitments(c)) {
                if (id.equals(str(t, "id"))) {
                    t.put("state", "done");
                    return ok(map("id", id, "state", "done"));
                }
            }
        }
        throw new HttpError(404, "no task " + id);
    }

    private List<Map<String, Object>> remindersOf(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : reminders) if (str(u, "id").equals(str(r, "user_id"))) out.add(r);
        return out;
    }

    private static Map<String, Object> itemView(Map<String, Object> r) {
        return map("id", r.get("id"), "kind", r.get("kind"), "title", r.get("title"), "note", r.get("note"), "due_at", r.get("due_at"));
    }

    private List<Map<String, Object>> openReminders(Map<String, Object> u) {
        List<Map<String, Object>> open = new ArrayList<>();
        for (Map<String, Object> r : remindersOf(u)) if (!Boolean.TRUE.equals(r.get("done"))) open.add(r);
        open.sort(Comparator.comparing((Map<String, Object> r) -> r.get("due_at") == null ? java.time.Instant.MAX : instant(str(r, "due_at"))));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : open) out.add(itemView(r));
        return out;
    }

    private Reply createReminder(Map<String, Object> u, Map<String, Object> body) {
        String kind = str(body, "kind");
        if (!"reminder".equals(kind) && !"schedule".equals(kind)) throw new HttpError(400, "kind must be reminder or schedule");
        if (blank(str(body, "title"))) throw new HttpError(400, "title required");
        String dueAt = str(body, "due_at");
        if (dueAt != null) {
            try {
                OffsetDateTime.parse(dueAt);
            } catch (RuntimeException e) {
                throw new HttpError(400, "due_at must be ISO-8601 with an offset");
            }
        }
        Map<String, Object> r = map("id", "r" + (++seq), "user_id", u.get("id"), "kind", kind,
            "title", str(body, "title").trim(), "note", body.get("note"), "due_at", dueAt, "done", false, "created_at", now());
        reminders.add(r);
        return json(201, itemView(r));
    }

    private Reply reminderDone(Map<String, Object> u, String id) {
        for (Map<String, Object> r : remindersOf(u)) {
            if (id.equals(str(r, "id"))) {
                r.put("done", true);
                return ok(map("id", id, "done", true));
            }
        }
        throw new HttpError(404, "no reminder " + id);
    }

    private List<Map<String, Object>> notesOf(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : notes) {
            if (str(u, "id").equals(str(n, "user_id"))) {
                out.add(map("id", n.get("id"), "title", n.get("title"), "text", n.get("text"), "call_id", n.get("call_id"), "created_at", n.get("created_at")));
            }
        }
        out.sort(Comparator.comparing((Map<String, Object> n) -> instant(str(n, "created_at"))).reversed());
        return out;
    }

    private Reply createNote(Map<String, Object> u, Map<String, Object> body) {
        String text = str(body, "text");
        if (blank(text)) throw new HttpError(400, "text required");
        Map<String, Object> n = map("id", "n" + (++seq), "user_id", u.get("id"), "title", body.get("title"),
            "text", text, "call_id", body.get("call_id"), "created_at", now());
        notes.add(n);
        return json(201, map("id", n.get("id"), "title", n.get("title"), "text", text, "call_id", n.get("call_id"), "created_at", n.get("created_at")));
    }

    private Reply deleteNote(Map<String, Object> u, String id) {
        for (Map<String, Object> n : notes) {
            if (id.equals(str(n, "id")) && str(u, "id").equals(str(n, "user_id"))) {
                notes.remove(n);
                return noContent();
            }
        }
        throw new HttpError(404, "no note " + id);
    }

    private Map<String, Object> stats(Map<String, Object> u) {
        int open = 0;
        int review = 0;
        for (Map<String, Object> c : callsOf(u)) {
            String status = str(c, "status");
            if ("AWAITING_APPROVAL".equals(status) || "NEEDS_REVIEW".equals(status)) review++;
            for (Map<String, Object> t : commitments(c)) if ("open".equals(str(t, "state"))) open++;
        }
        return map("tasks_open", open, "needs_action", review, "calls_total", callsOf(u).size());
    }

    /** What is open with [number]: mine (me / my team) and theirs. */
    private Map<String, Object> brief(Map<String, Object> u, String number) {
        if (blank(number)) throw new HttpError(400, "number required");
        boolean known = false;
        String name = null;
        List<Object> mine = new ArrayList<>();
        List<Object> theirs = new ArrayList<>();
        for (Map<String, Object> c : callsOf(u)) {
            if (!samePhone(number, str(c, "phone_number"))) continue;
            known = true;
            if (name == null && !blank(str(c, "contact_name"))) name = str(c, "contact_name");
            for (Map<String, Object> t : commitments(c)) {
                if (!"open".equals(str(t, "state"))) continue;
                ("other_party".equals(str(t, "owner")) ? theirs : mine).add(taskItem(c, t));
            }
        }
        return map("known", known, "contact_name", name, "my_open", mine, "their_open", theirs);
    }

    /** The assistant stand-in: stored things sharing words with the question, best first. */
    private String answer(Map<String, Object> u, String question) {
        if (blank(question)) throw new HttpError(400, "question required");
        Set<String> words = words(question);
        List<Object[]> hits = new ArrayList<>(); // {score, line}
        for (Map<String, Object> c : callsOf(u)) {
            Map<String, Object> ext = obj(c.get("extraction"));
            String who = blank(str(c, "contact_name")) ? str(c, "phone_number") : str(c, "contact_name");
            String summary = ext == null ? null : str(ext, "call_summary");
            if (summary != null) {
                String text = who + " " + summary + " " + String.join(" ", strings(ext.get("key_points")));
                hits.add(new Object[] {score(words, text), "Call with " + who + ": " + summary});
            }
            for (Map<String, Object> t : commitments(c)) {
                if (!"open".equals(str(t, "state")) && !"proposed".equals(str(t, "state"))) continue;
                String due = str(t, "due_date") == null ? "" : " (due " + str(t, "due_date") + (str(t, "due_time") == null ? "" : " " + str(t, "due_time")) + ")";
                String owner = "other_party".equals(str(t, "owner")) ? who + " owes you"
                    : "team".equals(str(t, "owner")) ? "Your " + (blank(str(t, "assignee_team")) ? "" : str(t, "assignee_team") + " ") + "team owes " + who
                    : "You owe " + who;
                hits.add(new Object[] {score(words, who + " " + str(t, "description") + " " + str(t, "type")),
                    "Task: " + owner + ": " + str(t, "description") + due});
            }
        }
        for (Map<String, Object> r : remindersOf(u)) {
            if (Boolean.TRUE.equals(r.get("done"))) continue;
            String due = str(r, "due_at") == null ? "" : " (" + str(r, "due_at") + ")";
            hits.add(new Object[] {score(words, str(r, "title") + " " + str(r, "note") + " " + str(r, "kind")),
                capitalize(str(r, "kind")) + ": " + str(r, "title") + due});
        }
        for (Map<String, Object> n : notesOf(u)) {
            hits.add(new Object[] {score(words, str(n, "title") + " " + str(n, "text")),
                "Note: " + (blank(str(n, "title")) ? "" : str(n, "title") + " - ") + str(n, "text")});
        }
        hits.removeIf(h -> (int) h[0] == 0);
        hits.sort((a, b) -> Integer.compare((int) b[0], (int) a[0]));
        if (hits.isEmpty()) {
            return "I found nothing in your calls, tasks, reminders or notes about \"" + question.trim() + "\".";
        }
        StringBuilder b = new StringBuilder("From your calls, tasks, reminders and notes:");
        for (int k = 0; k < Math.min(5, hits.size()); k++) b.append("\n- ").append(hits.get(k)[1]);
        return b.toString();
    }

    private static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 3 && !STOP_WORDS.contains(w)) out.add(w);
        }
        return out;
    }

    /** How many of the question's words the text holds (a word also matches its plural / -ing forms). */
    private static int score(Set<String> question, String text) {
        Set<String> have = words(text);
        int n = 0;
        for (String q : question) {
            for (String w : have) {
                if (w.equals(q) || (w.startsWith(q) && w.length() - q.length() <= 3) || (q.startsWith(w) && q.length() - w.length() <= 3 && w.length() >= 4)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    // ---- App updates ----------------------------------------------------------------------------

    private Map<String, Object> latestVersion(Req req) {
        String host = req.host != null ? req.host : "127.0.0.1:" + port();
        return map(
            "version_code", appLatest.get("version_code"),
            "version_name", appLatest.get("version_name"),
            "notes", appLatest.get("notes"),
            "url", "http://" + host + "/downloads/" + str(appLatest, "file"));
    }

    /** The APK the latest version points at: the file beside the seed, else a placeholder archive. */
    private Reply download(String file) {
        if (!file.equals(str(appLatest, "file"))) throw new HttpError(404, "no download " + file);
        Path onDisk = seedDir.resolve(file);
        byte[] bytes;
        try {
            bytes = Files.isRegularFile(onDisk) ? Files.readAllBytes(onDisk) : placeholderApk();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, bytes, "application/vnd.android.package-archive");
    }

    /** A zip (an APK's container) naming the version; enough for download and installer hand-off. */
    private byte[] placeholderApk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("META-INF/CALLFORGE-STUB.txt"));
            zip.write(("CallForge " + appLatest.get("version_name") + " (" + appLatest.get("version_code")
                + "), placeholder served by the stub backend\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    // ---- Helpers --------------------------------------------------------------------------------

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int he = indexOf(body, headerEnd, start);
            if (next < 0 || he < 0 || he > next) break;
            String headers = new String(body, start, he - start, StandardCharsets.ISO_8859_1);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) parts.put(nm.group(1), Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
            return k;
        }
        return -1;
    }

    /** Same number when the digits agree, or their last ten digits do (country code or not). */
    private static boolean samePhone(String a, String b) {
        String x = a == null ? "" : a.replaceAll("\\D", "");
        String y = b == null ? "" : b.replaceAll("\\D", "");
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.length() >= 10 && y.length() >= 10) return x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
        return x.equals(y);
    }

    private static String now() {
        return ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS).toOffsetDateTime().format(ISO);
    }

    private static java.time.Instant instant(String iso) {
        try {
            return OffsetDateTime.parse(iso).toInstant();
        } catch (RuntimeException e) {
            return java.time.Instant.EPOCH;
        }
    }

    private static final Pattern TODAY = Pattern.compile("today(?:([+-]\\d+))?(?:@(\\d{2}):(\\d{2}))?");
    private static final Pattern NOW = Pattern.compile("now(?:([+-])(\\d+)([dhm]))?");

    /** Replaces the seed's relative dates ("today+1", "today@18:00", "now-2h") in place. */
    @SuppressWarnings("unchecked")
    private static Object resolveDates(Object v) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) e.setValue(resolveDates(e.getValue()));
        } else if (v instanceof List) {
            List<Object> l = (List<Object>) v;
            for (int k = 0; k < l.size(); k++) l.set(k, resolveDates(l.get(k)));
        } else if (v instanceof String) {
            ZoneId zone = ZoneId.systemDefault();
            Matcher t = TODAY.matcher((String) v);
            if (t.matches()) {
                LocalDate day = LocalDate.now(zone).plusDays(t.group(1) == null ? 0 : Long.parseLong(t.group(1)));
                if (t.group(2) == null) return day.toString();
                return day.atTime(LocalTime.of(Integer.parseInt(t.group(2)), Integer.parseInt(t.group(3)))).atZone(zone).toOffsetDateTime().format(ISO);
            }
            Matcher n = NOW.matcher((String) v);
            if (n.matches()) {
                ZonedDateTime at = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
                if (n.group(1) != null) {
                    long amount = Long.parseLong(n.group(2)) * ("-".equals(n.group(1)) ? -1 : 1);
                    Duration d = "d".equals(n.group(3)) ? Duration.ofDays(amount) : "h".equals(n.group(3)) ? Duration.ofHours(amount) : Duration.ofMinutes(amount);
                    at = at.plus(d);
                }
                return at.toOffsetDateTime().format(ISO);
            }
        }
        return v;
    }

    /** A map from alternating keys and values (values may be null). */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    /** The objects of a JSON array, as a live list when [v] is one. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objects(Object v) {
        if (!(v instanceof List)) return new ArrayList<>();
        for (Object o : (List<Object>) v) if (!(o instanceof Map)) throw new IllegalArgumentException("array of objects expected");
        return (List<Map<String, Object>>) (List<?>) v;
    }

    private static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        for (Object o : list(v)) out.add(String.valueOf(o));
        return out;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : v.toString();
    }

    private static long num(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static String capitalize(String s) {
        return blank(s) ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The stub's JSON: objects are LinkedHashMap (key order kept), arrays ArrayList, numbers Long
     * when integral else Double, plus String, Boolean and null. Just enough for the app's wire format.
     */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error("trailing text");
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String text) {
            Object v = parse(text);
            if (!(v instanceof Map)) throw new IllegalArgumentException("JSON object expected");
            return (Map<String, Object>) v;
        }

        private Object value() {
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (peek('}')) { i++; return m; }
            while (true) {
                ws();
                if (!peek('"')) throw error("key expected");
                String k = string();
                ws();
                expect(':');
                ws();
                m.put(k, value());
                ws();
                if (peek(',')) { i++; continue; }
                expect('}');
                return m;
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (peek(']')) { i++; return l; }
            while (true) {
                ws();
                l.add(value());
                ws();
                if (peek(',')) { i++; continue; }
                expect(']');
                return l;
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
                return Long.parseLong(n);
            } catch (NumberFormatException e) {
                throw error("bad number " + n);
            }
        }

        private void literal(String word) {
            if (!s.startsWith(word, i)) throw error(word + " expected");
            i += word.length();
        }

        private boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }

        private void expect(char c) {
            if (!peek(c)) throw error("'" + c + "' expected");
            i++;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + i + ": " + what);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Iterable) {
                b.append('[');
                boolean first = true;
                for (Object o : (Iterable<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d)) b.append((long) d); else b.append(d);
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
