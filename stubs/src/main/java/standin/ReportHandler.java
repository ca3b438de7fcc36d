/*
 * Statistics part of the local stand-in server (standin.StandInServer), written from the calls of
 * the app's report senders (com.cyrovio.mailapp.report.BaseReportAction and its subclasses) and of
 * com.cn21.sdk.ecloud.netapi.impl.ReportServiceAgent; it is not the service. Register it with
 * registerWith(server); what it receives is kept in memory.
 *
 * App reports: form POSTs to /report/<call>.do, call one of clientStartStat, addUserStat,
 * ChangeCountStat, netFlowStat, smsToClient, activeBehaviourStat; each carries the headers appKey,
 * timestamp and appSignature = HMAC-SHA1 (app secret) of "appKey=<key>&timestamp=<timestamp>"
 * (the MailAPI app signature) and a non-empty version. Answer {code:0, message:"ok"}; a refused
 * signature gets code 403, a missing version code 400, an unknown call HTTP 404.
 * SDK reports: POST /report/sdk/reportSdkAction.do with appKey and report (JSON with clientInfo);
 * answer 200, or 400 with <error><code/><message/></error>.
 * GET /standin/report/state lists what was received, oldest first.
 */
package standin;

import com.cn21.msclib.Helper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class ReportHandler {
    static final List<String> CALLS = Arrays.asList("clientStartStat", "addUserStat", "ChangeCountStat",
            "netFlowStat", "smsToClient", "activeBehaviourStat");

    /** "call {sorted params}" of every accepted report, oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public void registerWith(StandInServer server) {
        server.register("/report/", this::report);
        server.register("/report/sdk/reportSdkAction.do", this::sdkReport);
        server.register("/standin/report/state", r -> {
            JsonArray a = new JsonArray();
            synchronized (received) {
                received.forEach(a::add);
            }
            return Response.json(200, a);
        });
    }

    /** The accepted reports of one call. */
    public List<String> received(String call) {
        List<String> list = new ArrayList<>();
        synchronized (received) {
            for (String s : received) {
                if (s.startsWith(call + " ")) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    private Response report(Request r) throws Exception {
        String call = r.path.substring("/report/".length()).replaceFirst("\\.do$", "");
        if (!CALLS.contains(call)) {
            return Response.json(404, StandInServer.error(404, "no report call " + r.path));
        }
        if (!appSigned(r)) {
            return Response.json(200, result(403, "app signature refused"));
        }
        String version = r.param("version");
        if (version == null || version.isEmpty()) {
            return Response.json(200, result(400, "version missing"));
        }
        received.add(call + " " + new TreeMap<>(r.params));
        return Response.json(200, result(0, "ok"));
    }

    private Response sdkReport(Request r) {
        try {
            JsonObject report = new JsonParser().parse(String.valueOf(r.param("report"))).getAsJsonObject();
            if (!report.has("clientInfo")) {
                throw new IllegalArgumentException("no clientInfo");
            }
            received.add("reportSdkAction " + report);
            return new Response(200, "text/xml;charset=UTF-8",
                    "<result><code>0</code></result>".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return new Response(400, "text/xml;charset=UTF-8", ("<error><code>400</code><message>InvalidReport</message></error>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean appSigned(Request r) throws Exception {
        String appKey = r.header("appKey");
        String timestamp = r.header("timestamp");
        String given = r.header("appSignature");
        if (!Helper.value("sa0713").equals(appKey) || timestamp == null || given == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Helper.value("sa0913").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] sum = mac.doFinal(("appKey=" + appKey + "&timestamp=" + timestamp).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sum) {
            hex.append(String.format("%02x", b));
        }
        String b64 = Base64.getEncoder().encodeToString(sum);
        given = given.trim();
        return given.equalsIgnoreCase(hex.toString()) || given.equals(b64) || given.equals(b64.replace("=", ""));
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }
}
