/*
 * Looks up the SIM's phone number (MDN) from its IMSI in a background task and passes it to a
 * callback. The pair is kept in shared preferences as "mdn|imsi", so a later call with the same
 * SIM skips the network. A failed lookup clears the saved pair. The task writes the IMSI into the
 * shared util instance before using it.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.task.BackgroundTask;

import cn.com.chinatelecom.account.lib.apk.GetMobileByImsiResult;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.net.NetAccess;

import com.cyrovio.mailapp.Mail189App;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 手机号码工具类
 */
public class GetMdnByImsiUtil {
    /**
     * Always the application context, so the task holds no short-lived context.
     */
    Context mAppContext;
    /**
     * Written by MdnFetchTask on its worker thread each run; null when the IMSI cannot be read.
     */
    String imsi = null;

    /**
     * Stores the pair under MDNIMSI_INFO in the REPORT_INFO preferences; commit writes
     * synchronously, which is acceptable here because callers run on the background thread.
     */
    static void saveMdnImsi(GetMdnByImsiUtil util, String mdnImsi) {
        SharedPreferences sharedPreferences = util.mAppContext.getSharedPreferences("REPORT_INFO", 0);
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("MDNIMSI_INFO", mdnImsi);
            editor.commit();
        }
    }

    /**
     * Removes the saved pair, so the next fetch goes to the network.
     */
    static void clearMdnImsi(GetMdnByImsiUtil util) {
        SharedPreferences sharedPreferences = util.mAppContext.getSharedPreferences("REPORT_INFO", 0);
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("MDNIMSI_INFO");
            editor.commit();
        }
    }

    /**
     * The application object must be a Mail189App, since fetchMdn casts mAppContext to it for its
     * executor.
     */
    public GetMdnByImsiUtil(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * 启动后台任务获取号码
     *
     * @param callback 回调
     */
    public final void fetchMdn(final MdnCallback callback) {
        // Runs on the app's own executor; the callback fires on the thread that onPostExecute
        // uses.
        new MdnFetchTask(GetMdnByImsiUtil.this, callback).executeOnExecutor(((Mail189App) mAppContext).getTaskExecutor(), new Void[0]);
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentTimeString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns null when nothing has been saved.
     */
    public static String getSavedMdnImsi(Context con) {
        String str = null;
        SharedPreferences sharedPreferences = con.getSharedPreferences("REPORT_INFO", 0);
        synchronized (sharedPreferences) {

            str = sharedPreferences.getString("MDNIMSI_INFO", (String) null);
        }

        return str;
    }

    /** Gets the phone number (MDN) of the SIM, or null when it is unknown. */
    public interface MdnCallback {
        void onMdnFetched(String mdn);
    }

    /**
     * Reads the SIM's IMSI and asks the account server for its number; the answer is kept as
     * "mdn|imsi" and reused while the same SIM is in.
     */
    static final class MdnFetchTask extends BackgroundTask<Void, Void, String> {
        private final GetMdnByImsiUtil util;
        private final MdnCallback callback;

        MdnFetchTask(GetMdnByImsiUtil util, MdnCallback callback) {
            this.util = util;
            this.callback = callback;
        }

        /**
         * A missing IMSI, whether from no TelephonyManager, a SecurityException or an empty
         * string, returns null before any lookup or network use.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                TelephonyManager tm = (TelephonyManager) util.mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
                util.imsi = tm == null ? null : tm.getSubscriberId();
            } catch (SecurityException e) {
                util.imsi = null;
            }
            if (TextUtils.isEmpty(util.imsi)) {
                return null;
            }
            String saved = getSavedMdnImsi(util.mAppContext);
            // Cache hit example: saved "111|222" with IMSI "222" returns "111", the text before
            // the first bar. A different IMSI falls through to the network.
            if (saved != null && saved.endsWith("|" + util.imsi)) {
                return saved.substring(0, saved.indexOf('|'));
            }
            Map<String, String> form = new HashMap<String, String>();
            form.put("appId", AuthConfig.getAppId());
            form.put("imsi", util.imsi);
            form.put("time", getCurrentTimeString());
            String body = NetAccess.post(UrlConfig.api("getMobileByImsi"), form);
            GetMobileByImsiResult result = new GetMobileByImsiResult();
            try {
                // A null body parses an empty object so the check below can run; a body that is
                // not JSON returns null here and leaves any saved pair in place.
                result.parse(body == null ? new JSONObject() : new JSONObject(body));
            } catch (Exception e) {
                return null;
            }
            // Any failure other than bad JSON clears the saved pair, so a stale number is not
            // reused for this or another SIM.
            if (body == null || result.result != 0 || TextUtils.isEmpty(result.mdn)) {
                clearMdnImsi(util);
                return null;
            }
            // Saved only after a successful reply with a non-empty mdn.
            saveMdnImsi(util, result.mdn + "|" + util.imsi);
            return result.mdn;
        }

        /**
         * The callback receives null whenever no number was found; a null callback is skipped.
         */
        @Override
        protected void onPostExecute(String mdn) {
            if (callback != null) {
                callback.onMdnFetched(mdn);
            }
        }
    }
}
