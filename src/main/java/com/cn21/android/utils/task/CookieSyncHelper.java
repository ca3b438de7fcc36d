/*
 * Fetches cookie data in a background task, writes it into the WebView cookie store, and then
 * hands the page url to a caller's callback. execute stores the callback in a field and starts
 * CookieLoadTask on the app's task executor. The task's doInBackground passes the value from
 * prepareToken to setCookies together with url, then returns url, and onPostExecute forwards that
 * url to the callback. setCookies turns a JSON array of objects with key, value and domain fields
 * into "key=value" strings and sets each one under its domain, or under the url's host when the
 * domain is empty. start and parseCookies(CookieCallback) simply call execute. Because the
 * callback lives in a single field, calling execute again before an earlier task finishes makes
 * both tasks report to the newer callback.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.utils.DesUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.fsck.k9.K9;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookieSyncHelper {
    private String url;
    private String accessToken;
    private Context context;
    private CancelRegistry host;
    private CookieCallback callback;

    public CookieSyncHelper(Context context, CancelRegistry host, String url, String accessToken) {
        this.context = context;
        this.host = host;
        this.url = url;
        this.accessToken = accessToken;
    }

    private String prepareToken(String token) {
        try {
            DesUtils.decryptDes(EAccountHelper.encodedValue, "YOUR_DES_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(token)) {
            Map<String, Object> val = new HashMap<String, Object>();
            val.put("accessToken", token);
            val.put("timeStamp", System.currentTimeMillis());
        }
        return "";
    }

    public void execute(CookieCallback callback) {
        this.callback = callback;

        CookieLoadTask task = new CookieLoadTask(host);
        task.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), (Void[]) null);
    }

    public void start(CookieCallback callback) {
        execute(callback);
    }

    public void parseCookies(CookieCallback callback) {
        execute(callback);
    }

    /**
     * Returns early only when parsing yields no entries. Null or empty input does not hit this
     * return, because parseCookies turns it into one entry with a null domain and an empty cookie.
     */
    private void setCookies(String url, String cookies) {
        ArrayList<CookieEntry> cookieList = parseCookies(cookies);
        if (cookieList == null || cookieList.isEmpty()) {
            return;
        }
        // createInstance must run before CookieSyncManager.getInstance() is used for the sync at
        // the end of this method; otherwise that call throws.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (CookieEntry entry : cookieList) {
            String domain = null;
            if (entry.domain != null && entry.domain.length() > 0) {
                domain = entry.domain;
            } else {
                // fall back to the host part of the url
                try {
                    domain = url.substring(url.indexOf("//") + 2);
                    domain = domain.substring(0, domain.indexOf('/'));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cookieManager.setCookie(domain, entry.cookie);
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * One cookie to set. cookie already holds the "key=value" text, and toJson writes that text
     * under the name "webViewCookie".
     */
    private class CookieEntry {
        public String domain;
        public String cookie;

        public CookieEntry(String domain, String cookie) {
            this.domain = domain;
            this.cookie = cookie;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("domain", this.domain);
                json.put("webViewCookie", this.cookie);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Reads each array element as a JSONObject. optString gives "" for a missing field, so a
     * missing key or value still yields an entry such as "=", and a missing domain later triggers
     * the url-host fallback. A parse error or a non-object element stops the loop, but entries
     * added before the error are kept.
     */
    private ArrayList<CookieEntry> parseCookies(String cookies) {
        ArrayList<CookieEntry> result = new ArrayList<CookieEntry>();
        if (cookies != null && cookies.length() > 0) {
            JSONObject json;
            try {
                JSONArray array = new JSONArray(cookies);
                for (int i = 0; i < array.length(); i++) {
                    json = (JSONObject) array.get(i);
                    String key = json.optString("key");
                    String value = json.optString("value");
                    String domain = json.optString("domain");
                    String cookieStr = key + "=" + value;
                    CookieEntry entry = new CookieEntry(domain, cookieStr);
                    result.add(entry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // For empty input, a single placeholder entry is added so that setCookies still runs
            // once, using the url host and an empty cookie.
            CookieEntry entry = new CookieEntry(null, "");
            result.add(entry);
        }
        return result;
    }

    /**
     * The host passed to the constructor goes to AutoCancelTask; the callback is read from the
     * outer field only when the task finishes.
     */
    class CookieLoadTask extends AutoCancelTask<Void, Void, String> {
        public CookieLoadTask(CancelRegistry host) {
            super(host);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            callback.onResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = prepareToken(accessToken);
            setCookies(url, token);

            return url;
        }
    }

    public interface CookieCallback {
        public void onResult(String result);
    }
}
