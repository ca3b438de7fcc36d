/*
 * Mail-collecting ("agency") part of the local stand-in server (standin.StandInServer), written
 * from the calls of com.cn21.android.utils.RemoteApiClient, MailSetAgencyActivity and
 * MailSetAgencyManagmentActivity; it is not the service. Register it with registerWith(server).
 *
 * POST /agency/{mail,account}/key (no body) answers the Base64 of this server's key. POST
 * /agency/{mail,account}/command takes the form of RemoteApiClient.sendCommand with
 * "Authorization: Basic " + Base64(prefix + key); passwords come as Base64(prefix + password).
 * The answer is text: "result:" + a code, or for list "result:" + the record list that
 * ParsedRecordList parses ("1$" + records joined by "$", each
 * true&name&activate(0|1)&interval&{B}server&port&keepmail&created&server&history).
 * A create or modify first tries a POP3 login to popserver:popport with popcount and the password.
 * Codes: 1009 created/modified, 1011 deleted, 1020 six agencies already, 1010 no such agency,
 * 1008 the POP3 login failed, 1001 no session (mainpassword), 1007 anything else refused. A wrong key gets HTTP 401.
 * GET /standin/agency/state?maincount= lists an account's agencies as JSON. State is in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class AgencyHandler {
    static final String PREFIX = "YOUR_API_USER:YOUR_API_SECRET";

    static class Agency {
        String name, password, activate, keepMail, interval, server, port, history;
        long created;
    }

    private final String key = UUID.randomUUID().toString();
    private final Map<String, List<Agency>> agencies = new HashMap<>();

    public void registerWith(StandInServer server) {
        server.register("/agency/", this::handle);
        server.register("/standin/agency/state", this::state);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static Response text(int status, String body) {
        return new Response(status, "text/plain;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The password inside Base64(prefix + password), or null when it is not that. */
    private static String password(String sent) {
        try {
            String s = new String(Base64.getMimeDecoder().decode(sent), StandardCharsets.UTF_8);
            return s.startsWith(PREFIX) ? s.substring(PREFIX.length()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean field(String s) {
        return s != null && !s.isEmpty() && !s.contains("&") && !s.contains("$");
    }

    private static boolean number(String s) {
        return s != null && s.matches("\\d{1,6}");
    }

    private synchronized Response handle(Request r) {
        if (r.path.endsWith("/key")) {
            return text(200, b64(key));
        }
        if (!r.path.endsWith("/command")) {
            return text(404, "");
        }
        if (!("Basic " + b64(PREFIX + key)).equals(r.header("Authorization"))) {
            return text(401, "");
        }
        String command = r.param("command"), main = r.param("maincount");
        if (command == null || main == null || main.isEmpty()) {
            return text(200, "result:1007");
        }
        String session = r.param("mainpassword") == null ? null : password(r.param("mainpassword"));
        if (session == null || session.isEmpty() || "null".equals(session)) {
            return text(200, "result:1001");
        }
        List<Agency> list = agencies.computeIfAbsent(main, k -> new ArrayList<>());
        int index = number(r.param("id")) ? Integer.parseInt(r.param("id")) : -1;
        switch (command) {
        case "list":
            StringBuilder sb = new StringBuilder("result:1");
            for (Agency a : list) {
                sb.append("$true&").append(a.name).append('&').append("true".equals(a.activate) ? 1 : 0).append('&')
                        .append(Integer.parseInt(a.interval)).append("&{B}").append(b64(a.server)).append('&')
                        .append(a.port).append('&').append(a.keepMail).append('&').append(a.created).append('&')
                        .append(a.server).append('&').append(a.history);
            }
            return text(200, sb.toString());
        case "delete":
            if (index < 0 || index >= list.size()) {
                return text(200, "result:1010");
            }
            list.remove(index);
            return text(200, "result:1011");
        case "create":
        case "modify":
            Agency a;
            if (command.equals("create")) {
                if (list.size() >= 6) {
                    return text(200, "result:1020");
                }
                a = new Agency();
            } else if (index >= 0 && index < list.size()) {
                a = list.get(index);
            } else {
                return text(200, "result:1010");
            }
            String password = r.param("password") == null ? null : password(r.param("password"));
            if (!field(r.param("popcount")) || password == null || password.isEmpty() || !number(r.param("interval"))
                    || !number(r.param("popport")) || !field(r.param("popserver")) || !field(r.param("history"))
                    || !field(r.param("activate")) || !field(r.param("keepmail"))) {
                return text(200, "result:1007");
            }
            if (!popLogin(r.param("popserver"), r.param("popport"), r.param("popcount"), password)) {
                return text(200, "result:1008");
            }
            a.name = r.param("popcount");
            a.password = password;
            a.activate = r.param("activate");
            a.keepMail = r.param("keepmail");
            a.interval = r.param("interval");
            a.port = r.param("popport");
            a.server = r.param("popserver");
            a.history = r.param("history");
            if (a.created == 0) {
                a.created = System.currentTimeMillis();
                list.add(a);
            }
            return text(200, "result:1009");
        default:
            return text(200, "result:1007");
        }
    }

    /** Whether the POP3 server takes the user and password (a plain POP3 login, then quit). */
    private static boolean popLogin(String server, String port, String user, String password) {
        try {
            Store store = Session.getInstance(new Properties()).getStore("pop3");
            store.connect(server, Integer.parseInt(port), user, password);
            store.close();
            return true;
        } catch (MessagingException e) {
            return false;
        }
    }

    private synchronized Response state(Request r) {
        JsonArray out = new JsonArray();
        for (Agency a : agencies.getOrDefault(String.valueOf(r.param("maincount")), new ArrayList<>())) {
            JsonObject o = new JsonObject();
            o.addProperty("name", a.name);
            o.addProperty("activate", a.activate);
            o.addProperty("interval", a.interval);
            o.addProperty("server", a.server);
            o.addProperty("port", a.port);
            o.addProperty("history", a.history);
            out.add(o);
        }
        return Response.json(200, out);
    }
}
