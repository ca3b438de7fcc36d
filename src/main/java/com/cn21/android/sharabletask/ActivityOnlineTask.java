/*
 * Decides whether an hourly sign-in check is due, and if so asks ScheduleSignAgent for the sign-in
 * detail and records the outcome. It stores the attempt time and an online flag in the
 * "REPORT_INFO" shared preferences, and the static helpers read and write those same keys, so
 * callers can check the cached state without running the task. Each read and write locks on the
 * shared preferences object, and each write commits before returning.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrovio.mailapp.mailapi.ScheduleSignAgent;
import com.cyrovio.mailapp.mailapi.data.ScheduleSignDetail;
import com.fsck.k9.K9;

import app.calendar.cache.DateUtils;

import java.util.concurrent.Executor;

public class ActivityOnlineTask extends ExecutorSharableTask<Void, Void> {

    public ActivityOnlineTask(Context context, Executor executor) {
        super(executor);
    }


    /**
     * The task runs only when isSignInDue reports that an hour has passed since the last attempt,
     * or that the clock has moved back.
     */
    @Override
    protected boolean shouldExecute() {
        if (!isSignInDue()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Void doInBackground() throws Exception {
        Log.e("SignTask", "doTask");
        ScheduleSignAgent agent = new ScheduleSignAgent();
        ScheduleSignDetail result;
        // The attempt time is saved on every path: a result, a null result and an exception. A
        // failed request therefore waits a full hour, just like a successful one. Only a non-null
        // result with code 0 stores true.
        try {
            result = agent.getSignDetail();
            if (null != result) {
                saveLastOnlineTime("signIn", System.currentTimeMillis());
                saveOnlineState("signIn", result.code == 0);
            } else {
                saveLastOnlineTime("signIn", System.currentTimeMillis());
                saveOnlineState("signIn", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            saveLastOnlineTime("signIn", System.currentTimeMillis());
            saveOnlineState("signIn", false);
        }

        return null;
    }

    /**
     * Keys get the prefix "ActivityOnlineState_", so key "signIn" becomes
     * "ActivityOnlineState_signIn".
     */
    public static void saveOnlineState(String key, boolean isonline) {
        Log.e("SignTask", "saveActivityOnlineState:" + isonline);
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("ActivityOnlineState_" + key, isonline);
            editor.commit();
        }
    }

    public static void saveAdvertCloseTime(String key) {
        long now = System.currentTimeMillis();
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("ActivityOnlineState_CloseAdvertTime_" + key, now);
            editor.commit();
        }
    }

    /**
     * Example: with no stored time the last time is 0, so now minus 0 exceeds 3,600,000 ms and the
     * first run is due. A stored time later than now, after a clock change, also counts as due.
     */
    public static boolean isSignInDue() {
        long now = System.currentTimeMillis();
        long lastGetActivityOnlineTime = ActivityOnlineTask.getLastOnlineTime("signIn");
        return now - lastGetActivityOnlineTime >= 1000 * 60 * 60 || now < lastGetActivityOnlineTime;
    }

    /**
     * A close time of 0 means nothing was stored and gives false. Otherwise the advert counts as
     * closed only while DateUtils says now falls on the same day as the close.
     */
    public static boolean isAdvertClosed(String key) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        long closetime = 0;
        synchronized (sp) {
            closetime = sp.getLong("ActivityOnlineState_CloseAdvertTime_" + key, 0);
        }
        if (closetime <= 0) {
            return false;
        } else
            return !DateUtils.isDifferentDay(closetime, System.currentTimeMillis());
    }

    public static boolean isOnline(String key) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        boolean isonline = false;
        synchronized (sp) {
            isonline = sp.getBoolean("ActivityOnlineState_" + key, false);
        }
        Log.e("SignTask", "checkLastOnline:" + isonline);
        return isonline;
    }


    /**
     * Returns 0 when nothing is stored, which isSignInDue treats as overdue.
     */
    public static long getLastOnlineTime(String key) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        long lastTime = 0;
        synchronized (sp) {
            lastTime = sp.getLong("ActivityOnlineState_lastTime_" + key, 0);
        }
        Log.e("SignTask", "getLastGetActivityOnlineTime:" + lastTime);
        return lastTime;
    }

    public static void saveLastOnlineTime(String key, long time) {
        Log.e("SignTask", "saveLastGetActivityOnlineTime:" + time);
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("ActivityOnlineState_lastTime_" + key, time);
            editor.commit();
        }
    }
}
