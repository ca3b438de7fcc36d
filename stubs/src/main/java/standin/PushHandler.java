/*
 * Push part of the local stand-in server (standin.StandInServer), written from the calls of
 * com.cn21.push.netapi.client.PushApi and com.cn21.push.mqtt.MqttAsyncClientManager; it is not the
 * service. Register it with registerWith(server); state lives in memory.
 *
 * HTTP (form POSTs under /push/api/, each with appId, timestamp and sign = lower-case hex
 * HMAC-SHA1, keyed with the app key, of the other fields sorted by name as k=v&...):
 *   register(deviceId, ...)        -> {code:0, message, openId, keepalive, urlServer:{ip, port, user, password}}
 *   updateServer(openId, deviceId) -> the same answer for that openId
 *   bind(openId, mobile) / unbind(openId, mobile) -> {code:0, message}
 *   report(openId, msgId, result)  -> {code:0, message}
 * A wrong appId or sign gets code 403, an unknown openId code 404. urlServer names the MQTT broker:
 * system properties standin.mqtt.host (default 127.0.0.1) and standin.mqtt.port (default 1883).
 *
 * MQTT side: pushNewMail(...) (or POST /standin/push/newmail with account, from, subject, folder)
 * publishes a new-mail push with QoS 1 to "push/<appId>/<openId>" of every device bound to the
 * account; acks the devices publish to "ack/<appId>/<openId>" are collected in acks once
 * listenForAcks() ran. GET /standin/push/state shows devices, bindings and acks.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class PushHandler {
    private final long appId;
    private final String appKey;
    /** deviceId -> openId */
    private final Map<String, String> devices = new LinkedHashMap<>();
    /** openId -> bound accounts */
    private final Map<String, Set<String>> bindings = new LinkedHashMap<>();
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> acks = Collections.synchronizedList(new ArrayList<>());
    private long lastMsgId = System.currentTimeMillis();
    private MqttClient publisher;

    /** appId and appKey: the app's credentials at the push server. */
    public PushHandler(long appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void registerWith(StandInServer server) {
        server.register("/push/api/", this::api);
        server.register("/standin/push/newmail", r -> Response.json(200, obj("published",
                pushNewMail(r.param("account"), r.param("from"), r.param("subject"), r.param("folder")))));
        server.register("/standin/push/state", r -> Response.json(200, state()));
    }

    private synchronized Response api(Request r) throws Exception {
        String call = r.path.substring(r.path.lastIndexOf('/') + 1);
        received.add(call + " " + r.params);
        if (!String.valueOf(appId).equals(r.param("appId")) || !sign(r.params).equals(r.param("sign"))) {
            return Response.json(200, result(403, "appId or sign refused"));
        }
        String openId = r.param("openId");
        if (call.equals("register")) {
            String deviceId = r.param("deviceId");
            openId = devices.computeIfAbsent(deviceId == null ? UUID.randomUUID().toString() : deviceId,
                    d -> UUID.randomUUID().toString().replace("-", ""));
            bindings.computeIfAbsent(openId, o -> new LinkedHashSet<>());
            return Response.json(200, registration(openId));
        }
        if (openId == null || !bindings.containsKey(openId)) {
            return Response.json(200, result(404, "unknown openId"));
        }
        switch (call) {
            case "updateServer":
                return Response.json(200, registration(openId));
            case "bind":
                bindings.get(openId).add(String.valueOf(r.param("mobile")).toLowerCase());
                return Response.json(200, result(0, "ok"));
            case "unbind":
                bindings.get(openId).remove(String.valueOf(r.param("mobile")).toLowerCase());
                return Response.json(200, result(0, "ok"));
            case "report":
                return Response.json(200, result(0, "ok"));
            default:
                return Response.json(404, result(404, "no push call " + call));
        }
    }

    /** Publishes a new-mail push to every device bound to account; returns how many. */
    public int pushNewMail(String account, String from, String subject, String folder) throws MqttException {
        List<String> targets = new ArrayList<>();
        JsonObject message = new JsonObject();
        synchronized (this) {
            for (Map.Entry<String, Set<String>> e : bindings.entrySet()) {
                if (account != null && e.getValue().contains(account.toLowerCase())) {
                    targets.add(e.getKey());
                }
            }
            JsonObject data = obj("account", account, "from", from, "subject", subject);
            if (folder != null) {
                data.addProperty("folder", folder);
            }
            message.addProperty("msgId", ++lastMsgId);
            message.addProperty("overdueTime", 86400);
            message.addProperty("dispatch", 0);
            message.addProperty("msgType", "newmail");
            message.addProperty("title", from);
            message.addProperty("content", subject);
            message.addProperty("data", data.toString());
        }
        for (String openId : targets) {
            MqttMessage m = new MqttMessage(message.toString().getBytes(StandardCharsets.UTF_8));
            m.setQos(1);
            publisher().publish("push/" + appId + "/" + openId, m);
        }
        return targets.size();
    }

    /** Starts collecting the devices' acks ("<topic> <payload>") in acks. */
    public void listenForAcks() throws MqttException {
        publisher().subscribe("ack/" + appId + "/+", 1, (topic, m) -> acks.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
    }

    /** Disconnects from the broker. */
    public synchronized void close() throws MqttException {
        if (publisher != null) {
            publisher.disconnect();
            publisher.close();
            publisher = null;
        }
    }

    private synchronized MqttClient publisher() throws MqttException {
        if (publisher != null && !publisher.isConnected()) {
            publisher.close(); // the broker went away (restarted): connect anew
            publisher = null;
        }
        if (publisher == null) {
            MqttClient c = new MqttClient("tcp://" + mqttHost() + ":" + mqttPort(), "standin-push-" + appId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            c.connect(options);
            publisher = c;
        }
        return publisher;
    }

    private static String mqttHost() {
        return System.getProperty("standin.mqtt.host", "127.0.0.1");
    }

    private static int mqttPort() {
        return Integer.getInteger("standin.mqtt.port", 1883);
    }

    private JsonObject registration(String openId) {
        JsonObject o = result(0, "ok");
        o.addProperty("openId", openId);
        o.addProperty("keepalive", 60);
        o.add("urlServer", obj("ip", mqttHost(), "port", String.valueOf(mqttPort()), "user", "", "password", ""));
        return o;
    }

    private synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        o.add("devices", StandInServer.GSON.toJsonTree(devices));
        o.add("bindings", StandInServer.GSON.toJsonTree(bindings));
        JsonArray a = new JsonArray();
        synchronized (acks) {
            acks.forEach(a::add);
        }
        o.add("acks", a);
        return o;
    }

    private String sign(Map<String, String> params) throws Exception {
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JsonObject result(int code, String message) {
        return obj("code", code, "message", message);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }
}
