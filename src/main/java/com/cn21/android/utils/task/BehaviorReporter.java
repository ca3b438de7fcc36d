/*
 * Sends a named user action to the mail API in the background and, for logins only, records in
 * shared preferences when the report went through. The constructor resolves the account from its
 * UUID once. reportBehavior queues a ReportTask on the application's secondary executor, and the
 * task reads the enclosing instance's account and context fields when it runs. saveReportTime and
 * getReportTime are static and share one preference key built from "Report_Behavior_Time_" plus
 * the id passed in.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.task.BackgroundTask;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.concurrent.Executor;

public class BehaviorReporter {
    private Context context;
    private Account account;
    public static String loginAction = "login";
    public static String sendMailAction = "sendMail";

    public BehaviorReporter(Context ctx, String accountUuid) {
        context = ctx;
        // Null when no account matches the UUID; every later report from this instance is then
        // skipped without error.
        account = Preferences.getPreferences(ctx).getAccount(accountUuid);
    }

    public void reportBehavior(String action) {
        ReportTask task = new ReportTask();
        Executor executor = ((Mail189App) K9.app).getSecondaryExecutor();
        // The action travels as the task's only parameter and is read back as params[0].
        task.executeOnExecutor(executor, action);
    }

    public static void saveReportTime(String accountId) {
        SharedPreferences preferences = K9.app.getSharedPreferences("ACCOUNT_GRADE_INFO", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            // The id is part of the key, so each account keeps its own timestamp in the same
            // preferences file.
            editor.putLong("Report_Behavior_Time_" + accountId,
                    System.currentTimeMillis());
            editor.commit();
        }
    }
    
    public static long getReportTime(String accountId) {
        long result = 0L;
        SharedPreferences preferences = K9.app.getSharedPreferences("ACCOUNT_GRADE_INFO", 0);
        synchronized (preferences) {
            // Yields 0 when nothing has been stored for this id, which callers can treat as never
            // reported.
            result = preferences.getLong("Report_Behavior_Time_" + accountId, 0);
        }
        return result;
    }

    private class ReportTask extends BackgroundTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String action = params[0];
            // Without an account, or with a null or empty action, no request is made.
            if (account == null || TextUtils.isEmpty(action)) {
                return null;
            }
            try {
                MailApiClient client = MailApiClient
                        .getInstance(CommonUtils.getReportInfo(
                                context, account.getEmail()),
                                CommonUtils.getAccountUserName(account));
                client.reportBehavior(action);
                // The time is stamped only for the login action and only after reportBehavior
                // returned; an exception jumps to the catch and skips the stamp.
                if (action.equals(loginAction)) {
                    saveReportTime(account.getEmail());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
