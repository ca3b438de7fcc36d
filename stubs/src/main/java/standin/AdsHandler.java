/*
 * Ad server part of the local stand-in server (standin.StandInServer), written from the calls of
 * the app's ad SDK (com.cyrovio.ads.request); it is not the ad service. Register it with
 * registerWith(server); state lives in memory. The SDK posts forms whose "params" field is JSON.
 *
 * It serves the ads it is given: offer(positionId, interactionType, target) offers one image ad
 * for that position (its material is a small generated PNG), putMaterial(name, bytes) serves any
 * other image (activity banners and logos too) at materialUrl(name).
 *   POST /fixed/app/getUser.do      -> {ret:1, userInfo:{userId, ...}}
 *   POST /fixed/app/adShow.do       -> the offered ad of params.positionId as {ret:1, bidId,
 *        position, creative{creativeId, interactionType, target, image{url,width,height}}, strategy,
 *        eventTracks (a monitoring url for the show and the click)}; {ret:0, msg} when none.
 *   POST /fixed/app/adTrack.do      -> records the event (101 impression, 1 click, 6 close); {ret:1}
 *   POST /fixed/app/adArrange.do    -> the platforms of params.spaceId: the platformAds a test gives,
 *        then the own platform ("self"), with that space as the default; {ret:1, requestId, ads, adConfig}
 *   POST /fixed/app/allianceReport.do -> records the report; {ret:1}
 *   GET  /standin/ads/material/<name> -> the image; /standin/ads/monitor?... records the call
 *   GET  /standin/ads/state -> offers, shows, tracked events and monitor calls.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class AdsHandler {
    public String baseUrl = "http://ads.example/";
    private final Map<String, JsonObject> offers = new HashMap<>();
    private final Map<String, byte[]> materials = new HashMap<>();
    private int bids;
    /** params of every adShow request, the tracked events (JSON of each) and monitor calls. */
    public final List<String> shows = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> monitorCalls = Collections.synchronizedList(new ArrayList<>());
    public final List<String> allianceReports = Collections.synchronizedList(new ArrayList<>());
    /** Ads of other platforms ({title:"youdao", url, imageUrl, ...}) that adArrange.do lists first. */
    public final List<JsonObject> platformAds = Collections.synchronizedList(new ArrayList<>());

    public void registerWith(StandInServer server) {
        server.register("/fixed/app/getUser.do", this::user);
        server.register("/fixed/app/adShow.do", this::show);
        server.register("/fixed/app/adTrack.do", this::track);
        server.register("/fixed/app/adArrange.do", this::arrange);
        server.register("/fixed/app/allianceReport.do", this::allianceReport);
        server.register("/standin/ads/material/", this::material);
        server.register("/standin/ads/monitor", this::monitor);
        server.register("/standin/ads/state", r -> Response.json(200, state()));
    }

    public String materialUrl(String name) {
        return baseUrl + "standin/ads/material/" + name;
    }

    public synchronized void putMaterial(String name, byte[] image) {
        materials.put(name, image);
    }

    /**
     * Offers an image ad at positionId: a tap does interactionType (1 opens the web page target)
     * with target (stored URL-encoded, as the SDK decodes it). Returns the ad's creative id.
     */
    public synchronized String offer(String positionId, int interactionType, String target) throws Exception {
        String creativeId = "creative-" + (offers.size() + 1);
        putMaterial(creativeId + ".png", png(320, 160));
        JsonObject image = new JsonObject();
        image.addProperty("url", materialUrl(creativeId + ".png"));
        image.addProperty("width", 320);
        image.addProperty("height", 160);
        JsonObject creative = new JsonObject();
        creative.addProperty("creativeId", creativeId);
        creative.addProperty("interactionType", interactionType);
        creative.addProperty("target", java.net.URLEncoder.encode(target, "UTF-8"));
        creative.addProperty("patternType", 1);
        creative.add("image", image);
        offers.put(positionId, creative);
        return creativeId;
    }

    public synchronized void withdraw(String positionId) {
        offers.remove(positionId);
    }

    /** The tracked events of one type (101 impression, 1 click, 6 close). */
    public List<JsonObject> events(int type) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (events) {
            for (JsonObject e : events) {
                if (e.has("event") && e.get("event").getAsInt() == type) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    private static JsonObject params(Request r) {
        String json = r.param("params");
        return json == null ? new JsonObject() : new JsonParser().parse(json).getAsJsonObject();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Response answer(int ret, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("msg", msg);
        return Response.json(200, o);
    }

    private Response user(Request r) {
        JsonObject p = params(r);
        JsonObject info = new JsonObject();
        String device = text(p, "androidId") != null ? text(p, "androidId") : text(p, "imei");
        info.addProperty("userId", "ad-user-" + (device == null ? "anonymous" : device));
        info.addProperty("ageLevel", 0);
        info.addProperty("gender", 0);
        info.addProperty("clientType", 1);
        info.addProperty("location", "");
        info.addProperty("hobby", "");
        JsonObject o = new JsonObject();
        o.addProperty("ret", 1);
        o.addProperty("msg", "ok");
        o.add("userInfo", info);
        return Response.json(200, o);
    }

    private synchronized Response show(Request r) {
        JsonObject p = params(r);
        String positionId = text(p, "positionId");
        shows.add(p.toString());
        JsonObject creative = offers.get(positionId);
        if (creative == null) {
            return answer(0, "no ad for " + positionId);
        }
        String bidId = "bid-" + (++bids);
        JsonObject position = new JsonObject();
        position.addProperty("positionId", positionId);
        position.addProperty("terminalType", 1);
        position.addProperty("type", 1);
        JsonObject strategy = new JsonObject();
        strategy.addProperty("strategyId", "strategy-1");
        strategy.addProperty("showAdLogo", 1);
        strategy.addProperty("showCloseLogo", 0);
        strategy.addProperty("duration", 0);
        strategy.addProperty("cacheExpire", 0);
        JsonArray tracks = new JsonArray();
        for (int event : new int[] {101, 1}) {
            JsonObject t = new JsonObject();
            t.addProperty("event", event);
            t.addProperty("notifyMethod", 0);
            t.addProperty("notifyUrl", baseUrl + "standin/ads/monitor?event=" + event + "&bid=" + bidId + "&model=%%model%%");
            tracks.add(t);
        }
        JsonObject o = new JsonObject();
        o.addProperty("ret", 1);
        o.addProperty("msg", "ok");
        o.addProperty("bidId", bidId);
        o.add("position", position);
        o.add("creative", creative);
        o.add("strategy", strategy);
        o.add("eventTracks", tracks);
        return Response.json(200, o);
    }

    private Response track(Request r) {
        JsonObject p = params(r);
        if (!p.has("event")) {
            return answer(-1, "no event");
        }
        p.remove("device");
        events.add(p);
        return answer(1, "ok");
    }

    private Response arrange(Request r) {
        JsonObject p = params(r);
        JsonObject self = new JsonObject();
        self.addProperty("title", "self");
        JsonArray ads = new JsonArray();
        synchronized (platformAds) {
            platformAds.forEach(ads::add);
        }
        ads.add(self);
        JsonObject config = new JsonObject();
        config.addProperty("slotId", text(p, "spaceId"));
        JsonObject o = new JsonObject();
        o.addProperty("ret", 1);
        o.addProperty("requestId", "arrange-" + System.nanoTime());
        o.addProperty("timestamp", System.currentTimeMillis());
        o.addProperty("success", true);
        o.add("ads", ads);
        o.add("adConfig", config);
        return Response.json(200, o);
    }

    private Response allianceReport(Request r) {
        allianceReports.add(params(r).toString());
        return answer(1, "ok");
    }

    private synchronized Response material(Request r) {
        byte[] image = materials.get(r.path.substring("/standin/ads/material/".length()));
        if (image == null) {
            return Response.json(404, StandInServer.error(404, "no material " + r.path));
        }
        return new Response(200, "image/png", image);
    }

    private Response monitor(Request r) {
        monitorCalls.add(r.params.toString());
        return new Response(200, "text/plain", new byte[0]);
    }

    private synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        JsonObject offered = new JsonObject();
        offers.forEach(offered::add);
        o.add("offers", offered);
        JsonArray s = new JsonArray();
        synchronized (shows) {
            shows.forEach(s::add);
        }
        o.add("shows", s);
        JsonArray e = new JsonArray();
        synchronized (events) {
            events.forEach(e::add);
        }
        o.add("events", e);
        JsonArray m = new JsonArray();
        synchronized (monitorCalls) {
            monitorCalls.forEach(m::add);
        }
        o.add("monitorCalls", m);
        return o;
    }

    /** A width x height PNG of one colour. */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0x3366cc);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
