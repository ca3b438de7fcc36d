/*
 * Manages per-account secret level data kept in one private SharedPreferences file, with each key
 * made from a prefix plus the email address. fetchSecretLevel runs a background task that shows a
 * loading dialog and reuses the cached JSON when it was saved less than 24 hours ago. Otherwise
 * the task asks MailApiClient for fresh data and caches a good reply. It then hands the result to
 * SdkProvider and dismisses the dialog. Separate static methods count how many times a dialog was
 * shown within a run of days.
 */
package com.cn21.android.utils.task;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.task.BackgroundTask;
import app.calendar.cache.DateUtils;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AccountSecretLevelInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * 处理密信等级逻辑
 */
public class SecretLevelUtil {

    private static SecretLevelUtil instance;

    /**
     * Created lazily on first call; the private constructor leaves this as the only way to get an
     * instance.
     */
    public static SecretLevelUtil getInstance() {
        if (instance == null) {
            instance = new SecretLevelUtil();
        }

        return instance;
    }

    private SecretLevelUtil() {

    }

    /**
     * 获取密信等级信息
     */
    public void fetchSecretLevel(Activity activity, Account account, Executor executor) {
        new SecretLevelFetchTask(activity, account).executeOnExecutor(executor);
    }

    /**
     * One file holds four key families per email: the data_json, lasttime, dialog_count and
     * dialog_time prefixes.
     */
    private static final String screetLevelPreferenceName = "screet_level_data_info";


    public static AccountSecretLevelInfo loadSecretLevelInfo(String eMailAddr) {
        SharedPreferences preferences = K9.application.getSharedPreferences(screetLevelPreferenceName, Activity.MODE_PRIVATE);
        // Each method locks the preferences object, which Android hands out as one instance per
        // file name within a process. This keeps reads and read-modify-write sequences on these
        // keys from interleaving.
        synchronized (preferences) {
            String jsonKey = "screet_level_data_json_" + eMailAddr;
            String responseJson = preferences.getString(jsonKey, "");
            if (!TextUtils.isEmpty(responseJson)) {
                return JsonUtils.fromJson(responseJson, AccountSecretLevelInfo.class);
            }
            return null;
        }
    }


    public static int getDialogCount(String email) {
        SharedPreferences preferences = K9.application.getSharedPreferences(screetLevelPreferenceName, Activity.MODE_PRIVATE);
        synchronized (preferences) {
            String countKey = "screet_level_dialog_count_" + email;
            String timeKey = "screet_level_dialog_time_" + email;
            int count = preferences.getInt(countKey, 0);
            long time = preferences.getLong(timeKey, 0);
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(new Date(time));
            Calendar nextCalendar = Calendar.getInstance();
            nextCalendar.setTime(new Date(System.currentTimeMillis()));

            // Returns the stored count while DateUtils.isConsecutiveDay accepts the stored start
            // time against now, and 0 otherwise.
            return DateUtils.isConsecutiveDay(lastCalendar, nextCalendar) ? count : 0;
        }
    }

    public static void recordDialogShown(String email) {
        SharedPreferences preferences = K9.application.getSharedPreferences(screetLevelPreferenceName, Activity.MODE_PRIVATE);
        synchronized (preferences) {
            String countKey = "screet_level_dialog_count_" + email;
            String timeKey = "screet_level_dialog_time_" + email;
            int count = preferences.getInt(countKey, 0);
            long time = preferences.getLong(timeKey, 0);

            // A first showing starts a run at 1 with the current time. A later showing adds one
            // while the run's start time still passes isConsecutiveDay, keeping that start time;
            // otherwise the run restarts at 1 from now. Example: a stored count of 2 that passes
            // the check becomes 3 with the old time.
            if (count == 0) {
                count = count + 1;
                time = System.currentTimeMillis();
            } else {
                Calendar lastCalendar = Calendar.getInstance();
                lastCalendar.setTime(new Date(time));
                Calendar nextCalendar = Calendar.getInstance();
                nextCalendar.setTime(new Date(System.currentTimeMillis()));

                boolean isConsecutiveDay = DateUtils.isConsecutiveDay(lastCalendar, nextCalendar);
                if (isConsecutiveDay) {
                    count = count + 1;
                } else {
                    count = 1;
                    time = System.currentTimeMillis();
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(countKey, count);
            editor.putLong(timeKey, time);
            // commit writes synchronously, so the new count is stored before the lock is released.
            editor.commit();
        }
    }

    public static void saveSecretLevelInfo(String eMailAddr, String jsonString) {
        SharedPreferences preferences = K9.application.getSharedPreferences(screetLevelPreferenceName, Activity.MODE_PRIVATE);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            String jsonKey = "screet_level_data_json_" + eMailAddr;
            String timeKey = "screet_level_lasttime_" + eMailAddr;
            editor.putString(jsonKey, jsonString);
            // The lasttime key written here is what getLastUpdateTime reads to decide whether the
            // cache is under 24 hours old.
            editor.putLong(timeKey, System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * 从本地缓存获取密信等级更新时间
     */
    public long getLastUpdateTime(String eMailAddr) {
        SharedPreferences preferences = K9.application.getSharedPreferences(screetLevelPreferenceName, Activity.MODE_PRIVATE);
        synchronized (preferences) {
            // Returns 0 for an address never saved, which makes the fetch task go to the server.
            return preferences.getLong("screet_level_lasttime_" + eMailAddr, 0);
        }
    }

    public class SecretLevelFetchTask extends BackgroundTask<Void, Void, Void> {

        private Activity activity;
        private DialogUtils.LoadingDialog progressDialog = null;
        private Account account;

        public SecretLevelFetchTask(Activity activity, Account account) {
            this.account = account;
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only while the activity is still alive; a finishing activity
            // is left alone.
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts and dismissed in onPostExecute.
            progressDialog = DialogUtils.showLoadingDialog(activity, "正在发送");
        }

        @Override
        protected Void doInBackground(Void... params) {
            //如果距离上次获取数据已经超过24小时，就重新获取
            long lastUpdateTime = getLastUpdateTime(account.getEmail());
            AccountSecretLevelInfo result = null;
            // 24 * 60 * 60 * 1000 is 86,400,000 ms. A last update 3 hours ago (10,800,000 ms) is
            // under that limit and uses the cache, while a stored 0 or an age of 25 hours fetches
            // again.
            boolean isUpdateUiInBg = !(lastUpdateTime > 0 && (System.currentTimeMillis() - lastUpdateTime) < (24 * 60 * 60 * 1000));
            if (isUpdateUiInBg) {
                //先清除原有的
                MailApiClient.clearInstance(account.getEmail());
                String userName = CommonUtils.getAccountUserName(account);
                MailApiClient apiClient = MailApiClient.getInstance(account.getEmail(), userName);
                try {
                    result = apiClient.getSecretLevelInfo();
                    // Only a reply with code 0 and a level other than -1 is cached. Otherwise the
                    // timestamp stays old and the next run fetches again, while the reply itself
                    // still reaches SdkProvider.
                    if (result != null && result.code == 0 && result.accountSecretLevel != -1) {
                        saveSecretLevelInfo(account.getEmail(), JsonUtils.toJson(result));
                    }
                } catch (Exception e) {
                }
            } else {
                AccountSecretLevelInfo cachedSecretLevelInfo = loadSecretLevelInfo(account.getEmail());
                if (cachedSecretLevelInfo != null) {
                    result = cachedSecretLevelInfo;
                } else {
                    result = new AccountSecretLevelInfo();
                }
            }
            // SdkProvider always gets a non-null object: a failed or thrown fetch leaves result
            // null, and an empty info object is sent instead.
            SdkProvider.get().updateSecretLevelInfo(result == null ? new AccountSecretLevelInfo() : result);
            return null;
        }
    }
}
