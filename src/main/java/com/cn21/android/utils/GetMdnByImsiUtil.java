package com.cn21.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovio.mailapp.Mail189App;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 手机号码工具类
 */
public class GetMdnByImsiUtil {
    Context mAppContext;
    String imsi = null;

    static void saveMdnImsi(GetMdnByImsiUtil util, String mdnImsi) {
        // saveMdnImsi, clearMdnImsi and getSavedMdnImsi share the "REPORT_INFO" file and the
        // "MDNIMSI_INFO" key. Android returns one SharedPreferences instance per name, so the lock
        // is shared.
        SharedPreferences sharedPreferences = util.mAppContext.getSharedPreferences("REPORT_INFO", 0);
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("MDNIMSI_INFO", mdnImsi);
            editor.commit();
        }
    }

    static void clearMdnImsi(GetMdnByImsiUtil util) {
        SharedPreferences sharedPreferences = util.mAppContext.getSharedPreferences("REPORT_INFO", 0);
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("MDNIMSI_INFO");
            editor.commit();
        }
    }

    public GetMdnByImsiUtil(Context context) {
        // fetchMdn casts this context to Mail189App, so the application object must be that class.
        mAppContext = context.getApplicationContext();
    }

    /**
     * 启动后台任务获取号码
     *
     * @param callback 回调
     */
    public final void fetchMdn(final MdnCallback callback) {
        new MdnFetchTask(GetMdnByImsiUtil.this, callback).executeOnExecutor(((Mail189App) mAppContext).getTaskExecutor(), new Void[0]);
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentTimeString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Always formats in GMT+8, whatever the device time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    public static String getSavedMdnImsi(Context con) {
        String str = null;
        SharedPreferences sharedPreferences = con.getSharedPreferences("REPORT_INFO", 0);
        synchronized (sharedPreferences) {

            // Null if nothing was saved or after clearMdnImsi.
            str = sharedPreferences.getString("MDNIMSI_INFO", (String) null);
        }

        return str;
    }

}
