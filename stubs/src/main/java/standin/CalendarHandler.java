/*
 * Calendar part of the local stand-in server (standin.StandInServer), written from the app's calls;
 * it is not the service. Under /calendar/api/ it answers the calendar API of
 * calendar.service.http.CalendarApiClient and CalendarRequestClient: an access token per account,
 * the account's labels, the title analysis and the meeting reply. Under /caldav/ it forwards the
 * request as it came (method, headers, body) to the CalDAV stand-in, radicale
 * (stubs/radicale/start.sh; address in standin.caldav.url, default http://127.0.0.1:5232), and
 * returns its answer. Register it with registerWith(server).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class CalendarHandler implements StandInServer.Handler {
    /** Request headers passed on to the CalDAV server. */
    private static final String[] FORWARDED = {"Authorization", "Depth", "If-Match", "If-None-Match", "Content-Type", "Prefer"};
    private static final Set<String> RESTRICTED = Set.of("content-length", "host", "connection");

    private final String caldavUrl = System.getProperty("standin.caldav.url", "http://127.0.0.1:5232");
    private final HttpClient client = HttpClient.newHttpClient();
    /** Access token -> account. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public void registerWith(StandInServer server) {
        server.register("/calendar/api/", this);
        server.register("/caldav/", this);
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.path.startsWith("/caldav/")) {
            return forward(request);
        }
        String call = request.path.substring("/calendar/api/".length());
        if (call.equals("getAccessToken.do")) {
            String account = request.param("emailAccount");
            if (account == null || request.param("password") == null || request.param("appKey") == null) {
                return Response.json(200, reply(1, "missing account, password or app key"));
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            JsonObject o = reply(0, "ok");
            o.addProperty("accessToken", token);
            o.addProperty("expiresIn", 7200);
            return Response.json(200, o);
        }
        if (call.equals("receiveSchedule.do")) {
            return Response.json(200, reply(10000, "success"));
        }
        if (request.header("accessToken") == null || !tokens.containsKey(request.header("accessToken"))) {
            return Response.json(200, reply(2, "no access token"));
        }
        if (call.equals("getUserLabels.do")) {
            JsonObject o = reply(0, "ok");
            JsonArray data = new JsonArray();
            data.add(label("1", "工作", "#3d8fc5"));
            data.add(label("2", "生活", "#f5a623"));
            o.add("data", data);
            return Response.json(200, o);
        }
        if (call.equals("analyseTitle.do")) {
            return Response.json(200, analyse(request.param("title")));
        }
        return Response.json(404, reply(404, "unknown call " + call));
    }

    private static JsonObject reply(int result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject label(String id, String name, String color) {
        JsonObject o = new JsonObject();
        o.addProperty("labelId", id);
        o.addProperty("labelName", name);
        o.addProperty("labelType", 0);
        o.addProperty("color", color);
        return o;
    }

    /** A time of day written "H:mm" or "H点" in the text gives today at that time; the rest is the title. */
    private static JsonObject analyse(String text) {
        JsonObject o = reply(0, "ok");
        JsonObject data = new JsonObject();
        String title = text == null ? "" : text;
        Matcher m = Pattern.compile("(\\d{1,2})(?::(\\d{2})|点)").matcher(title);
        if (m.find() && Integer.parseInt(m.group(1)) < 24) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
            c.set(Calendar.MINUTE, m.group(2) != null ? Integer.parseInt(m.group(2)) : 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            data.addProperty("extractTimeStamp", c.getTimeInMillis());
            title = (title.substring(0, m.start()) + title.substring(m.end())).trim();
        }
        data.addProperty("extractTitle", title);
        o.add("data", data);
        return o;
    }

    private Response forward(Request request) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(caldavUrl + request.path))
                .method(request.method, HttpRequest.BodyPublishers.ofByteArray(request.body));
        for (String name : FORWARDED) {
            String value = request.header(name);
            if (value != null && !RESTRICTED.contains(name.toLowerCase())) {
                b.header(name, value);
            }
        }
        HttpResponse<byte[]> r = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        Response response = new Response(r.statusCode(), r.headers().firstValue("Content-Type").orElse("text/plain"), r.body());
        r.headers().firstValue("ETag").ifPresent(v -> response.headers.put("ETag", v));
        return response;
    }
}
