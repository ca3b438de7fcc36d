/*
 * Refreshes an account's smart label list from the mail API and caches it as JSON in the
 * smart_refresh_data_info preferences, together with the time of the last successful request. It
 * runs as an ExecutorSharableTask on the executor passed in; shouldExecute gates the work on the
 * stored time, and doInBackground fetches and saves the labels. getSmartLabels is the static
 * reader of the cached list, and every key ends with the account's email.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cn21.android.sharabletask.ExecutorSharableTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SmartLabelInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.Executor;

public class SmartLabelRefresher extends ExecutorSharableTask<Void, Void> {

    private Account account;
    
    public SmartLabelRefresher(Context context, Account acc, Executor executor) {
        super(executor);
        account = acc;
    }

    @Override
    protected boolean shouldExecute() {
        // 1000 * 60 * 60 is 3,600,000 ms.
        return isRefreshDue(1000 * 60 * 60); // will start refresh if over one hour
    }
    
    public boolean isRefreshDue(final int duration){
        long curr = System.currentTimeMillis();
        long last = getLastRefreshTime(account.getEmail());
        // With last = 1,000,000 and curr = 2,800,000 the gap is 1,800,000, below one hour, so no
        // refresh; a clock behind the stored time or nothing stored (last 0) makes it due.
        return (curr - last) >= duration || curr < last;
    }
    
    /**
     * Named accountUuid, but the callers here pass the account's email.
     */
    public long getLastRefreshTime(String accountUuid) {
        long result = 0;
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "smart_refresh_data_info", 0);
        synchronized (preferences) {
            result = preferences.getLong("smart_refresh_lasttime_" + accountUuid, 0L);
        }
        return result;
    }

    @Override
    protected Void doInBackground() throws Exception {
        // Other accounts return at once without stamping the time, so they stay due on every
        // check.
        if(AccountUtils.is189Account(account)) {
            String userName = CommonUtils.getAccountUserName(account);
            MailApiClient client;
            client = MailApiClient.getInstance(account.getEmail(), userName);
            try {
                SmartLabelInfo info = client.getSmartLabelInfo();
                // A null info keeps the old cached labels yet still stamps the time, so no new
                // request for an hour.
                if(info != null) {
                    String json = JsonUtils.toJson(info.smartLabelList);
                    saveSmartLabels(account.getEmail(), json);
                }
                // Skipped when the request throws, so a failed refresh is retried on the next
                // check.
                saveRefreshTime(account.getEmail());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveRefreshTime(String accountUuid) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "smart_refresh_data_info", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("smart_refresh_lasttime_" + accountUuid,
                    System.currentTimeMillis());
            editor.commit();
        }
    }

    public static void saveSmartLabels(String accountUuid, String json) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "smart_refresh_data_info", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("smart_refresh_data_json_" + accountUuid, json);
            editor.commit();
        }
    }

    public static List<SmartLabelInfo.SmartLabel> getSmartLabels(String accountUuid) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "smart_refresh_data_info", 0);
        synchronized (preferences) {
            String json = preferences.getString("smart_refresh_data_json_" + accountUuid,
                    "");
            List<SmartLabelInfo.SmartLabel> list = null;
            if (!TextUtils.isEmpty(json)) {
                // The TypeToken keeps the element type for Gson; with nothing cached the method
                // returns null instead of an empty list.
                list = JsonUtils.fromJson(json,
                        new TypeToken<List<SmartLabelInfo.SmartLabel>>() {
                        });
            }
            return list;
        }
    }
}
