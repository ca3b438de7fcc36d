/*
 * Holds the SDK's HTTP helpers: the user-agent suffix comes from AuthActivityUtils, parseUrlParams
 * turns form text into JSON, and post sends a form and returns the body as text. Every failure in
 * the two helpers is logged and reported as null.
 */
package cn.com.chinatelecom.account.lib.net;

import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/** HTTP access of the SDK. */
public class NetAccess {

    /** The device parameters added to the pages' user agent. */
    public static String getUserAgentStringParams(Map params) {
        return AuthActivityUtils.getUserAgentStringParams(params);
    }

    /** "a=1&b=2" (URL-encoded) as {"a":"1","b":"2"}; null for empty text. */
    public static JSONObject parseUrlParams(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        JSONObject o = new JSONObject();
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' or with an empty name is skipped, so "a=1&b=&=x&c" gives
                // {"a":"1","b":""}; a repeated name keeps its last value, and a bad %-sequence
                // makes the whole result null.
                if (eq > 0) {
                    o.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            Logger.w("NetAccess", "parseUrlParams", e);
            return null;
        }
        return o;
    }

    /** Posts params as a form; the answer's text, or null when the call fails or is not 2xx. */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with null values are left out of the form; a null map throws here and
                // ends as null.
                if (e.getValue() != null) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // The body is written and the stream closed before the response code is asked for, so
            // the whole form goes out first.
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Only 2xx passes: 204 divides to 2, while 404 gives 4 and returns null.
            if (conn.getResponseCode() / 100 != 2) {
                Logger.w("NetAccess", url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Collects the raw bytes to the end of the stream and decodes them as UTF-8 at once,
            // so characters split across buffers stay whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            // The call blocks; on the main thread Android refuses network access, and that
            // exception also lands here as null.
            Logger.w("NetAccess", "post " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
