/*
 * Sends one report request for a message on the app's default executor behind a loading dialog.
 * The background step calls reportMessage. onPostExecute or onCancelled then closes the dialog, a
 * failed or refused answer gives a toast, and errorCode 0 calls onReported.
 */
package com.cyrovio.mailapp.mailapi.task;

import android.app.Activity;
import android.app.Dialog;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

/**
 * Reports a message to the mail service (MailApiClient.reportMessage) behind a loading dialog;
 * on success the callback moves the message on, on failure a toast tells the user.
 */
public class ReportDialog {

    public interface ReportCallback {
        void onReported();
    }

    private final Activity activity;
    private final Account account;
    private final String messageId;
    private final CancelRegistry registry;
    private final ReportCallback callback;

    public ReportDialog(Activity activity, Account account, String messageId, CancelRegistry registry,
            ReportCallback callback) {
        this.activity = activity;
        this.account = account;
        this.messageId = messageId;
        this.registry = registry;
        this.callback = callback;
    }

    public void show() {
        final Dialog loading = DialogUtils.showLoadingDialog(activity, null);
        new AutoCancelTask<Void, Void, RetInfo>(registry) {
            @Override
            protected RetInfo doInBackground(Void... params) {
                try {
                    return MailApiClient.create(account.getEmail(), CommonUtils.getAccountUserName(account))
                            .reportMessage(messageId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RetInfo result) {
                // Dismissed before the finishing check, so the dialog is closed even while the
                // activity is going away.
                loading.dismiss();
                if (activity.isFinishing()) {
                    return;
                }
                if (result == null || result.errorCode != 0) {
                    // Shows the server's message when it sent one; otherwise the network error
                    // text.
                    CommonUtils.showShortToast(activity, result == null || result.message == null
                            ? activity.getString(StringRes.network_error) : result.message);
                } else if (callback != null) {
                    callback.onReported();
                }
            }

            @Override
            protected void onCancelled() {
                // A cancelled task ends here instead of in onPostExecute, so the dialog is closed
                // here as well.
                loading.dismiss();
            }
        }.executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor());
    }
}
