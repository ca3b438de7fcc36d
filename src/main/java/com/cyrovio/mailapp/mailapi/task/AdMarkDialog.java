/*
 * Runs one ad-sender mark or unmark request on the app's default executor behind a loading dialog.
 * show() checks the sender and opens the dialog, and the task's background step calls
 * markAdSender. onPostExecute or onCancelled then closes the dialog, and only an answer with
 * errorCode 0 reaches the callback.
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
 * Marks (type 1) or unmarks (type 2) a sender's mail as ads with the mail service
 * (MailApiClient.markAdSender) behind a loading dialog. The callback gets the sender's state
 * after the call: 1 = ads, 0 = not.
 */
public class AdMarkDialog {

    public interface MarkCallback {
        void onMarked(int result);
    }

    private final Activity activity;
    private final Account account;
    private final int type;
    private final String sender;
    private final CancelRegistry registry;
    private final MarkCallback callback;

    public AdMarkDialog(Activity activity, Account account, int type, String sender, CancelRegistry registry,
            MarkCallback callback) {
        this.activity = activity;
        this.account = account;
        this.type = type;
        this.sender = sender;
        this.registry = registry;
        this.callback = callback;
    }

    public void show() {
        // A null sender never reaches the server; the user sees only a toast, and no dialog or
        // callback follows.
        if (sender == null) {
            CommonUtils.showShortToast(activity, activity.getString(StringRes.invalid_address_tip));
            return;
        }
        final Dialog loading = DialogUtils.showLoadingDialog(activity, null);
        new AutoCancelTask<Void, Void, RetInfo>(registry) {
            @Override
            protected RetInfo doInBackground(Void... params) {
                try {
                    return MailApiClient.create(account.getEmail(), CommonUtils.getAccountUserName(account))
                            .markAdSender(sender, type);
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
                    // Shows the server's own message when it sent one; a null result or null
                    // message falls back to the network error text.
                    CommonUtils.showShortToast(activity, result == null || result.message == null
                            ? activity.getString(StringRes.network_error) : result.message);
                } else if (callback != null) {
                    // ret "1" means the sender is now marked as ads; any other value, null
                    // included, is passed on as 0.
                    callback.onMarked("1".equals(result.ret) ? 1 : 0);
                }
            }

            @Override
            protected void onCancelled() {
                // A cancelled task ends here instead of in onPostExecute, so the dialog must be
                // closed here too.
                loading.dismiss();
            }
        }.executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor());
    }
}
