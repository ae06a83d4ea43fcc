// Stand-in for the unreachable cloud API (https://cloud.example/airmapTools/tool/v1/) that the app
// calls through Retrofit (net/api/ApiService): an HTTP server on 127.0.0.1 answering the same paths
// with RespBase JSON {code, msg, data} from the data set in CloudData, plus the school logos and the
// app download its answers point at.
package biz.obroza.newwindtools.standin;

import biz.obroza.newwindtools.utils.ErrorUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves a JSON API on 127.0.0.1. Each path in a fixed list gets a {code, msg, data} answer built
 * from CloudData, and the server also serves solid-colour PNG school logos and a small zip
 * package. handleApi returns 404 for unknown paths and 405 for the wrong method, which is GET for
 * the version query and POST otherwise. It then holds the data lock, logs the call and dispatches
 * through answer. Apart from the time query, a request's timestamp must fall within five minutes
 * of the skewed clock. Every other path except login needs an unexpired token that login issued.
 */
public class CloudServer {

    static final String API_PATH = "/airmapTools/tool/v1/";
    static final long TOKEN_LIFE = 7 * CloudData.DAY;
    /** Largest accepted difference between a request's timestamp and the server's clock. */
    static final long TIME_WINDOW = 5 * 60 * 1000L;

    static final int CODE_OK = 0;
    static final int CODE_BAD_REQUEST = 1000;
    static final int CODE_LOGIN_FAILED = 2001;
    static final int CODE_NO_SCHOOL = 3001;
    static final int CODE_NO_CLASS = 3002;
    static final int CODE_NO_DEVICE = 4001;
    static final int CODE_DEVICE_IN_CLASS = 4002;
    static final int CODE_DEVICE_NOT_IN_CLASS = 4003;
    static final int CODE_NO_STRAINER = 4004;
    static final int CODE_BAD_STRAINER_SN = 4005;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final CloudData data;
    private final String host;
    private final byte[] apk;
    private final SecureRandom random = new SecureRandom();
    private volatile long clockSkew;
    private volatile int versionCode = 2;
    private volatile boolean forceUpdate;

    /** Issued tokens and when each expires; guarded by the lock of {@link #data}, like everything the calls change. */
    private final Map<String, Long> tokens = new HashMap<>();
    /** The API calls asked so far, oldest first, as "path {request JSON}"; guarded like tokens. */
    private final List<String> calls = new ArrayList<>();

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        data = new CloudData(this::now);
        apk = buildApk();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(API_PATH, this::handleApi);
        server.createContext("/logo/", this::handleLogo);
        server.createContext("/download/app.apk", this::handleDownload);
    }

    /** Starts on 127.0.0.1 at this port, 0 meaning any free one. */
    public static CloudServer start(int port) {
        CloudServer cloud;
        try {
            cloud = new CloudServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cloud.server.start();
        return cloud;
    }

    public String baseUrl() {
        return host + API_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public CloudData data() {
        return data;
    }

    /** The server's clock runs this many milliseconds ahead of System.currentTimeMillis(). */
    public void setClockSkewMillis(long skew) {
        clockSkew = skew;
    }

    /** The version record's versionCode and forceUpdate (at start 2, the app being 1, and false). */
    public void setVersion(int code, boolean force) {
        versionCode = code;
        forceUpdate = force;
    }

    /** The API calls asked so far, oldest first, as "path {request JSON}". */
    public List<String> calls() {
        synchronized (data) {
            return new ArrayList<>(calls);
        }
    }

    /** Every token issued so far expires now. */
    public void expireTokens() {
        synchronized (data) {
            long now = now();
            tokens.replaceAll((token, expiresAt) -> now);
        }
    }

    long now() {
        return System.currentTimeMillis() + clockSkew;
    }

    // ---- API ----

    /** A RespBase answer. */
    private static class Answer {
        final int code;
        final String msg;
        final Object data;

        Answer(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    private static Answer ok(Object data) {
        return new Answer(CODE_OK, "成功", data);
    }

    private static Answer error(int code, String msg) {
        return new Answer(code, msg, null);
    }

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(API_PATH.length());
            String method = ex.getRequestMethod();
            boolean get = path.equals("version/queryVersion/1");
            if (!ENDPOINTS.contains(path)) {
                sendStatus(ex, 404);
                return;
            }
            if (!method.equals(get ? "GET" : "POST")) {
                sendStatus(ex, 405);
                return;
            }
            JsonObject req;
            if (get) {
                req = queryParams(ex.getRequestURI().getRawQuery());
            } else {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                try {
                    JsonElement el = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                    req = el.isJsonObject() ? el.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    req = null;
                }
            }
            Answer answer;
            synchronized (data) {
                calls.add(path + " " + req);
                try {
                    answer = req == null ? error(CODE_BAD_REQUEST, "请求参数错误") : answer(path, req);
                } catch (RuntimeException e) {
                    // A field of the wrong JSON kind, e.g. an object where a string belongs.
                    answer = error(CODE_BAD_REQUEST, "请求参数错误");
                }
            }
            sendJson(ex, GSON.toJson(answer));
        } finally {
            ex.close();
        }
    }

    private static final List<String> ENDPOINTS = Arrays.asList(
            "timestamp/get/1", "user/login", "user/checkExpire/1", "school/list", "class/list",
            "class/detail", "class/device/add", "class/device/remove", "device/scan",
            "device/out/scan", "device/strainer/change", "version/queryVersion/1");

    private Answer answer(String path, JsonObject req) {
        long now = now();
        if (path.equals("timestamp/get/1")) {
            Map<String, Object> time = new LinkedHashMap<>();
            time.put("timestamp", now);
            return ok(time);
        }
        long timestamp;
        try {
            timestamp = req.has("timestamp") ? req.get("timestamp").getAsLong() : 0;
        } catch (RuntimeException e) {
            timestamp = 0;
        }
        if (Math.abs(timestamp - now) > TIME_WINDOW) {
            return error(ErrorUtils.CODE_TIME_OUT, "请求时间戳无效，请校准时间");
        }
        if (path.equals("user/login")) {
            return login(str(req, "phone"), str(req, "password"), now);
        }
        String token = str(req, "userToken");
        Long expiresAt = token == null ? null : tokens.get(token);
        if (expiresAt == null || now >= expiresAt) {
            return error(ErrorUtils.CODE_TOKEN_INVALID, "登录已过期，请重新登录");
        }
        switch (path) {
            case "user/checkExpire/1":
                return ok(null);
            case "school/list":
                return schoolList();
            case "class/list":
                return classList(str(req, "schoolId"));
            case "class/detail":
                return classDetail(str(req, "classId"), now);
            case "class/device/add":
                return addDevice(str(req, "classId"), str(req, "deviceSn"));
            case "class/device/remove":
                return removeDevice(str(req, "classId"), str(req, "deviceSn"));
            case "device/scan": {
                CloudDevice d = data.storedDevice(str(req, "deviceSn"));
                return d == null ? error(CODE_NO_DEVICE, "设备不存在") : ok(data.view(d, now));
            }
            case "device/out/scan":
                return data.storedDevice(str(req, "deviceSn")) == null
                        ? error(CODE_NO_DEVICE, "设备不存在") : ok(null);
            case "device/strainer/change":
                return changeStrainer(str(req, "deviceSn"), str(req, "strainerModelCode"),
                        str(req, "newStrainerSn"));
            default: // version/queryVersion/1
                return version();
        }
    }

    private Answer login(String phone, String password, long now) {
        CloudData.Account account = phone == null ? null : data.account(phone);
        if (account == null || password == null
                || !password.equals(md5("<PASSWORD_SALT>" + account.password))) {
            return error(CODE_LOGIN_FAILED, "账号或密码错误");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, now + TOKEN_LIFE);
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("account", account.phone);
        login.put("clientID", account.clientId);
        login.put("pw", account.mqttPassword);
        login.put("type", account.type);
        login.put("userToken", token);
        return ok(login);
    }

    private Answer schoolList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (CloudData.School s : data.schools()) {
            Map<String, Object> school = new LinkedHashMap<>();
            school.put("schoolId", s.schoolId);
            school.put("logo", "/logo/" + s.schoolId + ".png");
            school.put("logoUrl", host + "/logo/" + s.schoolId + ".png");
            school.put("schoolName", s.schoolName);
            school.put("openClassNum", s.classes.size());
            list.add(school);
        }
        return ok(list);
    }

    private Answer classList(String schoolId) {
        CloudData.School s = data.school(schoolId);
        if (s == null) {
            return error(CODE_NO_SCHOOL, "学校不存在");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (CloudData.SchoolClass c : data.classes(s)) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("className", c.className);
            info.put("classId", c.classId);
            info.put("deviceNum", c.deviceSns.size());
            list.add(info);
        }
        return ok(list);
    }

    private Answer classDetail(String classId, long now) {
        CloudData.SchoolClass c = data.schoolClass(classId);
        if (c == null) {
            return error(CODE_NO_CLASS, "班级不存在");
        }
        List<CloudDevice> devices = new ArrayList<>();
        for (String sn : c.deviceSns) {
            devices.add(data.view(data.storedDevice(sn), now));
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("serviceStartStr", CloudData.formatDay(c.serviceStart));
        detail.put("serviceEndStr", CloudData.formatDay(c.serviceEnd));
        detail.put("devices", devices);
        return ok(detail);
    }

    private Answer addDevice(String classId, String sn) {
        CloudData.SchoolClass c = data.schoolClass(classId);
        if (c == null) {
            return error(CODE_NO_CLASS, "班级不存在");
        }
        CloudDevice d = data.storedDevice(sn);
        if (d == null) {
            return error(CODE_NO_DEVICE, "设备不存在");
        }
        if (d.classId != null) {
            return error(CODE_DEVICE_IN_CLASS, "设备已绑定班级");
        }
        data.addToClass(d, c);
        return ok(null);
    }

    private Answer removeDevice(String classId, String sn) {
        CloudData.SchoolClass c = data.schoolClass(classId);
        if (c == null) {
            return error(CODE_NO_CLASS, "班级不存在");
        }
        CloudDevice d = data.storedDevice(sn);
        if (d == null) {
            return error(CODE_NO_DEVICE, "设备不存在");
        }
        if (!c.classId.equals(d.classId)) {
            return error(CODE_DEVICE_NOT_IN_CLASS, "设备不在该班级");
        }
        data.removeFromClass(d, c);
        return ok(null);
    }

    private Answer changeStrainer(String sn, String code, String newSn) {
        CloudDevice d = data.storedDevice(sn);
        if (d == null) {
            return error(CODE_NO_DEVICE, "设备不存在");
        }
        if (code == null || d.strainer(code) == null) {
            return error(CODE_NO_STRAINER, "设备没有该型号的滤网");
        }
        if (newSn == null || newSn.trim().isEmpty()) {
            return error(CODE_BAD_STRAINER_SN, "滤网SN错误");
        }
        data.replaceStrainer(d, code, newSn);
        return ok(null);
    }

    private Answer version() {
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("forceUpdate", forceUpdate);
        update.put("updateLog", "1. 新增滤网更换记录\n2. 优化设备状态刷新\n3. 修复已知问题");
        update.put("versionName", "1.1.0");
        update.put("versionCode", versionCode);
        update.put("downloadPath", host + "/download/app.apk");
        update.put("size", apk.length);
        update.put("md5sum", md5(apk));
        return ok(update);
    }

    // ---- logos and download ----

    private void handleLogo(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/logo/".length());
            CloudData.School s = null;
            if (name.endsWith(".png")) {
                synchronized (data) {
                    s = data.school(name.substring(0, name.length() - ".png".length()));
                }
            }
            if (s == null || !ex.getRequestMethod().equals("GET")) {
                sendStatus(ex, 404);
                return;
            }
            send(ex, "image/png", png(48, 48, s.logoRgb));
        } finally {
            ex.close();
        }
    }

    private void handleDownload(HttpExchange ex) throws IOException {
        try {
            send(ex, "application/vnd.android.package-archive", apk);
        } finally {
            ex.close();
        }
    }

    /** A solid-colour RGB PNG: signature, IHDR, one zlib IDAT of filter-0 rows, IEND. */
    static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 2;  // colour type RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] len = new byte[4];
        putInt(len, 0, body.length);
        out.write(len, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** The package the version record offers: a zip holding its version name. */
    private static byte[] buildApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write("1.1.0\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---- helpers ----

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        String s = e.getAsString();
        return s.isEmpty() ? null : s;
    }

    private static JsonObject queryParams(String rawQuery) throws IOException {
        JsonObject o = new JsonObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                o.addProperty(key, value);
            }
        }
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendStatus(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
