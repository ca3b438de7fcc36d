/*
 * Upgrade part of the local stand-in server (standin.StandInServer), written from the calls of
 * com.cn21.android.frameworks.upgrade.UpgradeCheckAgent and AppUpgradeFramework; it is not the
 * service. Register it with registerWith(server); state lives in memory.
 *
 * It offers one package, a file it is given (offer(file, versionName), or the system properties
 * standin.upgrade.file and standin.upgrade.version):
 *   POST /upgrade/checkVersion.do (version, machineFlag, regist_type, accountList, forAutoDL)
 *     -> {result:1000} when nothing is offered or the client already runs versionName, otherwise
 *        {result:1000, url, md5 (lower-case hex of the file), size, versionName, period (hours to
 *        wait after first use), optional (0 forced, 1 not), version_type (0 official, 1 beta),
 *        tips, subject, content}.
 *   GET /upgrade/package/<file name> -> the file; "Range: bytes=N-" gets 206 with the rest from N.
 * interruptAfter(n) makes the next download break off after n bytes (the connection closes inside
 * the body), so that the app's next attempt resumes with a Range request. damageNext() makes the
 * next download send the package with its last byte changed, so that its MD5 no longer matches.
 * GET /standin/upgrade/state shows the offer, the checks and the downloads (with their ranges).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class UpgradeHandler {
    /** Where the offered package is fetched from; the file name is appended. */
    public String packageBaseUrl = "https://api.example/upgrade/package/";
    public int optional = 1;
    public int versionType = 0;
    public String period = "0";
    public String tips = "A new version is available.";
    public String subject = "New version";
    public String content = "A new version is ready to install.";

    private byte[] data;
    private String fileName, versionName, md5;
    private long interruptAfter = -1;
    private boolean damageNext;
    public final List<String> checks = Collections.synchronizedList(new ArrayList<>());
    public final List<String> downloads = Collections.synchronizedList(new ArrayList<>());

    /** Also offers the file named by the system property standin.upgrade.file, if set, as the
     * package of standin.upgrade.version (default 99.0). */
    public void registerWith(StandInServer server) {
        String file = System.getProperty("standin.upgrade.file");
        if (file != null) {
            try {
                offer(Paths.get(file), System.getProperty("standin.upgrade.version", "99.0"));
            } catch (Exception e) {
                throw new IllegalStateException("standin.upgrade.file " + file + ": " + e, e);
            }
        }
        server.register("/upgrade/checkVersion.do", this::check);
        server.register("/upgrade/package/", this::download);
        server.register("/standin/upgrade/state", r -> Response.json(200, state()));
    }

    /** Offers the file as the package of versionName. */
    public synchronized UpgradeHandler offer(Path file, String versionName) throws Exception {
        data = Files.readAllBytes(file);
        fileName = file.getFileName().toString();
        this.versionName = versionName;
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        md5 = sb.toString();
        return this;
    }

    /** The next download sends only the first bytes bytes of what it would send, then breaks off. */
    public synchronized void interruptAfter(long bytes) {
        interruptAfter = bytes;
    }

    /** The next download sends the package with its last byte changed. */
    public synchronized void damageNext() {
        damageNext = true;
    }

    private synchronized Response check(Request r) {
        checks.add(r.params.toString());
        JsonObject o = new JsonObject();
        o.addProperty("result", 1000);
        if (data != null && !versionName.equals(r.param("version"))) {
            o.addProperty("url", packageBaseUrl + fileName);
            o.addProperty("md5", md5);
            o.addProperty("size", data.length);
            o.addProperty("versionName", versionName);
            o.addProperty("period", period);
            o.addProperty("optional", optional);
            o.addProperty("version_type", versionType);
            o.addProperty("tips", tips);
            o.addProperty("subject", subject);
            o.addProperty("content", content);
        }
        return Response.json(200, o);
    }

    private synchronized Response download(Request r) throws Exception {
        String range = r.header("Range");
        downloads.add(r.path + (range == null ? "" : " " + range));
        if (data == null || !r.path.equals("/upgrade/package/" + fileName)) {
            return Response.json(404, StandInServer.error(404, "no package " + r.path));
        }
        int from = 0;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (!m.find() || Long.parseLong(m.group(1)) >= data.length) {
                Response refused = new Response(416, "text/plain", new byte[0]);
                refused.headers.put("Content-Range", "bytes */" + data.length);
                return refused;
            }
            from = Integer.parseInt(m.group(1));
        }
        byte[] rest = Arrays.copyOfRange(data, from, data.length);
        if (damageNext && rest.length > 0) {
            rest[rest.length - 1] ^= 1;
            damageNext = false;
        }
        Response answer;
        if (interruptAfter >= 0 && interruptAfter < rest.length) {
            // A chunked body whose only chunk is announced whole but sent in part, on a connection
            // that closes: the client reads interruptAfter bytes and then fails mid-body.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write((Integer.toHexString(rest.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            body.write(rest, 0, (int) interruptAfter);
            interruptAfter = -1;
            answer = new Response(from == 0 ? 200 : 206, "application/vnd.android.package-archive", body.toByteArray());
            answer.headers.put("Transfer-Encoding", "chunked");
            answer.headers.put("Connection", "close");
        } else {
            answer = new Response(from == 0 ? 200 : 206, "application/vnd.android.package-archive", rest);
        }
        if (from > 0) {
            answer.headers.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        return answer;
    }

    private synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("fileName", fileName);
        o.addProperty("versionName", versionName);
        o.addProperty("md5", md5);
        o.addProperty("size", data == null ? 0 : data.length);
        JsonArray c = new JsonArray();
        synchronized (checks) {
            checks.forEach(c::add);
        }
        o.add("checks", c);
        JsonArray d = new JsonArray();
        synchronized (downloads) {
            downloads.forEach(d::add);
        }
        o.add("downloads", d);
        return o;
    }
}
