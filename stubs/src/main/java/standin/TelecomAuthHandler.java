/*
 * Sign-in part of the local stand-in server (standin.StandInServer): a plain stand-in of the telecom
 * account server, written from the calls of the app's account SDK (cn.com.chinatelecom.account); it
 * is not the service. Everything is under /ctauth/ on any host (the SDK uses https://auth.example):
 *   GET  h5/{auto_login,login,error}.html, finger/{fingerprint_*,error}.html   the SDK's pages
 *   POST api/login          appId, userName (account, mobile or mobile@189.cn), password
 *                           -> {result 0, msg, paras: AES(app secret, result JSON), sign: md5(paras + secret)}
 *                              or {result -10001, msg} for a wrong password or an unknown user
 *   POST api/preGetMobile   -> access code of the SIM's account (setSim), else result -720001
 *   POST api/networkAuth    authParams {appId, key: AES(secret, k), paras: AES(k, {accessCode})} -> AES(k, result JSON)
 *   POST api/gatewayLogin   -> the SIM's account {result, accessToken, userId, userName, mobileName, openId}
 *   POST api/userInfo       appId, clientType, format, version, paras (AES(secret, "accessToken=..")), sign
 *   POST api/qrCodeLogin    accessToken, qrCode -> {result, msg}; confirmed codes in qrConfirmed
 *   POST api/log            recorded in log
 *   POST finger/api/{registerOrder,reportRegister,status,authOrder,reportAuth,cancelOrder}
 *                           fingerprint registrations per id (openId param): a device key, an ifaa token,
 *                           one-time challenges; reportAuth checks HMAC-SHA256(device key, challenge) and
 *                           issues a new access token.
 * AES is AES/ECB/PKCS5Padding keyed with MD5 of the secret, Base64. Sign-in results carry result,
 * accessToken, openId (UUID of the lower-case account, as MailApiHandler's getUserInfo), expiresIn,
 * timeStamp, loginMode, desenPhone. Tokens are also issued through MailApiHandler.issueLoginToken,
 * so MailAPI resolves them to the account.
 * The user: addUser(account, mobile, password) or the settings telecom.user / telecom.mobile /
 * telecom.password (com.cn21.msclib.Helper: -Dstandin.telecom.user=... or standin.properties); the
 * app id and key are Helper's sa4569 / sa5478. Register with registerWith(server).
 */
package standin;

import com.cn21.msclib.Helper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class TelecomAuthHandler implements StandInServer.Handler {

    static final long TOKEN_SECONDS = 7200;

    public static final class User {
        public final String account, mobile, password, openId;

        User(String account, String mobile, String password) {
            this.account = account;
            this.mobile = mobile;
            this.password = password;
            this.openId = UUID.nameUUIDFromBytes(account.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        }

        long userId() {
            return Math.abs((long) account.toLowerCase(Locale.ROOT).hashCode());
        }
    }

    private final MailApiHandler mailApi;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>(), accessCodes = new HashMap<>();
    /** Fingerprint registrations: id -> device key, id -> ifaa token; pending challenges "reg:id" / "auth:id". */
    private final Map<String, String> deviceKeys = new HashMap<>(), ifaaTokens = new HashMap<>(), challenges = new HashMap<>();
    private User sim;
    public final List<Map<String, String>> log = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> qrConfirmed = Collections.synchronizedMap(new HashMap<>());
    private final SecureRandom random = new SecureRandom();

    /** mailApi: where issued tokens are also registered (may be null). */
    public TelecomAuthHandler(MailApiHandler mailApi) {
        this.mailApi = mailApi;
        String account = Helper.value("telecom.user");
        if (!account.isEmpty()) {
            addUser(account, Helper.value("telecom.mobile"), Helper.value("telecom.password"));
        }
    }

    public void registerWith(StandInServer server) {
        server.register("/ctauth/", this);
    }

    public synchronized User addUser(String account, String mobile, String password) {
        User u = new User(account, mobile, password);
        users.add(u);
        return u;
    }

    /** The account whose SIM the carrier network sees (pre-fetch, network and gateway sign-in); null: none. */
    public synchronized void setSim(String accountOrMobile) {
        sim = accountOrMobile == null ? null : find(accountOrMobile);
    }

    /** Whether id has a fingerprint registration. */
    public synchronized boolean fingerRegistered(String id) {
        return deviceKeys.containsKey(id);
    }

    private User find(String name) {
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (User u : users) {
            if (u.account.equalsIgnoreCase(n) || n.equals(u.mobile) || n.equals(u.mobile + "@189.cn") || n.equals(u.openId)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public synchronized Response handle(Request r) throws Exception {
        String path = r.path.substring("/ctauth/".length());
        if (path.endsWith(".html")) {
            return page(path);
        }
        String appId = r.param("appId");
        if (!path.equals("api/log") && !path.equals("api/networkAuth") && !Helper.value("sa4569").equals(appId)) {
            return json(obj("result", -7001, "msg", "unknown app"));
        }
        switch (path) {
            case "api/login": {
                User u = find(r.param("userName"));
                if (u == null || !u.password.equals(r.param("password"))) {
                    return json(obj("result", -10001, "msg", "wrong account or password"));
                }
                String paras = aes(Cipher.ENCRYPT_MODE, secret(), signIn(u, "password").toString());
                return json(obj("result", 0, "msg", "", "paras", paras, "sign", StandInServer.md5Hex(paras + secret())));
            }
            case "api/preGetMobile": {
                if (sim == null) {
                    return json(obj("result", -720001, "msg", "not on the carrier's data network"));
                }
                String code = newToken();
                accessCodes.put(code, sim);
                return json(obj("result", 0, "msg", "", "accessCode", code, "expiredTime", 300,
                        "number", masked(sim.mobile), "operatorType", "CT"));
            }
            case "api/networkAuth": {
                JsonObject p = new JsonParser().parse(String.valueOf(r.param("authParams"))).getAsJsonObject();
                if (!Helper.value("sa4569").equals(p.get("appId").getAsString())) {
                    return json(obj("result", -7001, "msg", "unknown app"));
                }
                String key = aes(Cipher.DECRYPT_MODE, secret(), p.get("key").getAsString());
                JsonObject paras = new JsonParser().parse(aes(Cipher.DECRYPT_MODE, key, p.get("paras").getAsString())).getAsJsonObject();
                User u = accessCodes.remove(paras.get("accessCode").getAsString());
                if (u == null) {
                    return json(obj("result", -710001, "msg", "access code not valid"));
                }
                return new Response(200, "text/plain;charset=UTF-8",
                        aes(Cipher.ENCRYPT_MODE, key, signIn(u, "network").toString()).getBytes(StandardCharsets.UTF_8));
            }
            case "api/gatewayLogin": {
                if (sim == null) {
                    return json(obj("result", -71006, "msg", "not on the carrier's data network"));
                }
                JsonObject o = signIn(sim, "gateway");
                o.addProperty("userId", String.valueOf(sim.userId()));
                o.addProperty("userName", sim.account);
                o.addProperty("mobileName", sim.mobile);
                return json(o);
            }
            case "api/userInfo": {
                String paras = r.param("paras");
                if (!StandInServer.md5Hex(appId + r.param("clientType") + r.param("format") + r.param("version") + paras
                        + secret()).equalsIgnoreCase(String.valueOf(r.param("sign")))) {
                    return json(obj("result", -7002, "msg", "signature refused"));
                }
                Map<String, String> values = new HashMap<>();
                StandInServer.parseQuery(aes(Cipher.DECRYPT_MODE, secret(), paras), values);
                User u = tokens.get(values.get("accessToken"));
                if (u == null) {
                    return json(obj("result", -7003, "msg", "access token not valid"));
                }
                return json(obj("result", 0, "msg", "", "userId", u.userId(), "userName", u.account, "emailName", u.account,
                        "moblieName", u.mobile, "mobileList", u.mobile, "openId", u.openId, "status", 0));
            }
            case "api/qrCodeLogin": {
                User u = byToken(r.param("accessToken"));
                if (u == null || r.param("qrCode") == null) {
                    return json(obj("result", -7003, "msg", "access token not valid"));
                }
                qrConfirmed.put(r.param("qrCode"), u.account);
                return json(obj("result", 0, "msg", ""));
            }
            case "api/getMobileByImsi": {
                if (sim == null || r.param("imsi") == null) {
                    return json(obj("result", -720001, "msg", "not on the carrier's data network"));
                }
                return json(obj("result", 0, "msg", "", "mdn", sim.mobile, "mobile", sim.mobile,
                        "lastUpdateTime", String.valueOf(System.currentTimeMillis())));
            }
            case "api/log":
                log.add(new HashMap<>(r.params));
                return json(obj("result", 0, "msg", ""));
            default:
                return path.startsWith("finger/api/") ? finger(path.substring(11), r)
                        : Response.json(404, StandInServer.error(404, "no stand-in for " + r.path));
        }
    }

    private Response finger(String call, Request r) throws Exception {
        String id = r.param("openId");
        if (id == null || id.isEmpty()) {
            return json(obj("result", -1, "msg", "openId is required"));
        }
        switch (call) {
            case "registerOrder": {
                String c = newToken();
                challenges.put("reg:" + id, c);
                return json(obj("result", 0, "msg", "", "server_response", c));
            }
            case "reportRegister": {
                JsonObject answer = answer(r);
                if (!answer.get("challenge").getAsString().equals(challenges.remove("reg:" + id))) {
                    return json(obj("result", -1, "msg", "no such registration order"));
                }
                deviceKeys.put(id, answer.get("key").getAsString());
                ifaaTokens.put(id, newToken());
                return json(obj("result", 0, "msg", "", "token", ifaaTokens.get(id)));
            }
            case "status":
                return json(obj("result", 0, "msg", "", "applyState", deviceKeys.containsKey(id) ? 1 : 0,
                        "ifaaToken", ifaaTokens.get(id)));
            case "authOrder": {
                if (!deviceKeys.containsKey(id) || !ifaaTokens.get(id).equals(r.param("ifaaToken"))) {
                    return json(obj("result", -1, "msg", "not registered"));
                }
                String c = newToken();
                challenges.put("auth:" + id, c);
                return json(obj("result", 0, "msg", "", "server_response", c));
            }
            case "reportAuth": {
                JsonObject answer = answer(r);
                String c = challenges.remove("auth:" + id);
                if (c == null || !deviceKeys.containsKey(id) || !c.equals(answer.get("challenge").getAsString())) {
                    return json(obj("result", -1, "msg", "no such sign-in order", "authResult", false));
                }
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(deviceKeys.get(id).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                StringBuilder sign = new StringBuilder();
                for (byte b : mac.doFinal(c.getBytes(StandardCharsets.UTF_8))) {
                    sign.append(String.format("%02x", b));
                }
                User u = tokens.containsKey(r.param("accessToken")) ? tokens.get(r.param("accessToken")) : find(id);
                if (u == null || !MessageDigest.isEqual(sign.toString().getBytes(StandardCharsets.UTF_8),
                        answer.get("sign").getAsString().getBytes(StandardCharsets.UTF_8))) {
                    return json(obj("result", 0, "msg", "fingerprint sign-in refused", "authResult", false));
                }
                JsonObject o = signIn(u, "finger");
                o.addProperty("authResult", true);
                return json(o);
            }
            case "cancelOrder":
                deviceKeys.remove(id);
                ifaaTokens.remove(id);
                return json(obj("result", 0, "msg", "", "server_response", "dereg", "cancleState", 1));
            default:
                return Response.json(404, StandInServer.error(404, "no stand-in for " + r.path));
        }
    }

    private static JsonObject answer(Request r) {
        return new JsonParser().parse(new String(Base64.getDecoder().decode(String.valueOf(r.param("result"))),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A sign-in of u: a new access token and the result the SDK hands to the app. */
    private JsonObject signIn(User u, String mode) {
        String token = mailApi != null ? mailApi.issueLoginToken(u.account) : newToken();
        tokens.put(token, u);
        return obj("result", 0, "msg", "", "accessToken", token, "openId", u.openId, "expiresIn", TOKEN_SECONDS,
                "timeStamp", System.currentTimeMillis(), "loginMode", mode, "desenPhone", masked(u.mobile), "status", "0");
    }

    /** The user of a sign-in token, also of one issued through MailAPI (its loginTokens). */
    private User byToken(String token) {
        JsonElement issued = mailApi == null || token == null ? null : mailApi.get(null, "loginTokens");
        issued = issued == null ? null : issued.getAsJsonObject().get(token);
        return tokens.containsKey(token) ? tokens.get(token) : issued == null ? null : find(issued.getAsString());
    }

    private static String masked(String mobile) {
        return mobile == null || mobile.length() != 11 ? String.valueOf(mobile) : mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static String secret() {
        return Helper.value("sa5478");
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** AES/ECB/PKCS5 keyed with MD5(secret); encrypting gives Base64, decrypting takes it. */
    static String aes(int mode, String secret, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }

    private static Response json(JsonObject o) {
        return Response.json(200, o);
    }

    /** The SDK's pages: sign-in with account and password, and the fingerprint steps. */
    private static Response page(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body;
        if (path.startsWith("h5/") && (name.equals("login.html") || name.equals("auto_login.html"))) {
            body = "<form onsubmit='return go()'><input id=u placeholder='account or mobile'>"
                    + "<input id=p type=password><button>Sign in</button></form><p id=m></p><script>"
                    + "var b=window['']||window.JSKitOnClient;function go(){var i=JSON.parse(b.getClientInitData()||'{}');"
                    + "fetch('../api/login',{method:'POST',body:new URLSearchParams({appId:i.appkey,userName:u.value,password:p.value})})"
                    + ".then(function(r){return r.text()}).then(function(t){var o=JSON.parse(t);"
                    + "if(o.result==0){b.loginSuccess(t)}else{b.methodWithJsonPara(JSON.stringify({result:-5000,msg:o.msg}))}});return false}"
                    + "function checkUserLogin(){m.textContent='This account is signed in already.'}</script>";
        } else if (path.startsWith("finger/") && name.startsWith("fingerprint_")) {
            String action = name.equals("fingerprint_login.html") ? "doAuthFingerprint()"
                    : name.equals("fingerprint_set_system.html") ? "setSystemFingerprint(2)"
                    : name.equals("fingerprint_set.html") ? "deRegFinger()" : "registerFingerprint()";
            body = "<button onclick='b." + action + "'>Fingerprint</button><button onclick='b.endFinger(1)'>Cancel</button>"
                    + "<p id=m></p><script>var b=window.JSKitOnClient;function m_(t){m.textContent=t}"
                    + "var fingerprintLogin={callBackAuthFinger:function(c){c=='0'?b.endFinger(6):m_('code '+c)},"
                    + "callBackDeregFinger:function(c){c=='0'?b.endFinger(8):m_('code '+c)}};"
                    + "function callBackRegisterFinger(c){c=='0'?b.endFinger(6):m_('code '+c)}"
                    + "function callBackFingerStatus(c){m_('status '+c)}function sdkRegisterFingerprint(){b.registerFingerprint()}"
                    + "function sdkPrintToOpenFingerprint(){b.registerFingerprint()}</script>";
        } else if (name.equals("error.html")) {
            body = "<p>The page could not be loaded.</p>";
        } else {
            return Response.html(404, "<p>No such page.</p>");
        }
        return Response.html(200, "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Sign in</title></head><body>"
                + body + "</body></html>");
    }
}
