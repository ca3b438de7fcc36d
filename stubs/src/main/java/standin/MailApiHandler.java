/*
 * MailAPI part of the local stand-in server (standin.StandInServer), written from the calls of
 * com.cyrovio.mailapp.mailapi.MailApiClient, BaseMailApiClient and ScheduleSignAgent. It is not
 * the service. It issues access tokens (/mailApi/api/getAccessToken.do, app key and app signature
 * checked) and checks them on every call (token bound to the account, HMAC-SHA1 signature over
 * token, path and Date, Date within 15 minutes); account-less calls carry an app signature.
 * Answers come from in-memory state: what a call stores, a later call returns. Data that only the
 * real service's back office creates (grades, signets, service accounts, ads, flow orders, login
 * tokens of the sign-in service, ...) starts empty and is put in with put()/issueLoginToken() or
 * through /standin/mailapi/state?account=&key= (GET reads, POST stores the JSON body). Tests can
 * end an account's tokens early (expireTokens) or make the next call of a path fail (failNext).
 */
package standin;

import com.cn21.msclib.Helper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class MailApiHandler {

    interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    /** A refused call: HTTP status and the MailAPI errorCode of its ErrorResponse. */
    static class Refused extends Exception {
        final int status, code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    class Call {
        Request req;
        String account;

        String p(String name) { return req.param(name); }

        String need(String name) throws Refused {
            String v = p(name);
            if (v == null || v.isEmpty()) {
                throw new Refused(400, 2, name + " is required");
            }
            return v;
        }

        long l(String name, long def) {
            try {
                return Long.parseLong(p(name));
            } catch (Exception e) {
                return def;
            }
        }

        JsonObject acct() throws Refused {
            if (account == null) {
                throw new Refused(400, 2, "this call needs an account");
            }
            return account(account);
        }

        String base() {
            return "https://" + req.host + "/mailApi";
        }
    }

    private static final long TOKEN_SECONDS = 7200;
    private static final long DEFAULT_QUOTA = 2L * 1024 * 1024 * 1024;

    private final JsonObject global = new JsonObject();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, String[]> tickets = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    private long lastId = 1000;

    public MailApiHandler() {
        defineAccountCalls();
        defineAttachmentCalls();
        defineAppCalls();
    }

    void registerWith(StandInServer server) {
        server.register("/mailApi/", this::handle);
        server.register("/standin/mailapi/state", this::state);
        server.register("/activities/common/hasActivityOnline", r -> Response.json(200,
                obj("code", bool(global, "activityOnline") ? 0 : 1, "message", "")));
    }

    /** Stores value under key for the account, or app-wide when account is null. */
    public synchronized void put(String account, String key, JsonElement value) {
        (account == null ? global : account(account)).add(key, value);
    }

    public synchronized JsonElement get(String account, String key) {
        return (account == null ? global : account(account)).get(key);
    }

    /** Ends the account's access tokens now, as the service does when they run out. */
    public synchronized void expireTokens(String account) {
        for (String[] issued : tokens.values()) {
            if (issued[0].equals(key(account))) {
                issued[1] = "0";
            }
        }
    }

    /** How many access tokens the account has been given. */
    public synchronized int tokensIssued(String account) {
        int n = 0;
        for (String[] issued : tokens.values()) {
            n += issued[0].equals(key(account)) ? 1 : 0;
        }
        return n;
    }

    /** The next call to the path fails as the service does on an internal error (HTTP 500). */
    public synchronized void failNext(String path, String message) {
        failures.put(path, message);
    }

    /** A token of the sign-in service that getUserInfo resolves to the account. */
    public synchronized String issueLoginToken(String account) {
        String token = newToken();
        sub(global, "loginTokens").addProperty(token, account);
        return token;
    }

    /**
     * For other handlers of calls signed like MailAPI's: the account that the request's access
     * token and signature prove, or null.
     */
    public synchronized String authenticatedAccount(Request r) throws Exception {
        Call call = new Call();
        call.req = r;
        return r.header("AccessToken") != null && authenticate(r, call) == null ? call.account : null;
    }

    private synchronized Response state(Request r) {
        String key = r.param("key");
        if (key == null) {
            return Response.json(400, StandInServer.error(2, "key is required"));
        }
        if ("POST".equals(r.method)) {
            put(r.param("account"), key, new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)));
        }
        JsonElement value = get(r.param("account"), key);
        return Response.json(200, value == null ? JsonNull.INSTANCE : value);
    }

    private synchronized Response handle(Request r) throws Exception {
        String path = r.path.substring("/mailApi".length());
        if (path.equals("/api/getAccessToken.do")) {
            return issueToken(r);
        }
        if (path.startsWith("/share/") || path.startsWith("/attachment/") || path.equals("/ecloud/sso")) {
            return page(r, path);
        }
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            return Response.json(404, StandInServer.error(404, "unknown call " + path));
        }
        Call call = new Call();
        call.req = r;
        String refusal = authenticate(r, call);
        if (refusal != null) {
            return Response.json(401, StandInServer.error(3, refusal));
        }
        if (failures.containsKey(path)) {
            return Response.json(500, StandInServer.error(1, failures.remove(path)));
        }
        try {
            Object answer = endpoint.answer(call);
            return answer instanceof String ? Response.html(200, (String) answer) : Response.json(200, answer);
        } catch (Refused e) {
            return Response.json(e.status, StandInServer.error(e.code, e.getMessage()));
        }
    }

    // ---- tokens and signatures ----

    private Response issueToken(Request r) throws Exception {
        String account = StandInServer.decode(r.param("accountName"));
        if (!appSigned(r)) {
            return Response.json(401, StandInServer.error(1, "app signature refused"));
        }
        if (account == null || account.isEmpty() || (r.param("password") == null && r.param("authentication") == null)) {
            return Response.json(400, StandInServer.error(2, "accountName and password or authentication are required"));
        }
        account(account);
        String token = newToken();
        tokens.put(token, new String[] {key(account), String.valueOf(System.currentTimeMillis() + TOKEN_SECONDS * 1000)});
        return Response.json(200, obj("accessToken", token, "expiresIn", TOKEN_SECONDS, "expiredSec", TOKEN_SECONDS));
    }

    private String authenticate(Request r, Call call) throws Exception {
        String accessToken = r.header("AccessToken");
        if (accessToken == null) {
            return appSigned(r) ? null : "app signature refused";
        }
        String[] issued = tokens.get(accessToken);
        String account = StandInServer.decode(r.param("accountName"));
        if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()) {
            return "access token unknown or expired";
        }
        if (account == null || !issued[0].equals(key(account))) {
            return "access token of another account";
        }
        String date = r.header("Date");
        if (date == null || !signedBy(r.header("Signature"),
                "AccessToken=" + accessToken + "&Operate=POST&RequestURI=" + r.path + "&Date=" + date)) {
            return "signature refused";
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) > 15 * 60 * 1000) {
            return "Date too far from now";
        }
        call.account = account;
        return null;
    }

    private boolean appSigned(Request r) throws Exception {
        String appKey = r.param("appKey");
        String timestamp = StandInServer.decode(r.param("timestamp"));
        return Helper.value("sa0713").equals(appKey) && timestamp != null
                && signedBy(StandInServer.decode(r.param("appSignature")), "appKey=" + appKey + "&timestamp=" + timestamp);
    }

    /** HMAC-SHA1 keyed by the app secret, given as hex or Base64. */
    private static boolean signedBy(String given, String text) throws Exception {
        if (given == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Helper.value("sa0913").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] sum = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        String b64 = Base64.getEncoder().encodeToString(sum);
        return given.trim().equalsIgnoreCase(hex(sum)) || given.trim().equals(b64) || given.trim().equals(b64.replace("=", ""));
    }

    // ---- calls ----

    private void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void defineAccountCalls() {
        on("/api/getAccountStatus.do", c -> {
            JsonObject a = c.acct();
            return obj("userAlias", c.account, "ouId", num(a, "ouId", 0), "provinceId", num(a, "provinceId", -1),
                    "provinceName", str(a, "provinceName", ""), "userStatus", num(a, "userStatus", 0),
                    "createTime", str(a, "createTime", ""), "quota", num(a, "quota", DEFAULT_QUOTA), "quotaused", used(a));
        });
        on("/api/getAccountGrade.do", c -> obj("errorCode", 0, "message", "", "data", sub(c.acct(), "grade")));
        on("/api/getSecretLevel.do", c -> obj("code", 0, "desc", "", "accountSecretLevel", num(c.acct(), "secretLevel", 0),
                "isPushWindow", num(c.acct(), "secretPushWindow", 0)));
        on("/api/getLegacyFlag.do", c -> obj("errorCode", 0, "ret", bool(c.acct(), "legacy") ? "1" : "0"));
        on("/api/reportBehavior.do", c -> {
            JsonArray log = arr(c.acct(), "behaviors");
            log.add(obj("action", c.need("action"), "time", now()));
            return obj("errorCode", 0, "ret", String.valueOf(log.size()));
        });
        on("/api/reportMessage.do", c -> {
            arr(c.acct(), "reports").add(obj("messageId", c.need("messageId"), "time", now()));
            return obj("errorCode", 0, "message", "");
        });
        on("/api/markAdSender.do", c -> {
            String sender = key(c.need("sender"));
            long type = c.l("type", 0);
            if (type != 1 && type != 2) {
                return obj("errorCode", 1, "message", "type is 1 or 2");
            }
            JsonArray ads = arr(c.acct(), "adSenders");
            if (type == 1) {
                addUnique(ads, sender);
            } else {
                for (int i = ads.size() - 1; i >= 0; i--) {
                    if (ads.get(i).getAsString().equalsIgnoreCase(sender)) {
                        ads.remove(i);
                    }
                }
            }
            return obj("errorCode", 0, "message", "", "ret", has(ads, sender) ? "1" : "0");
        });
        on("/api/getInvoiceAuthorize.do", c -> obj("code", 0, "desc", "", "authorize", bool(c.acct(), "invoiceAuthorize")));
        on("/api/setInvoiceAuthorize.do", c -> {
            long v = c.l("authorize", -1);
            if (v != 0 && v != 1) {
                return obj("code", 1, "desc", "authorize is 0 or 1");
            }
            c.acct().addProperty("invoiceAuthorize", v == 1);
            return obj("code", 0, "desc", "", "authorize", v == 1);
        });
        on("/api/updateNickname.do", c -> {
            c.acct().addProperty("nickname", c.need("nickname"));
            return obj("errorCode", 0, "message", "");
        });
        on("/api/updatePersonalInfo.do", c -> {
            sub(c.acct(), "personal").add(c.need("type"), new JsonParser().parse(c.need("info")));
            return obj("errorCode", 0, "message", "");
        });
        on("/api/getSmsNotify.do", c -> obj("errorCode", 0, "message", "", "ret", smsNotify(c.acct())));
        on("/api/setSmsNotify.do", c -> {
            String method = c.need("notifyMethod");
            if (!Arrays.asList("11", "-1", "12", "13").contains(method)) {
                return obj("errorCode", 1, "message", "unknown notifyMethod " + method);
            }
            JsonObject setting = smsNotify(c.acct());
            setting.addProperty("notifyMethod", method);
            for (String name : new String[] {"startTime", "endTime", "sendList"}) {
                if (c.p(name) != null) {
                    setting.addProperty(name, c.p(name));
                }
            }
            return obj("errorCode", 0, "message", "", "ret", setting);
        });
        on("/api/getReceivingConf.do", c -> obj("errorCode", 0, "message", "",
                "ret", obj("receiveMethod", num(c.acct(), "receiveMethod", 2))));
        on("/api/setReceivingConf.do", c -> {
            long method = c.l("receiveMethod", 0);
            if (method != 1 && method != 2) {
                return obj("errorCode", 1, "message", "receiveMethod is 1 or 2");
            }
            c.acct().addProperty("receiveMethod", method);
            return obj("errorCode", 0, "message", "", "ret", obj("receiveMethod", method));
        });
        on("/api/getScheduleSwitch.do", c -> obj("code", 0, "desc", "", "scheduleStatus", str(c.acct(), "scheduleStatus", "0")));
        on("/api/switchAutoSchedule.do", c -> {
            String status = c.need("scheduleStatus");
            if (!status.equals("0") && !status.equals("1")) {
                return obj("code", 1, "desc", "scheduleStatus is 0 or 1");
            }
            c.acct().addProperty("scheduleStatus", status);
            return obj("code", 0, "desc", "");
        });
        on("/api/getSmartLabels.do", c -> obj("code", 0, "msg", "", "smartLabelList", arr(c.acct(), "smartLabels")));
        on("/api/getRelatedEmails.do", c -> {
            String address = c.p("address");
            JsonObject a = address == null || address.isEmpty() ? c.acct() : account(address);
            return obj("errorCode", 0, "message", "", "relatedList", arr(a, "related"));
        });
        on("/api/submitRelatedEmail.do", c -> {
            String email = c.need("email");
            JsonArray mine = arr(c.acct(), "related");
            addUnique(mine, email);
            addUnique(arr(account(email), "related"), c.account);
            return obj("errorCode", 0, "message", "", "relatedList", mine);
        });
        on("/api/getSignet.do", c -> obj("code", 0, "msg", "", "data", arr(c.acct(), "signets")));
        on("/api/getSignetById.do", c -> signet(c, false));
        on("/api/syncSignetById.do", c -> signet(c, true));
        on("/api/getEcloudUserInfo.do", c -> {
            long capacity = num(c.acct(), "ecloudCapacity", DEFAULT_QUOTA);
            return obj("code", 0, "capacity", capacity, "available", Math.max(0, capacity - used(c.acct())));
        });
        on("/api/getEcloudFolder.do", c -> {
            JsonObject a = c.acct();
            if (!a.has("ecloudFolderId")) {
                a.addProperty("ecloudFolderId", String.valueOf(++lastId));
            }
            return obj("code", 0, "message", "", "folderId", str(a, "ecloudFolderId", null),
                    "folderName", str(a, "ecloudFolderName", c.account));
        });
        on("/api/getEcloudLoginInfo.do", c -> {
            c.acct();
            return obj("code", 0, "message", "", "eCloundSignOnUrl", c.base() + "/ecloud/sso?ticket=" + ticket("sso", c.account));
        });
        on("/api/getQosSwitch.do", c -> obj("errorCode", 0, "message", "", "data", sub(c.acct(), "qos")));
        on("/api/requestSpeedUp.do", c -> {
            String ip = c.need("ip");
            if (num(sub(c.acct(), "qos"), "turnOn", 0) != 1) {
                return obj("errorCode", 1, "message", "speed-up is off for this account");
            }
            c.acct().addProperty("speedUpIp", ip);
            return obj("errorCode", 0, "message", "");
        });
        on("/api/getBillActivity.do", c -> obj("code", 0, "desc", "", "billList", arr(c.acct(), "bills")));
        on("/api/getBusinessList.do", c -> {
            JsonArray attention = arr(c.acct(), "attention");
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(global, "services")) {
                JsonObject service = e.getAsJsonObject().deepCopy();
                service.addProperty("attention", has(attention, str(service, "id", "")));
                service.addProperty("mailCount", arr(sub(global, "cards"), str(service, "id", "")).size());
                list.add(service);
            }
            return obj("code", 0, "desc", "", "version", num(sub(global, "dataVersion"), "businessVersion", 0),
                    "total", list.size(), "serviceList", list);
        });
        on("/api/getBusinessCards.do", c -> {
            String id = c.need("businessId");
            JsonArray cards = arr(sub(global, "cards"), id);
            if (c.l("isRefresh", 0) == 1) {
                addUnique(arr(c.acct(), "attention"), id);
            }
            return obj("code", 0, "desc", "", "mailCount", cards.size(),
                    "cards", slice(cards, c.l("start", 0), c.l("limit", 20)));
        });
        // A service's card opened as a mail: its header and its html (raw text, not JSON).
        on("/api/readMail.do", c -> {
            JsonObject card = card(c.need("messageId"));
            return obj("code", 0, "desc", "", "msId", card.get("msId"), "messageId", str(card, "messageId", ""),
                    "messageID", "<" + str(card, "messageId", "") + ".card@standin>", "subject", str(card, "subject", ""),
                    "sentDate", card.get("sendDate").getAsLong() * 1000, "displayMessage", str(card, "mailAbstract", ""),
                    "from", card.get("from"));
        });
        on("/api/getMailDisplayMessage.do", c -> str(card(c.need("messageId")), "content", ""));
        on("/api/getMessageHistory.do", c -> {
            String from = c.p("address");
            JsonArray all = new JsonArray();
            for (JsonElement e : arr(c.acct(), "history")) {
                if (from == null || from.isEmpty() || from.equalsIgnoreCase(str(e.getAsJsonObject(), "from", ""))) {
                    all.add(e);
                }
            }
            long size = Math.max(1, c.l("pageSize", 25));
            return obj("code", 0, "desc", "", "total", all.size(),
                    "receivedRecordList", slice(all, (Math.max(1, c.l("page", 1)) - 1) * size, size));
        });
        on("/api/buildAccountTrust.do", c -> {
            String address = c.need("address");
            addUnique(arr(c.acct(), "trusted"), address);
            for (JsonElement e : arr(c.acct(), "history")) {
                if (address.equalsIgnoreCase(str(e.getAsJsonObject(), "from", ""))) {
                    e.getAsJsonObject().addProperty("blackState", 1);
                    e.getAsJsonObject().addProperty("trustType", "1");
                }
            }
            return obj("code", 0, "desc", "", "failedInfo", new JsonObject());
        });
        on("/api/resendBlockedMail.do", c -> {
            Set<String> ids = new HashSet<>(Arrays.asList(c.need("mailIds").split(",")));
            String address = c.p("address");
            int resent = 0;
            for (JsonElement e : arr(c.acct(), "history")) {
                JsonObject record = e.getAsJsonObject();
                if (ids.contains(str(record, "mailId", "")) && "true".equals(str(record, "canResend", ""))
                        && (address == null || address.isEmpty() || address.equalsIgnoreCase(str(record, "from", "")))) {
                    record.addProperty("receivedTimes", 1);
                    record.addProperty("canResend", "false");
                    record.addProperty("mailState", "resent");
                    resent++;
                }
            }
            return resent > 0 ? obj("code", 0, "desc", "") : obj("code", 1, "desc", "no blocked mail to resend");
        });
        on("/api/getReceivers.do", c -> {
            JsonElement mail = sub(c.acct(), "sent").get(c.need("messageId"));
            if (mail == null) {
                return obj("errorCode", 1, "message", "no sent mail " + c.p("messageId"));
            }
            JsonArray receivers = new JsonArray();
            for (String[] r : recipients(mail.getAsJsonObject())) {
                receivers.add(obj("address", r[0], "sendName", r[1], "receiveDate", num(mail.getAsJsonObject(), "sendDate", 0)));
            }
            return obj("errorCode", 0, "message", "", "page", obj("totalCount", receivers.size(), "currentList", receivers));
        });
        on("/api/sendMail.do", this::sendMail);
    }

    private void defineAttachmentCalls() {
        on("/api/uploadAttachment.do", c -> {
            StandInServer.Upload upload = c.req.files.get("file");
            if (upload == null) {
                throw new Refused(400, 2, "file is required");
            }
            if (c.p("contentType") != null) {
                upload.contentType = c.p("contentType");
            }
            String id = String.valueOf(++lastId);
            files.put(id, upload.data);
            sub(c.acct(), "attachments").add(id, obj("fileId", Long.parseLong(id), "fileName", upload.fileName,
                    "contentType", upload.contentType, "size", upload.data.length, "sizeStr", upload.data.length + "B",
                    "createTime", now(), "md5", hex(MessageDigest.getInstance("MD5").digest(upload.data)),
                    "status", 0, "mailFolderId", 0, "address", c.account));
            return obj("attachmentId", id, "fileName", upload.fileName, "contentType", upload.contentType,
                    "size", upload.data.length);
        });
        on("/api/listAttachments.do", c -> {
            boolean all = c.l("folderType", 1) == 1;
            long folderId = c.l("folderId", -99);
            JsonArray items = new JsonArray();
            List<String> ids = new ArrayList<>(sub(c.acct(), "attachments").keySet());
            ids.sort((x, y) -> Long.compare(Long.parseLong(y), Long.parseLong(x)));
            for (String id : ids) {
                JsonObject item = sub(c.acct(), "attachments").getAsJsonObject(id);
                if (all || num(item, "mailFolderId", 0) == folderId) {
                    items.add(item);
                }
            }
            JsonArray folders = new JsonArray();
            for (JsonElement e : arr(c.acct(), "attachmentFolders")) {
                if (all || num(e.getAsJsonObject(), "parentId", 0) == folderId) {
                    folders.add(e);
                }
            }
            long size = Math.max(1, c.l("pageSize", 20));
            return obj("code", 0, "desc", "", "totalCount", items.size(), "attachmentFolderList", folders,
                    "attachmentInfoList", slice(items, (Math.max(1, c.l("page", 1)) - 1) * size, size));
        });
        on("/api/deleteAttachment.do", c -> {
            JsonArray fileIds = new JsonArray(), folderIds = new JsonArray();
            for (String id : split(c.p("fileIds"))) {
                if (sub(c.acct(), "attachments").remove(id) != null) {
                    files.remove(id);
                    fileIds.add(id);
                }
            }
            JsonArray folders = arr(c.acct(), "attachmentFolders");
            for (String id : split(c.p("folderIds"))) {
                for (int i = folders.size() - 1; i >= 0; i--) {
                    if (id.equals(str(folders.get(i).getAsJsonObject(), "id", ""))) {
                        folders.remove(i);
                        folderIds.add(id);
                    }
                }
            }
            boolean done = fileIds.size() + folderIds.size() > 0;
            return obj("code", done ? 0 : 1, "desc", done ? "" : "nothing to delete", "fileIdList", fileIds, "folderIdList", folderIds);
        });
        on("/api/getDownloadUrls.do", c -> {
            JsonArray list = new JsonArray();
            for (String id : split(c.need("fileIds"))) {
                if (sub(c.acct(), "attachments").has(id)) {
                    list.add(obj("fileId", Long.parseLong(id),
                            "url", c.base() + "/attachment/download?ticket=" + ticket("download", key(c.account) + "/" + id)));
                }
            }
            return obj("code", list.size() > 0 ? 0 : 1, "desc", "", "list", list);
        });
        on("/api/previewAttachment.do", c -> {
            JsonObject part = obj("messageId", c.need("messageId"), "partId", c.l("partId", 0),
                    "internalDate", c.l("internalDate", 0), "subject", c.p("subject"));
            return obj("errorCode", 0, "message", "", "ret", c.base() + "/attachment/preview?ticket=" + ticket("preview", part.toString()));
        });
    }

    private void defineAppCalls() {
        on("/api/getAccessSwitch.do", c -> sub(global, "switches"));
        on("/api/getWhitelist.do", c -> obj("whitelist", global.get("whitelist")));
        on("/api/getBottomIcon.do", c -> obj("errorCode", 0, "msg", "", "data", global.get("bottomIcon")));
        on("/api/getStartFigures.do", c -> arr(global, "startFigures"));
        on("/api/getDataVersion.do", c -> {
            JsonObject versions = sub(global, "dataVersion").deepCopy();
            versions.addProperty("code", 0);
            return versions;
        });
        on("/api/getMarketingActivity.do", c -> {
            JsonObject ads = sub(global, "marketing").deepCopy();
            ads.addProperty("code", 0);
            ads.addProperty("version", num(sub(global, "dataVersion"), "adVersion", 0));
            return ads;
        });
        on("/api/getUserAgreement.do", c -> {
            JsonObject notice = sub(global, "agreement");
            return obj("code", 0, "desc", "", "clientType", c.p("clientType"),
                    "clientVersion", str(notice, "clientVersion", null), "result", num(notice, "result", 0));
        });
        on("/api/getBadgeInfo.do", c -> obj("errorCode", 0, "msg", "", "data", sub(global, "badges").get(key(c.need("email")))));
        on("/api/getIpType.do", c -> obj("code", 0, "ip", c.req.remoteAddress, "ipType", c.req.remoteAddress.contains(":") ? 2 : 3));
        on("/api/getUserInfo.do", c -> {
            JsonElement owner = sub(global, "loginTokens").get(c.need("token"));
            if (owner == null) {
                return obj("errorCode", 1, "ret", obj("result", 1));
            }
            String name = owner.getAsString();
            JsonObject a = account(name);
            return obj("errorCode", 0, "ret", obj("loginName", name, "emailName", name, "mobileName", str(a, "mobile", null),
                    "nickName", str(a, "nickname", null), "owner", name, "result", 0,
                    "openId", UUID.nameUUIDFromBytes(key(name).getBytes(StandardCharsets.UTF_8)).toString()));
        });
        on("/api/getFlowAccessToken.do", c -> {
            JsonElement order = sub(global, "flowOrders").get(c.need("phone"));
            if (order == null) {
                return obj("expired", 0);
            }
            return obj("expired", 3600, "flowconAccessToken", ticket("flow", c.p("phone")), "orderId", order.getAsString());
        });
        on("/api/checkOrderFlowcon.do", c -> {
            boolean found = false;
            for (String phone : c.need("phones").split("\\|")) {
                found |= sub(global, "flowOrders").has(phone);
            }
            return obj("existsOrderAccount", found);
        });
        on("/api/getGmailAuth.do", c -> {
            JsonObject credentials = sub(global, "gmailAuth");
            if (!credentials.has("user")) {
                throw new Refused(404, 1, "no tunnel credentials");
            }
            return credentials;
        });
        on("/api/verifySignet.do", c -> {
            JsonElement issued = sub(global, "signetKeys").get(c.need("signetKey"));
            if (issued == null) {
                return obj("code", 1, "msg", "unknown signet key");
            }
            JsonObject k = issued.getAsJsonObject();
            JsonObject signet = find(arr(account(str(k, "account", "")), "signets"), "signetId", str(k, "signetId", ""));
            boolean codeOk = str(k, "code", "").equals(c.p("signetCode"));
            return obj("code", 0, "msg", "", "data", obj("signetVerified", codeOk && signet != null,
                    "identityVerified", signet != null, "signatureVerified", codeOk,
                    "userName", signet == null ? null : str(signet, "signetName", null),
                    "mobile", signet == null ? null : str(signet, "mobile", null), "signatureTime", str(k, "time", null)));
        });
    }

    private Object signet(Call c, boolean sync) throws Refused {
        String id = c.need("signetId");
        JsonObject signet = find(arr(c.acct(), "signets"), "signetId", id);
        if (signet == null) {
            return obj("code", 1, "msg", "no signet " + id);
        }
        if (sync) {
            c.acct().addProperty("syncedSignetId", id);
        }
        JsonArray data = new JsonArray();
        data.add(signet);
        return obj("code", 0, "msg", "", "data", data, "picBase64", sub(c.acct(), "signetPictures").get(id));
    }

    /** mode 1 keeps a draft; mode 2 sends: recipients get a history record, signets a key. */
    private Object sendMail(Call c) throws Exception {
        JsonObject a = c.acct();
        boolean draft = c.l("mode", 2) == 1;
        String id = String.valueOf(++lastId);
        String messageId = "<" + id + ".standin@" + c.req.host + ">";
        JsonObject mail = obj("id", id, "messageId", messageId, "from", c.p("from"), "to", c.p("to"), "cc", c.p("cc"),
                "bcc", c.p("bcc"), "subject", c.p("subject"), "content", c.p("content"),
                "sendDate", c.l("sendDate", System.currentTimeMillis()), "mailType", c.p("mailType"),
                "attachmentList", c.p("attachmentList"), "extHeaders", c.p("extHeaders"), "signetId", c.p("signetId"),
                "priority", c.p("priority"), "receipt", c.p("receipt"));
        if (!draft && recipients(mail).isEmpty()) {
            return obj("errorCode", 1, "message", "no recipient");
        }
        sub(a, draft ? "drafts" : "sent").add(messageId, mail);
        if (!draft) {
            String signetId = c.p("signetId");
            if (signetId != null && !signetId.isEmpty()) {
                String signetKey = newToken();
                sub(global, "signetKeys").add(signetKey, obj("account", c.account, "signetId", signetId,
                        "code", mail.get("id").getAsString(), "time", now()));
                mail.addProperty("signetKey", signetKey);
            }
            for (String[] r : recipients(mail)) {
                JsonObject to = account(r[0]);
                boolean blocked = has(arr(to, "blockedSenders"), c.account);
                boolean trusted = has(arr(to, "trusted"), c.account);
                arr(to, "history").add(obj("from", c.account, "fromNick", str(a, "nickname", null),
                        "subject", c.p("subject"), "sendTime", now(), "sendState", blocked ? "c" : "a",
                        "blackState", trusted ? 1 : 0, "trustType", trusted ? "1" : "0",
                        "mailState", blocked ? "blocked" : "delivered", "messageId", messageId,
                        "mailId", String.valueOf(++lastId), "canResend", blocked ? "true" : "false",
                        "receivedTimes", blocked ? -1 : 1));
            }
        }
        String text = String.valueOf(c.p("content")).replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return obj("errorCode", 0, "message", "", "subject", c.p("subject"),
                "mailAbstract", text.length() > 100 ? text.substring(0, 100) : text, "shareUrl", c.base() + "/share/" + id);
    }

    /** Pages the app opens by url: shared mails, attachment downloads and previews, cloud sign-on. */
    private Response page(Request r, String path) throws Exception {
        if (path.startsWith("/share/")) {
            String id = path.substring("/share/".length());
            for (JsonObject a : accounts.values()) {
                for (Map.Entry<String, JsonElement> e : sub(a, "sent").entrySet()) {
                    JsonObject mail = e.getValue().getAsJsonObject();
                    if (id.equals(str(mail, "id", null))) {
                        String content = str(mail, "content", "");
                        return Response.html(200, content.startsWith("<html") ? content : "<html><head><title>"
                                + escape(str(mail, "subject", "")) + "</title></head><body>" + content + "</body></html>");
                    }
                }
            }
            return Response.html(404, "<html><body>no shared mail</body></html>");
        }
        String[] ticket = tickets.get(String.valueOf(r.param("ticket")));
        if (path.equals("/attachment/download") && ticket != null && ticket[0].equals("download")) {
            String[] owner = ticket[1].split("/", 2);
            JsonObject item = sub(account(owner[0]), "attachments").getAsJsonObject(owner[1]);
            if (item != null && files.containsKey(owner[1])) {
                Response file = new Response(200, str(item, "contentType", "application/octet-stream"), files.get(owner[1]));
                file.headers.put("Content-Disposition", "attachment; filename=\"" + str(item, "fileName", owner[1]) + "\"");
                return file;
            }
        } else if (path.equals("/attachment/preview") && ticket != null && ticket[0].equals("preview")) {
            JsonObject part = new JsonParser().parse(ticket[1]).getAsJsonObject();
            return Response.html(200, "<html><body><h3>" + escape(str(part, "subject", "")) + "</h3><p>part "
                    + num(part, "partId", 0) + " of " + escape(str(part, "messageId", "")) + "</p></body></html>");
        } else if (path.equals("/ecloud/sso") && ticket != null && ticket[0].equals("sso")) {
            tickets.remove(r.param("ticket"));
            return Response.html(200, "<html><body>cloud disk of " + escape(ticket[1]) + "</body></html>");
        }
        return Response.html(403, "<html><body>ticket refused</body></html>");
    }

    // ---- state helpers ----

    private JsonObject account(String name) {
        return accounts.computeIfAbsent(key(name), k -> obj("ouId", ++lastId, "createTime", now()));
    }

    private JsonObject smsNotify(JsonObject a) {
        JsonObject setting = sub(a, "smsNotify");
        if (!setting.has("notifyMethod")) {
            setting.addProperty("notifyMethod", "-1");
        }
        return setting;
    }

    private long used(JsonObject a) {
        long sum = 0;
        for (Map.Entry<String, JsonElement> e : sub(a, "attachments").entrySet()) {
            sum += num(e.getValue().getAsJsonObject(), "size", 0);
        }
        return sum;
    }

    /** (address, display name) of every to, cc and bcc recipient. */
    private static List<String[]> recipients(JsonObject mail) {
        List<String[]> list = new ArrayList<>();
        for (String field : new String[] {"to", "cc", "bcc"}) {
            for (String one : String.valueOf(str(mail, field, "")).split(";")) {
                Matcher m = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>").matcher(one);
                if (m.find()) {
                    list.add(new String[] {m.group(2).trim(), m.group(1).trim()});
                } else if (!one.trim().isEmpty()) {
                    list.add(new String[] {one.trim(), ""});
                }
            }
        }
        return list;
    }

    private String ticket(String kind, String value) {
        String ticket = newToken();
        tickets.put(ticket, new String[] {kind, value});
        return ticket;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : String.valueOf(list == null ? "" : list).split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : StandInServer.GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject sub(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonObject()) {
            o.add(name, new JsonObject());
        }
        return o.getAsJsonObject(name);
    }

    private static JsonArray arr(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) {
            o.add(name, new JsonArray());
        }
        return o.getAsJsonArray(name);
    }

    private static String str(JsonObject o, String name, String def) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static long num(JsonObject o, String name, long def) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static boolean has(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static void addUnique(JsonArray array, String value) {
        if (!has(array, value)) {
            array.add(value);
        }
    }

    private JsonObject card(String messageId) throws Refused {
        for (Map.Entry<String, JsonElement> e : sub(global, "cards").entrySet()) {
            JsonObject card = find(e.getValue().getAsJsonArray(), "messageId", messageId);
            if (card != null) {
                return card;
            }
        }
        throw new Refused(404, 1, "no card " + messageId);
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (value.equals(str(e.getAsJsonObject(), field, null))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray slice(JsonArray array, long start, long count) {
        JsonArray out = new JsonArray();
        for (long i = Math.max(0, start); i < array.size() && i - start < count; i++) {
            out.add(array.get((int) i));
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
