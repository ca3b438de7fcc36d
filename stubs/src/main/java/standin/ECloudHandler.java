/*
 * Local stand-in of the cloud disk API (the "*.action" calls of com.cn21.sdk.ecloud), for runs and
 * tests; it is not the service, and is written from the app's calls. Every account's disk lives in
 * memory. Register with StandInServer through registerWith(server).
 *
 * Token: GET /open/oauth2/accessToken.action (appKey, appSignature = HMAC-SHA1 hex of
 * "appKey=K&timestamp=T" with the platform secret, grantType password|e189_accessToken, ...)
 * answers JSON {accessToken, expiresIn}; a refusal is 400 {success:false, errormsg}.
 * Session calls carry the token in the header AccessToken (or SessionKey), a Date header and
 * Signature = HMAC-SHA1 hex of "SessionKey=..&Operate=METHOD&RequestURI=path&Date=..." with the
 * platform secret. They answer XML; errors are <error><code/><message/></error> with a 4xx status.
 * A download address (getFileDownloadUrl) carries sig, its path signed with the platform secret,
 * and downloads without a session too, as a link given to others in a mail.
 */
package standin;

import com.cn21.msclib.Helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ECloudHandler {
    static final long ROOT = -11L;

    static final class Folder {
        long id, parentId;
        String name;
    }

    static final class CloudFile {
        long id, parentId;
        String name, md5, createDate;
        byte[] data;
    }

    static final class PendingUpload {
        long id, parentId;
        Long baseFileId;
        String name, md5;
        long size;
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
    }

    static final class Disk {
        final Map<Long, Folder> folders = new LinkedHashMap<>();
        final Map<Long, CloudFile> files = new LinkedHashMap<>();
        final Map<Long, PendingUpload> uploads = new HashMap<>();
    }

    private final AtomicLong ids = new AtomicLong(1000);
    /** access token -> account */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Disk> disks = new HashMap<>();

    public void registerWith(StandInServer server) {
        server.register("/open/oauth2/accessToken.action", this::accessToken);
        for (String action : new String[] {"listFiles", "createFolder", "renameFolder", "renameFile", "deleteFolder",
                "deleteFile", "getFileDownloadUrl", "createUploadFile", "getUploadFileStatus"}) {
            server.register("/" + action + ".action", this::session);
        }
        server.register("/batchGetHeadPortrait.action", this::headPortraits);
        server.register("/ecloud/", this::session);
    }

    /** The disk of an account, made on first use. */
    public synchronized Disk disk(String account) {
        return disks.computeIfAbsent(account, k -> new Disk());
    }

    /** Stores a file in a folder of the account's disk (for runs and tests); returns its id. */
    public long putFile(String account, long folderId, String name, byte[] data) throws Exception {
        Disk d = disk(account);
        synchronized (d) {
            CloudFile f = new CloudFile();
            f.id = ids.incrementAndGet();
            f.parentId = folderId;
            f.name = name;
            f.md5 = md5Hex(data);
            f.data = data.clone();
            f.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            d.files.put(f.id, f);
            return f.id;
        }
    }

    /** Name -> content of the files in a folder of the account's disk. */
    public Map<String, byte[]> files(String account, long folderId) {
        Disk d = disk(account);
        Map<String, byte[]> out = new LinkedHashMap<>();
        synchronized (d) {
            for (CloudFile f : d.files.values()) {
                if (f.parentId == folderId) {
                    out.put(f.name, f.data);
                }
            }
        }
        return out;
    }

    /** Id of the named folder under a parent of the account's disk, or null (for runs and tests). */
    public Long folderId(String account, long parentId, String name) {
        Disk d = disk(account);
        synchronized (d) {
            for (Folder f : d.folders.values()) {
                if (f.parentId == parentId && f.name.equals(name)) {
                    return f.id;
                }
            }
        }
        return null;
    }

    static String hmacHex(String text, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static StandInServer.Response xml(int status, String body) {
        return new StandInServer.Response(status, "text/xml;charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    static StandInServer.Response error(int status, int code, String message) {
        return xml(status, "<error><code>" + code + "</code><message>" + esc(message) + "</message></error>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String folderXml(Folder f) {
        return "<folder><id>" + f.id + "</id><name>" + esc(f.name) + "</name></folder>";
    }

    static String fileXml(CloudFile f) {
        return "<file><id>" + f.id + "</id><name>" + esc(f.name) + "</name><size>" + f.data.length + "</size><md5>"
                + f.md5 + "</md5><createDate>" + esc(f.createDate) + "</createDate></file>";
    }

    private StandInServer.Response accessToken(StandInServer.Request r) throws Exception {
        String appKey = r.param("appKey");
        String signature = hmacHex("appKey=" + appKey + "&timestamp=" + r.param("timestamp"), Helper.value("sa2747"));
        Map<String, Object> refused = new HashMap<>();
        refused.put("success", false);
        if (!Helper.value("sa6b19").equals(appKey) || !signature.equalsIgnoreCase(String.valueOf(r.param("appSignature")))) {
            refused.put("errormsg", "InvalidAppSignature");
            return StandInServer.Response.json(400, refused);
        }
        String account;
        // Any non-empty password is accepted and the login name itself becomes the account, as any
        // non-empty e189 token does below, so no credential is checked in this stub, unlike the
        // real sign-in, which refuses a wrong password.
        if ("password".equals(r.param("grantType")) && notEmpty(r.param("loginName")) && notEmpty(r.param("password"))) {
            account = r.param("loginName");
        } else if ("e189_accessToken".equals(r.param("grantType")) && notEmpty(r.param("e189AccessToken"))) {
            account = "e189:" + r.param("e189AccessToken");
        } else {
            refused.put("errormsg", "InvalidGrant");
            return StandInServer.Response.json(400, refused);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            tokens.put(token, account);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("accessToken", token);
        answer.put("expiresIn", 30L * 24 * 3600);
        return StandInServer.Response.json(200, answer);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static long num(StandInServer.Request r, String name, long def) {
        String v = r.param(name);
        try {
            return v == null || v.isEmpty() ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Checks token and signature, then answers the action on the account's disk. */
    private StandInServer.Response session(StandInServer.Request r) throws Exception {
        if (r.path.startsWith("/ecloud/download/") && linkSignature(r.path).equalsIgnoreCase(String.valueOf(r.param("sig")))) {
            List<Disk> all;
            synchronized (this) {
                all = new ArrayList<>(disks.values());
            }
            for (Disk d : all) {
                synchronized (d) {
                    if (d.files.containsKey(Long.parseLong(r.path.substring("/ecloud/download/".length())))) {
                        return action(r, d);
                    }
                }
            }
        }
        String token = r.header("AccessToken") != null ? r.header("AccessToken") : r.header("SessionKey");
        String account;
        synchronized (this) {
            account = token != null ? tokens.get(token) : null;
        }
        if (account == null) {
            return error(401, 9, "InvalidSessionKey");
        }
        String expected = hmacHex("SessionKey=" + token + "&Operate=" + r.method + "&RequestURI=" + r.path + "&Date="
                + r.header("Date"), Helper.value("sa2747"));
        if (!expected.equalsIgnoreCase(String.valueOf(r.header("Signature")))) {
            return error(401, 10, "InvalidSignature");
        }
        Disk disk = disk(account);
        synchronized (disk) {
            return action(r, disk);
        }
    }

    /** A download link's signature (the link's path signed with the platform secret): the link works without a session. */
    private static String linkSignature(String path) throws Exception {
        return hmacHex("download=" + path, Helper.value("sa2747"));
    }

    private String base(StandInServer.Request r) {
        String host = r.header("Host");
        return "http://" + (host != null ? host : r.host);
    }

    private StandInServer.Response action(StandInServer.Request r, Disk d) throws Exception {
        String p = r.path;
        if (p.equals("/listFiles.action")) {
            long folderId = num(r, "folderId", ROOT);
            if (folderId != ROOT && !d.folders.containsKey(folderId)) {
                return error(404, 404, "FolderNotFound");
            }
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Folder f : d.folders.values()) {
                if (f.parentId == folderId) {
                    sb.append(folderXml(f));
                    count++;
                }
            }
            for (CloudFile f : d.files.values()) {
                if (f.parentId == folderId) {
                    sb.append(fileXml(f));
                    count++;
                }
            }
            return xml(200, "<listFiles><fileList><count>" + count + "</count>" + sb + "</fileList></listFiles>");
        }
        if (p.equals("/createFolder.action")) {
            long parent = num(r, "parentFolderId", ROOT);
            String name = r.param("folderName");
            if (!notEmpty(name) || (parent != ROOT && !d.folders.containsKey(parent))) {
                return error(400, 400, "InvalidFolder");
            }
            for (Folder f : d.folders.values()) {
                if (f.parentId == parent && f.name.equals(name)) {
                    return xml(200, folderXml(f));
                }
            }
            Folder f = new Folder();
            f.id = ids.incrementAndGet();
            f.parentId = parent;
            f.name = name;
            d.folders.put(f.id, f);
            return xml(200, folderXml(f));
        }
        if (p.equals("/renameFolder.action") || p.equals("/deleteFolder.action")) {
            Folder f = d.folders.get(num(r, "folderId", 0));
            if (f == null) {
                return error(404, 404, "FolderNotFound");
            }
            if (p.equals("/renameFolder.action")) {
                if (!notEmpty(r.param("destFolderName"))) {
                    return error(400, 400, "InvalidName");
                }
                f.name = r.param("destFolderName");
            } else {
                deleteFolder(d, f.id);
            }
            return xml(200, folderXml(f));
        }
        if (p.equals("/renameFile.action") || p.equals("/deleteFile.action") || p.equals("/getFileDownloadUrl.action")) {
            CloudFile f = d.files.get(num(r, "fileId", 0));
            if (f == null) {
                return error(404, 404, "FileNotFound");
            }
            if (p.equals("/renameFile.action")) {
                if (!notEmpty(r.param("destFileName"))) {
                    return error(400, 400, "InvalidName");
                }
                f.name = r.param("destFileName");
            } else if (p.equals("/deleteFile.action")) {
                d.files.remove(f.id);
            } else {
                String link = "/ecloud/download/" + f.id;
                return xml(200, "<fileDownloadUrl>" + esc(base(r) + link + "?sig=" + linkSignature(link)) + "</fileDownloadUrl>");
            }
            return xml(200, fileXml(f));
        }
        if (p.startsWith("/ecloud/download/")) {
            CloudFile f = d.files.get(Long.parseLong(p.substring("/ecloud/download/".length())));
            if (f == null) {
                return error(404, 404, "FileNotFound");
            }
            return range(f.data, r.header("Range"));
        }
        if (p.equals("/createUploadFile.action")) {
            long parent = num(r, "parentFolderId", ROOT);
            if (!notEmpty(r.param("fileName")) || (parent != ROOT && !d.folders.containsKey(parent))) {
                return error(400, 400, "InvalidUpload");
            }
            PendingUpload u = new PendingUpload();
            u.id = ids.incrementAndGet();
            u.parentId = parent;
            u.name = r.param("fileName");
            u.size = num(r, "size", 0);
            u.md5 = String.valueOf(r.param("md5"));
            u.baseFileId = r.param("baseFileId") != null ? num(r, "baseFileId", 0) : null;
            d.uploads.put(u.id, u);
            return uploadXml(r, d, u);
        }
        if (p.equals("/getUploadFileStatus.action")) {
            PendingUpload u = d.uploads.get(num(r, "uploadFileId", 0));
            return u == null ? error(404, 404, "UploadFileNotFound") : uploadXml(r, d, u);
        }
        if (p.equals("/ecloud/upload")) {
            PendingUpload u = d.uploads.get(Long.parseLong(String.valueOf(r.header("Edrive-UploadFileId"))));
            if (u == null) {
                return error(404, 404, "UploadFileNotFound");
            }
            String range = String.valueOf(r.header("Edrive-UploadFileRange"));
            long start = range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0L;
            if (start != u.received.size() || start + r.body.length > u.size) {
                return error(400, 400, "UploadRangeMismatch");
            }
            u.received.write(r.body);
            return xml(200, "<uploadFile><uploadFileId>" + u.id + "</uploadFileId><size>" + u.received.size()
                    + "</size></uploadFile>");
        }
        if (p.equals("/ecloud/commit")) {
            PendingUpload u = d.uploads.get(num(r, "uploadFileId", 0));
            if (u == null) {
                return error(404, 404, "UploadFileNotFound");
            }
            byte[] data = existing(d, u);
            if (data == null) {
                data = u.received.toByteArray();
                if (data.length != u.size || !md5Hex(data).equalsIgnoreCase(u.md5)) {
                    return error(400, 400, "FileCheckFailed");
                }
            }
            d.uploads.remove(u.id);
            CloudFile f = new CloudFile();
            f.id = ids.incrementAndGet();
            f.parentId = u.parentId;
            f.name = u.name;
            f.md5 = u.md5.toUpperCase();
            f.data = data;
            f.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            List<Long> replaced = new ArrayList<>();
            for (CloudFile old : d.files.values()) {
                if ((u.baseFileId != null && old.id == u.baseFileId)
                        || (old.parentId == u.parentId && old.name.equals(u.name))) {
                    replaced.add(old.id);
                }
            }
            replaced.forEach(d.files::remove);
            d.files.put(f.id, f);
            return xml(200, fileXml(f));
        }
        return error(404, 404, "NoSuchAction");
    }

    /** Content of a stored file with the same md5 and size, so the upload needs no data. */
    private static byte[] existing(Disk d, PendingUpload u) {
        for (CloudFile f : d.files.values()) {
            if (f.md5.equalsIgnoreCase(u.md5) && f.data.length == u.size) {
                return f.data;
            }
        }
        return null;
    }

    private StandInServer.Response uploadXml(StandInServer.Request r, Disk d, PendingUpload u) {
        boolean exists = existing(d, u) != null;
        return xml(200, "<uploadFile><uploadFileId>" + u.id + "</uploadFileId><fileUploadUrl>" + esc(base(r))
                + "/ecloud/upload</fileUploadUrl><fileCommitUrl>" + esc(base(r)) + "/ecloud/commit</fileCommitUrl><size>"
                + u.received.size() + "</size><fileDataExists>" + (exists ? 1 : 0) + "</fileDataExists></uploadFile>");
    }

    private static void deleteFolder(Disk d, long id) {
        d.files.values().removeIf(f -> f.parentId == id);
        List<Long> children = new ArrayList<>();
        for (Folder f : d.folders.values()) {
            if (f.parentId == id) {
                children.add(f.id);
            }
        }
        children.forEach(c -> deleteFolder(d, c));
        d.folders.remove(id);
    }

    /** Answers "Range: bytes=a-b" (or "bytes=a-") with 206 and the slice; without one, 200 and all. */
    static StandInServer.Response range(byte[] data, String range) {
        if (range == null || !range.startsWith("bytes=")) {
            return new StandInServer.Response(200, "application/octet-stream", data);
        }
        String[] ab = range.substring(6).split("-", 2);
        int a = Integer.parseInt(ab[0].trim());
        int b = ab.length > 1 && !ab[1].trim().isEmpty() ? Math.min(Integer.parseInt(ab[1].trim()), data.length - 1)
                : data.length - 1;
        if (a > b || a >= data.length) {
            StandInServer.Response none = new StandInServer.Response(416, "application/octet-stream", new byte[0]);
            none.headers.put("Content-Range", "bytes */" + data.length);
            return none;
        }
        StandInServer.Response part = new StandInServer.Response(206, "application/octet-stream",
                java.util.Arrays.copyOfRange(data, a, b + 1));
        part.headers.put("Content-Range", "bytes " + a + "-" + b + "/" + data.length);
        return part;
    }

    /**
     * Head portraits by login name ("a|b"), checked against digest = URL-encoded Base64 of
     * HMAC-SHA1("loginNames=..&timestamp=..") with the key the app sends it with. No account has a
     * portrait on this stand-in, so the list holds only the accounts that have one: none.
     */
    private StandInServer.Response headPortraits(StandInServer.Request r) throws Exception {
        String names = r.param("loginNames") == null ? "" : r.param("loginNames");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("YOUR_SECRET".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String digest = java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(mac.doFinal(
                ("loginNames=" + names + "&timestamp=" + r.param("timestamp")).getBytes(StandardCharsets.UTF_8))), "UTF-8");
        if (!digest.equals(r.param("digest"))) {
            return error(400, 400, "InvalidDigest");
        }
        return xml(200, "<userExtList></userExtList>");
    }
}
