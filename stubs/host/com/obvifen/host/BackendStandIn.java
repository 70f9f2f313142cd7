// Stand-in for the app's backend (which can't be had here): one server on 127.0.0.1:443 (TLS with the
// build's keystore) and :80 (plain http), routed by Host header and path, keeping its state in memory.
package com.obvifen.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class BackendStandIn extends okhttp3.mockwebserver.Dispatcher {
    static final File DATA = new File("stubs/host/data");
    static final Set<String> API_HOSTS = new HashSet<>(Arrays.asList("health-api.example", "api.service.example",
            "api.healthapp.example", "api.example", "service.example"));
    static final Set<String> IMAGE_HOSTS = new HashSet<>(Arrays.asList("ecg.example", "ecg.exampleco.example",
            "ecg.service.example", "images.example", "server.example", "health.example", "portal.example"));

    private static final String PORTS_HOLDER = "com.obvifen.host.BackendStandIn.stop";
    private static BackendStandIn instance;
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());
    private MockWebServer https, http;
    final SecureRandom random = new SecureRandom();
    final JsonObject data;
    AccountRoutes accounts = new AccountRoutes(this);
    RecordRoutes records = new RecordRoutes(this);
    OssStandIn oss = new OssStandIn(this);

    // ---- state ----
    static final class Account {
        long id; String password; JsonObject user = new JsonObject();
        final List<String> cards = new ArrayList<>();   // auth codes this account activated
    }
    static final class AuthCode {
        String code; int type, limitUserNum, days; Long activateTime, expireTime;
        final JsonArray users = new JsonArray();
    }
    final Map<Long, Account> accountsById = new LinkedHashMap<>();
    final Map<String, long[]> tokens = new HashMap<>();         // token -> {accountId, expiresAt}
    final Map<String, String[]> smsCodes = new HashMap<>();     // phone -> {code, expiresAt}
    final Map<String, Long> captchas = new HashMap<>();         // text -> expiresAt
    String lastCaptcha;
    final Map<String, AuthCode> authCodes = new HashMap<>();
    final Map<Integer, JsonObject> firmware = new HashMap<>();  // soft kind -> {versionDisplay, appPath}
    final Map<String, byte[]> files = new HashMap<>();          // firmware files and avatars by path
    final Map<String, Integer> chargers = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();          // {accountId, content, contact, time}
    long tokenLifetimeSeconds = 30L * 24 * 3600;
    long nextId = 1000;

    private BackendStandIn() throws Exception {
        data = JsonParser.parseString(read(new File(DATA, "backend.json"))).getAsJsonObject();
    }

    /** Starts the stand-in once (https on 443, http on 80) and returns it. */
    public static synchronized BackendStandIn start() {
        if (instance != null) return instance;
        // another Robolectric sandbox (class loader) may hold the ports: it hands them over
        Object other = System.getProperties().get(PORTS_HOLDER);
        if (other instanceof Runnable) ((Runnable) other).run();
        try {
            LOG.setLevel(java.util.logging.Level.WARNING);   // one line per request is too much for long runs
            BackendStandIn b = new BackendStandIn();
            String store = System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12");
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubstub").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            b.https = new MockWebServer();
            b.https.useHttps(ssl.getSocketFactory(), false);
            b.http = new MockWebServer();
            for (MockWebServer s : new MockWebServer[]{b.https, b.http}) {
                s.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
                s.setDispatcher(b);
            }
            // the phone's platform default, which the OSS SDK asks for (Android: OkHostnameVerifier);
            // the JVM's own default turns every name down
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
            InetAddress local = InetAddress.getByName("health-api.example");   // where stubs/hosts points the app
            b.https.start(local, 443);
            b.http.start(local, 80);
            instance = b;
            System.getProperties().put(PORTS_HOLDER, (Runnable) BackendStandIn::stop);
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (instance == null) return;
        try { instance.https.shutdown(); instance.http.shutdown(); } catch (Exception ignored) { }
        instance = null;
        System.getProperties().remove(PORTS_HOLDER);
    }

    // ---- calls for tests and PhoneHost: data as the backend's staff would give it ----

    /** An auth code the staff issued: card type 1..5, how many users may share it, days of service. */
    public synchronized void seedAuthCode(String code, int type, int limitUserNum, int days) {
        AuthCode a = new AuthCode();
        a.code = code; a.type = type; a.limitUserNum = limitUserNum; a.days = days;
        authCodes.put(code, a);
    }

    /** A firmware release: kind 1 (single-lead) or 6 (V1.1), served at https://firmware.example{appPath}. */
    public synchronized void seedFirmware(int kind, String versionDisplay, String appPath, byte[] content) {
        JsonObject f = new JsonObject();
        f.addProperty("versionDisplay", versionDisplay);
        f.addProperty("appPath", appPath);
        firmware.put(kind, f);
        files.put(appPath, content);
    }

    /** A recharge stand the backend knows: version 1 (SoftAP stand) or 2 (BLE stand). */
    public synchronized void seedCharger(String deviceId, int version) { chargers.put(deviceId, version); }

    /** A new app release: the version file then names it, and its apk is served beside it. */
    public synchronized void seedAppRelease(int versionCode, String versionDisplay, String releaseNote, byte[] apk) {
        String apkPath = "/app/ecg_" + versionDisplay + ".apk";
        JsonObject v = new JsonObject();
        v.addProperty("versionCode", versionCode);
        v.addProperty("versionDisplay", versionDisplay);
        v.addProperty("releaseNote", releaseNote);
        v.addProperty("apkPath", "https://static-files.example" + apkPath);
        files.put("/app/version.json", v.toString().getBytes(StandardCharsets.UTF_8));
        files.put(apkPath, apk);
    }

    /** Forgets every account, record, code, file and object, as a freshly started backend. */
    public synchronized void reset() {
        accountsById.clear(); tokens.clear(); smsCodes.clear(); captchas.clear(); authCodes.clear();
        firmware.clear(); files.clear(); chargers.clear(); feedback.clear();
        lastCaptcha = null;
        tokenLifetimeSeconds = 30L * 24 * 3600;
        accounts = new AccountRoutes(this);
        records = new RecordRoutes(this);
        oss = new OssStandIn(this);
    }

    public synchronized void setTokenLifetimeSeconds(long seconds) { tokenLifetimeSeconds = seconds; }

    /** Copy of the profile of the account with this phone (as getJson answers it), or null. */
    public synchronized JsonObject account(String phone) {
        Account a = byPhone(phone);
        return a == null ? null : a.user.deepCopy();
    }

    /** Copy of the last place the account with this phone reported (location/saveJson), or null. */
    public synchronized JsonObject location(String phone) {
        Account a = byPhone(phone);
        return a == null ? null : accounts.location(a.id);
    }

    /** The last SMS code sent to this phone (what the user reads on the phone), or null. */
    public synchronized String lastSmsCode(String phone) {
        String[] c = smsCodes.get(phone);
        return c == null ? null : c[0];
    }

    /** Text of the last captcha image served (what the user reads on the screen). */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    /** Copies of the records of the account with this phone, newest first. */
    public synchronized List<JsonObject> records(String phone) {
        Account a = byPhone(phone);
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : records.list(a.id)) out.add(e.getAsJsonObject());
        return out;
    }

    /** An OSS object of bucket medical-xd (e.g. "data/1000.dat"), or null. */
    public synchronized byte[] ossObject(String key) { return oss.get("medical-xd", key); }

    /** Whether the real-time room acks the packs it gets; false plays a room that stopped answering. */
    public synchronized void setRoomAcks(boolean acks) { records.roomAcks = acks; }

    /** How many times the app has joined the real-time room. */
    public synchronized int roomJoins() { return records.roomJoins; }

    /** The username the real-time room was last joined with. */
    public synchronized String roomUser() { return records.roomUser; }

    /** Copies of the feedback the account with this phone sent, oldest first. */
    public synchronized List<JsonObject> feedback(String phone) {
        Account a = byPhone(phone);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : feedback) if (a != null && f.get("accountId").getAsLong() == a.id) out.add(f.deepCopy());
        return out;
    }

    /** Bytes of ECG packs the real-time room received for a record. */
    public synchronized long streamedBytes(long recordId) { return records.streamed(recordId); }

    /** The patch details the app posted for this MAC (fitpatch-h1 saveJson), or null. */
    public synchronized JsonObject fitpatch(String mac) { return records.patch(mac); }

    // ---- dispatch ----

    static final class Req {
        final RecordedRequest raw; final String method, host, path; final HttpUrl url; final byte[] body;
        long caller;
        Req(RecordedRequest rr) {
            raw = rr;
            method = rr.getMethod();
            String h = rr.getHeader("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            url = HttpUrl.parse("http://" + (host.isEmpty() ? "localhost" : host) + rr.getPath());
            path = url == null ? "/" : url.encodedPath();
            body = rr.getBody().readByteArray();
        }
        String q(String name) { return url == null ? null : url.queryParameter(name); }
        String header(String name) { return raw.getHeader(name); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) { return null; }
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest rr) {
        drain(https); drain(http);
        synchronized (this) {
            Req r = new Req(rr);
            try {
                return route(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return error(500, 500, "服务器错误");
            }
        }
    }

    private MockResponse route(Req r) {
        String h = r.host;
        if (h.endsWith("aliyuncs.com")) return oss.object(r);
        if (h.equals("ecg.vendor.example") && r.path.equals("/api/app/token")) return oss.token();
        if (h.equals("static-files.example") || h.equals("tutorials.example")) {
            byte[] f = files.get(r.path);   // a release seeded since the start
            return f == null ? staticFile(r.path) : bytes(f, r.path.endsWith(".json") ? "application/json" : "application/octet-stream");
        }
        if (h.equals("api.map.baidu.com")) return accounts.geocode(r);
        if (h.equals("firmware.example") || IMAGE_HOSTS.contains(h)) {
            byte[] f = files.get(r.path);
            return f == null ? error(404, 404, "文件不存在") : bytes(f, h.equals("firmware.example") ? "application/octet-stream" : "image/jpeg");
        }
        if (!API_HOSTS.contains(h)) return error(404, 404, "未知主机 " + h);
        if (r.path.equals("/api/message/room/chat")) return records.room(r);
        MockResponse m = accounts.open(r);
        if (m == null) m = records.open(r);
        if (m != null) return m;
        String token = r.header("Authorization");
        long[] t = token == null ? null : tokens.get(token);
        if (t == null || t[1] < System.currentTimeMillis() || !accountsById.containsKey(t[0])) {
            return error(401, 401, "未登录或登录已过期");
        }
        r.caller = t[0];
        m = accounts.route(r);
        if (m == null) m = records.route(r);
        return m != null ? m : error(404, 404, "接口不存在");
    }

    private static void drain(MockWebServer s) {
        // mockwebserver keeps every request it saw; drop them so long runs stay small
        try { while (s != null && s.takeRequest(0, TimeUnit.NANOSECONDS) != null) { } } catch (InterruptedException ignored) { }
    }

    private MockResponse staticFile(String path) {
        File f = new File(new File(DATA, "static"), path);
        if (path.contains("..") || !f.isFile()) return error(404, 404, "文件不存在");
        try {
            String type = path.endsWith(".json") ? "application/json" : path.endsWith(".html") ? "text/html; charset=utf-8"
                    : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            return bytes(Files.readAllBytes(f.toPath()), type);
        } catch (Exception e) { return error(500, 500, e.getMessage()); }
    }

    // ---- helpers shared by the route classes ----

    Account byPhone(String phone) {
        for (Account a : accountsById.values()) if (a.user.get("phone").getAsString().equals(phone)) return a;
        return null;
    }

    String issueToken(long accountId) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, new long[]{accountId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000});
        return t;
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    static String time(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis)); }

    static long parseTime(String s) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s).getTime(); } catch (Exception e) { return 0; }
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    static MockResponse json(JsonElement e) {
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(e.toString());
    }

    static MockResponse text(String s) {
        return new MockResponse().setHeader("Content-Type", "text/plain;charset=UTF-8").setBody(s == null ? "" : s);
    }

    static MockResponse bytes(byte[] b, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(b));
    }

    /** The app's error form {errorCode, message}, optionally with fieldErrors {field: message}. */
    static MockResponse error(int status, int errorCode, String message, String... fieldError) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        o.addProperty("message", message);
        if (fieldError.length == 1) {
            JsonObject f = new JsonObject();
            f.addProperty(fieldError[0], message);
            o.add("fieldErrors", f);
        }
        return json(o).setResponseCode(status);
    }

    static MockResponse error(int errorCode, String message, String... fieldError) {
        return error(400, errorCode, message, fieldError);
    }
}
