// Stand-in for the app's server (and the login library's sign-in server): the HTTP server itself,
// request parsing, replies and the in-memory state. Run alone with main, or from a test with
// start(0) / stop(). Endpoints are in AppApi, InvoiceApi and AuthApi; QR reading in CodeReader.
package stubs.server;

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
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** A handler answers one request; it returns the reply (see {@link Reply}). */
    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    // ---- settings (system properties) ----
    final int freeTimes = Integer.getInteger("stub.freeTimes", 10);
    final String signSecret = System.getProperty("stub.signSecret", "YOUR_SIGN_SECRET");
    final String carrierPhone = System.getProperty("stub.carrierPhone", "13800138000");
    final String platformNo = System.getProperty("stub.platformNo", "stub-platform");
    final Path outbox = Paths.get(System.getProperty("stub.outbox", "target/stub-outbox"));
    final String modelDir = System.getProperty("stub.modelDir", "");

    /** The model file under stub.modelDir when there is one, else a small placeholder naming the model. */
    byte[] model(String code) throws IOException {
        Path file = Paths.get(modelDir.isEmpty() ? "." : modelDir, code + ".pb");
        if (!modelDir.isEmpty() && Files.isRegularFile(file)) {
            return Files.readAllBytes(file);
        }
        return ("stand-in model " + code + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A model list's entries: each code, its file's address on the host asked, and a version from its bytes. */
    List<Map<String, Object>> models(Req r, List<String> codes) throws IOException {
        String host = r.host.isEmpty() ? "127.0.0.1:" + port() : r.host;
        List<Map<String, Object>> list = new ArrayList<>();
        for (String code : codes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("modelCode", code);
            m.put("url", "http://" + host + "/gauss/sdk/models/" + code + ".pb");
            m.put("version", md5(new String(model(code), StandardCharsets.ISO_8859_1)).substring(0, 8));
            list.add(m);
        }
        return list;
    }

    // ---- in-memory state (every request runs under this object's lock) ----
    final Map<String, User> users = new LinkedHashMap<>();           // by phone
    final Map<String, String> tokens = new HashMap<>();              // login token -> phone
    final Map<String, String> sdkTokens = new HashMap<>();           // OCR SDK token -> phone
    final Map<String, String[]> smsCodes = new HashMap<>();          // phone -> {code, expiry millis}
    final Map<Integer, Rec> records = new LinkedHashMap<>();
    final Map<Integer, Reim> reims = new LinkedHashMap<>();
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();         // by orderNo
    final Map<String, AuthApi.Session> authSessions = new HashMap<>(); // sign-in server, by cid
    final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    int nextId = 1;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    public StubServer() {
        new AppApi(this).register();
        new InvoiceApi(this).register();
        new AuthApi(this).register();
        new OcrInvoiceApi(this).register();
        new OcrIdApi(this).register();
        new OcrVehicleApi(this).register();
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** The handler registered for the path, so a later one can hand on what it does not serve. */
    Handler handler(String path) {
        return routes.get(path);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        log("listening on " + baseUrl());
        return port();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ — the base URL for both the app's and the sign-in API. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ---- calls for tests (the stand-in's "outside world") ----

    /** The last code sent by SMS to this phone (app login, company verify or sign-in server). */
    public synchronized String lastSms(String phone) {
        for (int i = logLines.size() - 1; i >= 0; i--) {
            String line = logLines.get(i);
            String prefix = "SMS to " + phone + ": ";
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    /** The payment provider's notice: the order is paid and its times are added. */
    public synchronized boolean markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.paid) {
            return false;
        }
        o.paid = true;
        user(o.phone).times += o.times;
        log("order " + orderNo + " paid");
        return true;
    }

    /** Sets a user's remaining verification count (the user is created when new). */
    public synchronized void setTimes(String phone, int times) {
        user(phone).times = times;
    }

    public List<String> log() {
        return new ArrayList<>(logLines);
    }

    public Path outbox() {
        return outbox;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8765);
        StubServer server = new StubServer();
        server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---- state types ----

    static class User {
        String phone;
        int id;
        String nickName = "";
        String headPortrait = "";
        int times;
        Company company;
        Map<String, String> licence;          // last licence read by business_license_orc
        Map<String, String> pendingCompany;   // fields sent to company/verify, waiting for the code
        String pendingCode;
        final List<Map<String, String>> messages = new ArrayList<>(); // feedback, cooperation requests
    }

    static class Company {
        int id;
        String name, person, regNum, phone;
    }

    static class Rec {
        int id;
        String phone, type, ocrType, no, code, invoiceTime, checkCode, createTime, outsideNo;
        BigDecimal amount;
        JsonObject details;       // the OCR "details" object, as shown and edited
        Map<String, String> read; // what the QR code said (the issuer's data, used by verify)
        Integer reimId;
        String verifyResult, invStatus;
        final List<String> feedback = new ArrayList<>();
    }

    static class Reim {
        int id;
        String phone, name, department, reimbursementTime, remark, voucherNumber, createTime;
        boolean confirmed;
        final List<Integer> recordIds = new ArrayList<>();
    }

    static class Order {
        int id;
        String orderNo, phone, payPlatform, createTime;
        BigDecimal price;
        int times;
        boolean paid, invoiced;
    }

    User user(String phone) {
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.phone = phone;
            u.id = nextId++;
            u.times = freeTimes;
            users.put(phone, u);
            log("new user " + phone);
        }
        return u;
    }

    // ---- request ----

    static class Req {
        String path;
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        JsonObject json;          // body of application/json requests (sign-in server)
        User user;                // set by StubServer.auth
        String host;

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        String header(String name) {
            String v = headers.get(name.toLowerCase());
            return v == null ? "" : v;
        }
    }

    // ---- replies ----

    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
    }

    /** BaseResponseModel's {code, message, data}, always HTTP 200 (the app reads the code). */
    Reply model(String code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        return json(200, m);
    }

    Reply ok(Object data) {
        return model("200", "success", data);
    }

    Reply fail(String code, String message) {
        return model(code, message, null);
    }

    Reply json(int status, Object body) {
        Reply r = new Reply();
        r.status = status;
        r.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** Null when the request carries a valid login token, else the 402 (none) / 403 (unknown) reply. */
    Reply auth(Req req) {
        String token = req.header("token");
        if (token.isEmpty()) {
            return fail("402", "未登录");
        }
        String phone = tokens.get(token);
        if (phone == null) {
            return fail("403", "登录已失效");
        }
        req.user = user(phone);
        return null;
    }

    /** Runs the handler only for a request with a valid login token. */
    Handler authed(Handler h) {
        return req -> {
            Reply denied = auth(req);
            return denied != null ? denied : h.handle(req);
        };
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        try {
            Req req = parse(ex, path);
            Handler h = routes.get(path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    if (path.endsWith("/" + e.getKey())) {   // base URL with a path prefix
                        h = e.getValue();
                        break;
                    }
                }
            }
            if (h == null && path.contains("gauss/sdk/models/")) {
                h = routes.get("gauss/sdk/models/");
            }
            if (h == null) {
                reply = json(404, Map.of("code", 404, "msg", "no such endpoint: " + path));
            } else {
                synchronized (this) {
                    reply = h.handle(req);
                }
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            reply = json(500, Map.of("code", 500, "msg", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Req parse(HttpExchange ex, String path) throws IOException {
        Req req = new Req();
        req.path = path;
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));   // first value, as servers read it
        req.host = req.header("host");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = req.header("content-type").toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (type.startsWith("multipart/")) {
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            parseMultipart(body, boundary, req);
        } else if (type.startsWith("application/json") && body.length > 0) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                req.json = e.getAsJsonObject();
                for (Map.Entry<String, JsonElement> f : req.json.entrySet()) {
                    if (f.getValue().isJsonPrimitive()) {
                        req.params.put(f.getKey(), f.getValue().getAsString());
                    }
                }
            }
        }
        return req;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Parts with a filename or their own Content-Type go to files, the others to params. */
    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;                                            // closing delimiter
            }
            start += 2;                                           // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2;                               // CRLF before the delimiter
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
                String name = attr(head, "name");
                if (name != null) {
                    if (attr(head, "filename") != null || head.toLowerCase().contains("content-type:")) {
                        req.files.put(name, content);
                    } else {
                        req.params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---- small helpers shared by the APIs ----

    void log(String line) {
        logLines.add(line);
        System.err.println("[stub-server] " + line);
    }

    String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isPhone(String s) {
        return s.matches("1\\d{10}");
    }

    static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /** createTime (or any yyyy-MM-dd… text) within [start, end], each compared at its own length (month or day). */
    static boolean inRange(String time, String start, String end) {
        if (!start.isEmpty() && time.substring(0, Math.min(start.length(), time.length())).compareTo(start) < 0) {
            return false;
        }
        return end.isEmpty() || time.substring(0, Math.min(end.length(), time.length())).compareTo(end) <= 0;
    }

    /** One page (1-based) of a list, as {list, totalRow}. */
    static Map<String, Object> page(List<?> all, Req req) {
        int limit = Math.max(1, intOr(req.p("limit"), 10));
        int page = Math.max(1, intOr(req.p("page"), 1));
        int from = Math.min(all.size(), (page - 1) * limit);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit))));
        m.put("totalRow", all.size());
        m.put("page", page);
        m.put("limit", limit);
        return m;
    }
}
