/*
 * ApiServer: a stand-in for the site's HTTP API used by the app (ApiClient, LoginTask,
 * ActionRunnable2, SignOutOrStatusTask, CaptureUploadTask, AppUtils). Own code written for
 * local testing; it is not the real server. All state lives in memory and is lost on stop.
 *
 * Run:   java stubs/app/alnelix/stubs/ApiServer.java PORT [releaseFile version code]
 * Tests: ApiServer s = ApiServer.start(0, release, "1.0.7", 8); ... s.base() ... s.stop();
 * Accounts are read from stubs/accounts.txt and uploads go to target/stub-uploads,
 * both relative to the working directory.
 */
package app.alnelix.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class ApiServer {
    public static final File DEFAULT_RELEASE = new File("stubs/wb-app-1.0.7.apk");
    static final String API = "/wp-json/afig-wbc/v1/app/";
    static final String EXPIRED = "This sign-in link has expired. Please sign in again.";
    static final String WRONG = "Wrong email or password.";
    static final String JSON = "application/json; charset=utf-8";
    static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    static final Pattern UPLOAD = Pattern.compile("^/wp-json/demo-capture/v1/captures/([^/]+)/file$");
    static final Pattern CAPTURE_ID = Pattern.compile("^WBC-[A-Z0-9]{4}-[A-Z0-9]{4}$");
    static final Pattern BOUNDARY =
            Pattern.compile("(?i)multipart/form-data.*;\\s*boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    static final byte[] HEAD_END = {'\r', '\n', '\r', '\n'};
    static final SecureRandom RANDOM = new SecureRandom();

    record Account(String user, String email, String password, boolean admin, String name) {}
    record Grant(String state, String challenge, Account account, long issued) {}

    /** An error answer: JSON {"message": ...} with the given status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** Directory where uploaded capture files are stored, as uploads/ID/ORIG. */
    public final File uploads = new File("target/stub-uploads");
    private final List<Account> accounts;
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final File release;
    private final byte[] releaseBytes;
    private final String releaseSha, version;
    private final int releaseCode;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ApiServer(int port, File release, String version, int code) throws IOException {
        this.accounts = loadAccounts(new File("stubs/accounts.txt"));
        this.release = release;
        this.releaseBytes = Files.readAllBytes(release.toPath());
        this.releaseSha = hex(sha256(releaseBytes));
        this.version = version;
        this.releaseCode = code;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public static ApiServer start(int port, File release, String version, int code) throws IOException {
        ApiServer server = new ApiServer(port, release, version, code);
        server.http.start();
        return server;
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, DEFAULT_RELEASE, "1.0.7", 8);
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1 && args.length != 4) throw new IllegalArgumentException("args: PORT [file version code]");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ApiServer server = args.length == 4
                ? start(port, new File(args[1]), args[2], Integer.parseInt(args[3])) : start(port);
        System.out.println("ApiServer on " + server.base());
    }

    private void handle(HttpExchange ex) {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (Exception e) {
            int status = e instanceof Fail f ? f.status : e instanceof IllegalArgumentException ? 400 : 500;
            String message = status == 400 && !(e instanceof Fail) ? "Bad request." : e.getMessage();
            try {
                send(ex, status, JSON, ("{\"message\":" + q(String.valueOf(message)) + "}").getBytes(UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already started; nothing more can be said to this client
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        Matcher upload = UPLOAD.matcher(path);
        if (path.equals(API + "login")) {
            allow(ex, method, "POST");
            Map<String, String> f = form(ex);
            Account a = check(f.get("login"), f.get("password"));
            if (a == null) throw new Fail(403, WRONG);
            if (a.admin()) throw new Fail(403, "Admin accounts sign in with the browser.");
            session(ex, a);
        } else if (path.equals("/camera/app-login")) {
            allow(ex, method, "GET", "POST");
            if (method.equals("GET")) loginPage(ex); else loginForm(ex, form(ex));
        } else if (path.equals(API + "token")) {
            allow(ex, method, "POST");
            token(ex, form(ex));
        } else if (path.equals(API + "signout")) {
            allow(ex, method, "POST");
            synchronized (this) {
                tokens.remove(String.valueOf(ex.getRequestHeaders().getFirst("X-Afig-Token")));
            }
            json(ex, "{\"ok\":true}");
        } else if (path.equals(API + "update")) {
            allow(ex, method, "GET");
            String url = base() + "/downloads/" + enc(release.getName());
            json(ex, "{\"version\":" + q(version) + ",\"code\":" + releaseCode + ",\"url\":" + q(url)
                    + ",\"sha256\":" + q(releaseSha) + ",\"size\":" + releaseBytes.length + "}");
        } else if (upload.matches()) {
            allow(ex, method, "POST");
            upload(ex, upload.group(1));
        } else if (path.startsWith("/downloads/")) {
            allow(ex, method, "GET");
            if (!path.substring(11).equals(release.getName())) throw new Fail(404, "Not found.");
            send(ex, 200, "application/vnd.android.package-archive", releaseBytes);
        } else {
            throw new Fail(404, "Not found.");
        }
    }

    private static void allow(HttpExchange ex, String method, String... allowed) {
        if (Arrays.asList(allowed).contains(method)) return;
        ex.getResponseHeaders().set("Allow", String.join(", ", allowed));
        throw new Fail(405, "Method not allowed.");
    }

    /** The account for a username or email (any case) and its password, else null. */
    private Account check(String login, String password) {
        for (Account a : accounts) {
            if (login != null && password != null
                    && (a.user().equals(login.trim()) || a.email().equalsIgnoreCase(login.trim()))
                    && MessageDigest.isEqual(a.password().getBytes(UTF_8), password.getBytes(UTF_8))) return a;
        }
        return null;
    }

    private void session(HttpExchange ex, Account a) throws IOException {
        String token = random();
        synchronized (this) {
            tokens.put(token, a);
        }
        json(ex, "{\"token\":" + q(token) + ",\"name\":" + q(a.name()) + "}");
    }

    private void loginPage(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String state = query.get("state"), challenge = query.get("challenge");
        if (blank(state) || blank(challenge)) throw new Fail(400, EXPIRED);
        page(ex, 200, state, challenge, "");
    }

    private static void page(HttpExchange ex, int status, String state, String challenge, String message)
            throws IOException {
        String html = """
                <!DOCTYPE html>
                <html><head><meta charset="utf-8"><title>Sign in</title></head><body>
                <h1>Sign in</h1>%s
                <form method="post" action="/camera/app-login">
                <input type="hidden" name="state" value="%s">
                <input type="hidden" name="challenge" value="%s">
                <p><label>Email or username <input name="login" autocomplete="username"></label></p>
                <p><label>Password <input type="password" name="password"></label></p>
                <p><button type="submit">Sign in</button> <button name="cancel" value="1">Cancel</button></p>
                </form></body></html>
                """.formatted(message.isEmpty() ? "" : "\n<p class=\"error\">" + h(message) + "</p>",
                h(state), h(challenge));
        send(ex, status, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private void loginForm(HttpExchange ex, Map<String, String> f) throws IOException {
        String state = f.get("state"), challenge = f.get("challenge");
        if ("1".equals(f.get("cancel")) && !blank(state)) {
            redirect(ex, "error=access_denied&state=" + enc(state));
            return;
        }
        if (blank(state) || blank(challenge)) throw new Fail(400, EXPIRED);
        Account a = check(f.get("login"), f.get("password"));
        if (a == null) {
            page(ex, 403, state, challenge, WRONG);
            return;
        }
        String code = random();
        long now = System.currentTimeMillis();
        synchronized (this) {
            codes.values().removeIf(g -> now - g.issued() > CODE_LIFETIME_MS);
            codes.put(code, new Grant(state, challenge, a, now));
        }
        redirect(ex, "code=" + enc(code) + "&state=" + enc(state));
    }

    private static void redirect(HttpExchange ex, String query) throws IOException {
        ex.getResponseHeaders().set("Location", "exampleapp://signin?" + query);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        Grant g;
        synchronized (this) {
            g = codes.remove(String.valueOf(f.get("code")));
        }
        if (g == null || System.currentTimeMillis() - g.issued() > CODE_LIFETIME_MS) throw new Fail(400, EXPIRED);
        String verifier = f.get("verifier");
        if (verifier == null || !s256(verifier).equals(g.challenge())) {
            throw new Fail(400, "Sign-in could not be confirmed. Please sign in again.");
        }
        session(ex, g.account());
    }

    private void upload(HttpExchange ex, String id) throws IOException {
        if (!CAPTURE_ID.matcher(id).matches()) throw new Fail(400, "bad capture");
        // The whole body is read first, so the client sees the answer rather than a broken pipe.
        byte[] body = ex.getRequestBody().readAllBytes();
        String token = ex.getRequestHeaders().getFirst("X-Afig-Token");
        synchronized (this) {
            // 403, not 401: a JDK client streaming the upload drops the body of a 401 answer.
            if (token == null || !tokens.containsKey(token)) {
                throw new Fail(403, "This phone was signed out. Please sign in again.");
            }
        }
        Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw new Fail(400, "Expected multipart/form-data.");
        Map<String, byte[]> parts = multipart(body, b.group(1) != null ? b.group(1) : b.group(2));
        byte[] file = parts.get("file");
        if (file == null) throw new Fail(400, "The upload had no file.");
        String sha = hex(sha256(file));
        if (!sha.equals(text(parts.get("sha256")).trim().toLowerCase(Locale.ROOT))) {
            throw new Fail(400, "The file arrived damaged. Please try again.");
        }
        String orig = text(parts.get("orig")).trim();
        if (!orig.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) orig = "raw-0.dng";
        File dir = new File(uploads, id);
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, orig).toPath(), file);
        json(ex, "{\"ok\":true,\"bytes\":" + file.length + ",\"sha256\":" + q(sha) + "}");
    }

    /** Splits a multipart body into named parts, working on bytes so binary files survive. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] data = ByteBuffer.allocate(body.length + 2).put(delim, 0, 2).put(body).array();
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = indexOf(data, delim, 0); at >= 0; ) {
            int start = at + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int head = indexOf(data, HEAD_END, start);
            int next = head < 0 ? -1 : indexOf(data, delim, head + 4);
            if (next < 0) break;
            Matcher m = PART_NAME.matcher(new String(data, start, head - start, UTF_8));
            if (m.find()) parts.putIfAbsent(m.group(1), Arrays.copyOfRange(data, head + 4, next));
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static List<Account> loadAccounts(File file) throws IOException {
        List<Account> list = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 5);
            if (f.length < 5 || !(f[3].equals("user") || f[3].equals("admin"))) {
                throw new IOException(file + ":" + (n + 1) + ": expected 'username email password user|admin name'");
            }
            list.add(new Account(f[0], f[1], f[2], f[3].equals("admin"), f[4]));
        }
        return List.copyOf(list);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, JSON, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** A JSON string literal, escaped. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }
    static boolean blank(String s) { return s == null || s.isBlank(); }
    static String text(byte[] b) { return b == null ? "" : new String(b, UTF_8); }
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    static String s256(String verifier) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier.getBytes(US_ASCII)));
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }
}
