/*
 * Sends device and account calls to the push server as signed form posts. Each public method fills
 * its own sorted map. post then adds appId and timestamp to that map and signs the raw values. It
 * sends the URL-encoded body and returns the response text. A failure at any step yields null
 * instead of an exception.
 */
package com.cn21.push.netapi.client;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.LogUtil2;
import com.cn21.push.util.PushConstants;
import com.cn21.push.util.Signer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The push server's HTTP API. Each call POSTs a form (appId, timestamp, its own fields and sign,
 * the HMAC-SHA1 of the other fields sorted by name as k=v&..., keyed with the app secret) to
 * endpoint + name and returns the JSON body, or null when the call fails.
 * The endpoint is PushConstants.endpoint, else the system property push.endpoint, else ENDPOINT.
 */
public class PushApi {
    private static final String TAG = "PushApi";
    /**
     * Default base when neither PushConstants.endpoint nor the system property is set; endpoint()
     * adds a missing trailing slash.
     */
    public static final String ENDPOINT = "https://push.example/push/api/";

    public String register(Context context, long appId, String appSecret) {
        // A TreeMap keeps keys sorted by name, which fixes the order of the signed text; appId and
        // timestamp join the same order later.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("deviceId", DeviceInfo.getDeviceSerial(context));
        params.put("packageName", context.getPackageName());
        params.put("model", DeviceInfo.getDeviceModel());
        params.put("platform", DeviceInfo.getPlatformVersion());
        params.put("appVersion", DeviceInfo.getAppVersionName(context));
        params.put("netType", String.valueOf(DeviceInfo.getNetworkType(context)));
        return post("register", appId, appSecret, params);
    }

    public String updateServerInfo(Context context, long appId, String openId, String appSecret) {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("openId", openId);
        params.put("deviceId", DeviceInfo.getDeviceSerial(context));
        return post("updateServer", appId, appSecret, params);
    }

    public String bindAppAccount(Context context, long appId, String openId, String appSecret, String mobile) {
        return post("bind", appId, appSecret, accountParams(openId, mobile));
    }

    public String unbindAppAccount(Context context, long appId, String openId, String appSecret, String mobile) {
        return post("unbind", appId, appSecret, accountParams(openId, mobile));
    }

    public String reportAgent(Context context, long appId, String openId, String appSecret, String msgId, String result) {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("openId", openId);
        params.put("msgId", msgId);
        params.put("result", result);
        return post("report", appId, appSecret, params);
    }

    /**
     * Bind and unbind send the same two fields and differ only in the path.
     */
    private static Map<String, String> accountParams(String openId, String mobile) {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("openId", openId);
        params.put("mobile", mobile);
        return params;
    }

    private static String endpoint() {
        String base = PushConstants.endpoint;
        if (TextUtils.isEmpty(base)) {
            base = System.getProperty("push.endpoint", ENDPOINT);
        }
        // A base ending in "api" becomes "api/", so register posts to "api/register".
        return base.endsWith("/") ? base : base + "/";
    }

    private String post(String name, long appId, String appSecret, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            // Written into the caller's map, so the map afterwards holds appId and timestamp too.
            params.put("appId", String.valueOf(appId));
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            StringBuilder plain = new StringBuilder();
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent and signed as an empty string.
                String value = e.getValue() == null ? "" : e.getValue();
                // Signed text uses raw values while the body uses encoded ones, e.g. model "A B"
                // is signed as model=A B but sent as model=A+B.
                plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(value);
                body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            // The sign is computed over the other fields only; a null secret signs with an empty
            // key.
            body.append("&sign=").append(Signer.hmacSha1(plain.toString(), appSecret == null ? "" : appSecret));

            conn = (HttpURLConnection) new URL(endpoint() + name).openConnection();
            // 15 s limits for connecting and for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // Any status other than 200 is treated as a failure; the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                LogUtil2.logError(TAG, name + " HTTP " + status);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads 4 KB at a time until the stream ends.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            String result = buf.toString("UTF-8");
            LogUtil2.log(TAG, name + " -> " + result);
            return result;
        } catch (Exception e) {
            // Network, encoding and signing errors all end here as null.
            LogUtil2.logError(TAG, name, e);
            return null;
        } finally {
            // Runs on every path, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
