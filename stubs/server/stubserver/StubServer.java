// Stand-in for the e-book store's web API (www.ebook-market.example): a small working server with data of its own,
// on 127.0.0.1 ports 80 (http) and 443 (https, key in stubs/stub.jks); the JVM finds it through -Djdk.net.hosts.file.
// UsersApi, ShelfApi, StoreApi, DetailApi, ReaderApi and AccountApi answer the api/method calls and GET paths, each
// registering its handlers (and putting back its seed data) in its install(StubServer).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer implements AutoCloseable {
    public static final String API_PATH = "/private/meb/api/released/index.php";

    /** Answers one api/method call: returns an envelope made by ok/fail, or a String/byte[] body sent as it is. */
    public interface Handler { Object handle(JSONObject data, Call call) throws Exception; }

    /** Answers a plain GET under a path prefix; null means 404. */
    public interface GetHandler { byte[] get(String path, String query) throws Exception; }

    public static final class Call {
        public final String api, method;
        public final JSONObject data;
        Call(String api, String method, JSONObject data) { this.api = api; this.method = method; this.data = data; }
        /** The signed-in user's name for the request's token, or null. */
        public String user() { return server.tokenUser(data.optString("token", null)); }
    }

    private static StubServer server;
    private HttpServer http;
    private HttpsServer https;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, GetHandler> gets = new ConcurrentHashMap<>();
    /** User name -> record {password_md5, user_id, display_name, email, ...}. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Token -> user name. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** File parts of the last multipart posts, by part name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** "api/method" of every call received, in order (posted calls and callMultipleRequest's inner ones). */
    public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Milliseconds each answer waits before it is sent, as a device's network round trip; 0 unless a test sets it. */
    public volatile int roundTripMillis;

    public static synchronized StubServer start() throws Exception {
        if (server != null) return server;
        StubServer s = new StubServer();
        s.on("Users/isServerValid", (d, c) -> "meb server mebok");
        s.on("Wrapper/callMultipleRequest", s::multiple);
        s.install();
        Object prev = System.getProperties().get("stubserver.running"); // one left by another test sandbox
        if (prev instanceof AutoCloseable) ((AutoCloseable) prev).close();
        s.listen();
        System.getProperties().put("stubserver.running", s);
        server = s;
        return s;
    }

    public static StubServer get() { return server; }

    /** What each user has done on the server (class -> static fields), dropped by resetUsers(). */
    static final String[][] USER_DATA = {
        {"ShelfApi", "SHELVES"},
        {"StoreApi$Catalog", "owned", "userBundles", "follows", "codeUsedBy", "subscriptions"},
        {"DetailApi", "reviews", "reviewsAtFirstPage", "wishes", "points", "orders", "samples"},
        {"ReaderApi", "EPUB_POSITIONS", "PDF_DATES"},
        {"UsersApi", "devices", "tokenDevice", "resetMails"},
        {"AccountApi", "verifyUploads"}};

    /** Back to the server's first day: the users' own data dropped, the seed data put back. */
    public synchronized void resetUsers() throws Exception {
        for (String[] c : USER_DATA) {
            Class<?> k = Class.forName("stubserver." + c[0]);
            for (int i = 1; i < c.length; i++) {
                java.lang.reflect.Field f = k.getDeclaredField(c[i]);
                f.setAccessible(true);
                Object v = f.get(null);
                if (v instanceof Map) ((Map<?, ?>) v).clear(); else ((java.util.Collection<?>) v).clear();
            }
        }
        tokens.clear();
        received.clear();
        uploads.clear();
        roundTripMillis = 0;
        install();
    }

    /** Each class's calls and seed data. */
    private void install() {
        UsersApi.install(this);
        ShelfApi.install(this);
        StoreApi.install(this);
        DetailApi.install(this);
        ReaderApi.install(this);
        AccountApi.install(this);
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }

    public void on(String apiMethod, Handler h) { handlers.put(apiMethod, h); }

    public void get(String pathPrefix, GetHandler h) { gets.put(pathPrefix, h); }

    public String tokenUser(String token) { return token == null ? null : tokens.get(token); }

    /** Signs the user in: a new token for that user name. */
    public String newToken(String user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, user);
        return t;
    }

    public static JSONObject ok(Object data) throws Exception {
        return envelope(true, "Success", null).put("data", data == null ? new JSONObject() : data);
    }

    public static JSONObject fail(String message) throws Exception { return envelope(false, message, null).put("data", new JSONObject()); }

    public static JSONObject fail(String message, int code) throws Exception { return envelope(false, message, code).put("data", new JSONObject()); }

    private static JSONObject envelope(boolean success, String message, Integer code) throws Exception {
        JSONObject st = new JSONObject().put("success", success).put("message", message);
        if (code != null) st.put("code", code.intValue());
        return new JSONObject().put("status", st);
    }

    Object call(String api, String method, JSONObject data) throws Exception {
        received.add(api + "/" + method);
        Handler h = handlers.get(api + "/" + method);
        if (h == null) return fail(api + "_" + method + "_NotAvailable");
        return h.handle(data, new Call(api, method, data));
    }

    private Object multiple(JSONObject data, Call call) throws Exception {
        JSONArray in = data.optJSONArray("request_list");
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject r = in.getJSONObject(i);
            JSONObject d = r.optJSONObject("request_input_data");
            if (d == null) d = new JSONObject(r.optString("request_input_data", "{}"));
            Object res = call(r.optString("request_input_api"), r.optString("request_input_method"), d);
            out.put(new JSONObject().put("request_name", r.optString("request_name")).put("request_output_data", res));
        }
        JSONObject body = ok(new JSONObject()).put("request_count", out.length()).put("request_list", out);
        if (data.optInt("output_compress_level", 0) == 0) return body;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(b)) {
            z.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            String type = "application/json; charset=UTF-8";
            if (path.equals(API_PATH)) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] raw = ex.getRequestBody().readAllBytes();
                Map<String, String> form = ct != null && ct.startsWith("multipart/form-data")
                        ? multipart(raw, ct.substring(ct.indexOf("boundary=") + 9), ex.getRequestURI().getRawQuery())
                        : form(raw, ex.getRequestURI().getRawQuery());
                JSONObject data = new JSONObject(form.getOrDefault("data", "{}").isEmpty() ? "{}" : form.getOrDefault("data", "{}"));
                Object r = call(form.get("api"), form.get("method"), data);
                if (r instanceof byte[]) { body = (byte[]) r; type = "application/octet-stream"; }
                else { body = r.toString().getBytes(StandardCharsets.UTF_8); if (r instanceof String) type = "text/plain; charset=UTF-8"; }
            } else {
                body = null;
                String best = null;
                for (String p : gets.keySet()) if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
                // a web page reads the site's session cookie, its query and a posted form as one query (the later wins);
                // a page asked with a signed-in token keeps it as the session cookie, as the web site's login does
                String cookie = ex.getRequestHeaders().getFirst("Cookie"), posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String q = String.join("&", cookie == null ? "" : cookie.replace("; ", "&"), java.util.Objects.toString(ex.getRequestURI().getRawQuery(), ""), posted);
                String token = form(new byte[0], q).get("token");
                if (tokenUser(token) != null) ex.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/");
                if (best != null) body = gets.get(best).get(path, q);
                type = body != null && new String(body, 0, Math.min(6, body.length), StandardCharsets.ISO_8859_1).equals("<html>") ? "text/html; charset=UTF-8" : "application/octet-stream";
            }
            Thread.sleep(roundTripMillis); // the network's round trip
            if (body == null) { ex.sendResponseHeaders(404, -1); return; }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static Map<String, String> form(byte[] raw, String query) {
        Map<String, String> m = new HashMap<>();
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        if (query != null) s = query + "&" + s;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Text parts of a multipart body go into the form; file parts' bytes into uploads, by part name. */
    Map<String, String> multipart(byte[] raw, String boundary, String query) {
        Map<String, String> m = form(new byte[0], query);
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + boundary.replace("\"", ""))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String body = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            if (head.contains("filename=")) uploads.put(n.group(1), body.getBytes(StandardCharsets.ISO_8859_1));
            else m.put(n.group(1), new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void listen() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        String store = System.getProperty("javax.net.ssl.trustStore", "stubs/stub.jks");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes set up their EC groups once per JVM; the host's Conscrypt provider can't
        // describe them, so that first set-up runs with Conscrypt taken out for a moment.
        java.security.Provider[] all = java.security.Security.getProviders();
        for (java.security.Provider p : all) if (p.getClass().getName().contains("conscrypt")) java.security.Security.removeProvider(p.getName());
        try {
            ctx.createSSLEngine().getSupportedCipherSuites();
        } finally {
            for (int i = 0; i < all.length; i++) if (java.security.Security.getProvider(all[i].getName()) == null) java.security.Security.insertProviderAt(all[i], i + 1);
        }
        // the address the hosts file gives the store's host (127.0.0.1 in stubs/hosts)
        java.net.InetAddress ip = java.net.InetAddress.getByName("www.ebook-market.example");
        https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::serve);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }
}
