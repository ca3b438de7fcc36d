/*
 * Local stand-in of the mail service's HTTP servers, for runs and tests (it is not the service;
 * written from the app's calls). One HTTP and one HTTPS listener on 127.0.0.1 share a registry of
 * path prefix -> Handler; the longest registered prefix answers. The app's URLs stay as written:
 * its host names resolve to 127.0.0.1 through stubs/server/hosts (-Djdk.net.hosts.file) and the
 * HTTPS certificate (stubs/server/standin-keystore.p12, self-signed for every host in that file)
 * is trusted through stubs/server/standin-truststore.p12. State lives in memory only.
 *
 * Settings (system properties): standin.http.port (default 18080), standin.https.port (default
 * 18443); 0 picks a free port, -1 turns the listener off; the app's URLs need 80 and 443.
 * standin.keystore / standin.keystore.password (default stubs/server/standin-keystore.p12 /
 * "standin"). Keys are shared with the app through com.cn21.msclib.Helper (standin.config).
 *
 * Handlers so far: the API gateway (/gateWay/dispatch/index, which unwraps a request, answers it
 * through the registry and wraps the answer) and MailAPI (MailApiHandler). Others register theirs
 * with register(prefix, handler).
 */
package standin;

import com.cn21.msclib.Helper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method, host, path, remoteAddress;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** Query, form and multipart text fields, decoded once. */
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) { return params.get(name); }
        public String header(String name) { return headers.get(name); }
    }

    public static class Upload {
        public String fileName, contentType;
        public byte[] data;
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object value) {
            String text = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
            return new Response(status, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response html(int status, String html) {
            return new Response(status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Gson GSON = new Gson();

    private final TreeMap<String, Handler> handlers = new TreeMap<>();
    private final int wantedHttpPort, wantedHttpsPort;
    private HttpServer http;
    private HttpsServer https;
    public final MailApiHandler mailApi = new MailApiHandler();
    public final ContactsHandler contacts = new ContactsHandler();
    public final ECloudHandler ecloud = new ECloudHandler();
    public final PushHandler push = new PushHandler(8013L, "mailapp-push-key");
    public final TelecomAuthHandler telecom = new TelecomAuthHandler(mailApi);
    public final CalendarHandler calendar = new CalendarHandler();
    public final AgencyHandler agency = new AgencyHandler();
    public final AvatarHandler avatar = new AvatarHandler(mailApi);
    public final ReportHandler report = new ReportHandler();
    public final FlowProxy flowProxy = new FlowProxy();
    public final UpgradeHandler upgrade = new UpgradeHandler();
    public final AdsHandler ads = new AdsHandler();
    public final FreeSmsHandler freeSms = new FreeSmsHandler(mailApi);
    public final CollectHandler collect = new CollectHandler();
    public final GoogleSignInHandler google = new GoogleSignInHandler();

    public StandInServer() {
        this(Integer.getInteger("standin.http.port", 18080), Integer.getInteger("standin.https.port", 18443));
    }

    public StandInServer(int httpPort, int httpsPort) {
        wantedHttpPort = httpPort;
        wantedHttpsPort = httpsPort;
        register("/gateWay/dispatch/index", this::gateway);
        mailApi.registerWith(this);
        contacts.registerWith(this);
        ecloud.registerWith(this);
        push.registerWith(this);
        telecom.registerWith(this);
        calendar.registerWith(this);
        agency.registerWith(this);
        avatar.registerWith(this);
        report.registerWith(this);
        flowProxy.registerWith(this);
        upgrade.registerWith(this);
        ads.registerWith(this);
        freeSms.registerWith(this);
        collect.registerWith(this);
        google.registerWith(this);
    }

    public synchronized void register(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    /** Answers a request through the handler of the longest matching prefix. */
    public Response dispatch(Request request) throws Exception {
        Handler handler = null;
        synchronized (this) {
            for (Map.Entry<String, Handler> e : handlers.descendingMap().entrySet()) {
                if (request.path.startsWith(e.getKey())) {
                    handler = e.getValue();
                    break;
                }
            }
        }
        if (handler == null) {
            return Response.json(404, error(404, "no stand-in for " + request.path));
        }
        return handler.handle(request);
    }

    public synchronized void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (wantedHttpPort >= 0) {
            http = HttpServer.create(new InetSocketAddress(loopback, wantedHttpPort), 0);
            http.createContext("/", this::serve);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        if (wantedHttpsPort >= 0) {
            https = HttpsServer.create(new InetSocketAddress(loopback, wantedHttpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", this::serve);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    /** The bound ports, -1 when that listener is off. */
    public int httpPort() { return http != null ? http.getAddress().getPort() : -1; }
    public int httpsPort() { return https != null ? https.getAddress().getPort() : -1; }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        System.out.println("stand-in server: http " + server.httpPort() + ", https " + server.httpsPort());
        Thread.currentThread().join();
    }

    static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/standin-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k, v.get(0)));
            String host = request.header("Host");
            request.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            try (InputStream in = exchange.getRequestBody()) {
                request.body = in.readAllBytes();
            }
            parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
            String type = request.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(request.body, StandardCharsets.UTF_8), request.params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type, request);
            }
            response = dispatch(request);
        } catch (Exception e) {
            response = Response.json(500, error(500, String.valueOf(e)));
        }
        response.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("message", message);
        return o;
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            into.put(decode(name), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void parseMultipart(String contentType, Request request) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] b = request.body;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(b, delimiter, start);
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
            String name = headerAttribute(head, "name");
            String fileName = headerAttribute(head, "filename");
            if (fileName == null) {
                request.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                Upload upload = new Upload();
                upload.fileName = fileName;
                Matcher t = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(head);
                upload.contentType = t.find() ? t.group(1) : "application/octet-stream";
                upload.data = data;
                request.files.put(name, upload);
            }
            pos = next;
        }
    }

    private static String headerAttribute(String head, String name) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Lower-case hex MD5 of UTF-8 text. */
    static String md5Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] gatewayCipher(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Helper.value("sa31d5").getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }

    /**
     * The API gateway: checks the signature md5(appKey + clientType + paras + version + timeStamp
     * + secret), decrypts paras (AES, master secret) into the request it carries, answers that
     * through the registry and returns {code: 200, data: encrypted answer} with the answer's
     * HTTP status.
     */
    private Response gateway(Request request) throws Exception {
        String appKey = request.param("appKey");
        String paras = request.param("paras");
        if (!Helper.value("sac722").equals(appKey) || paras == null || !md5Hex(appKey + request.param("clientType")
                + paras + request.param("version") + request.param("timeStamp") + Helper.value("saf8ff"))
                .equalsIgnoreCase(String.valueOf(request.param("sign")))) {
            JsonObject refused = new JsonObject();
            refused.addProperty("code", 403);
            refused.addProperty("message", "gateway signature refused");
            return Response.json(403, refused);
        }
        JsonObject carried = new JsonParser().parse(new String(gatewayCipher(Cipher.DECRYPT_MODE,
                Base64.getMimeDecoder().decode(paras)), StandardCharsets.UTF_8)).getAsJsonObject();
        Request inner = new Request();
        URI uri = URI.create(carried.get("url").getAsString());
        inner.method = carried.has("method") ? carried.get("method").getAsString().toUpperCase() : "POST";
        inner.host = uri.getHost();
        inner.path = uri.getPath();
        inner.remoteAddress = request.remoteAddress;
        parseQuery(uri.getRawQuery(), inner.params);
        for (String part : new String[] {"header", "body"}) {
            if (carried.has(part) && carried.get(part).isJsonObject()) {
                Map<String, String> into = part.equals("header") ? inner.headers : inner.params;
                carried.getAsJsonObject(part).entrySet().forEach(e -> into.put(e.getKey(),
                        e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
            }
        }
        Response answer = dispatch(inner);
        JsonObject wrapped = new JsonObject();
        wrapped.addProperty("code", 200);
        wrapped.addProperty("message", "");
        wrapped.addProperty("data", Base64.getEncoder().encodeToString(gatewayCipher(Cipher.ENCRYPT_MODE, answer.body)));
        return Response.json(answer.status, wrapped);
    }
}
