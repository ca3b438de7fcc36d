/*
 * Either reads or saves an account's SMS notification settings through MailApiClient, chosen by
 * queryOnly, and reports the outcome to an optional listener. When showDialog is set and the
 * activity is alive, a loading dialog with query or save text is shown before the request and
 * dismissed afterwards.
 */
package com.cn21.android.utils.task;

import android.app.Activity;

import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

public class SmsNotifyTask extends AutoCancelTask<SmsNotifyInfo.SmsNotifySetting, Void, SmsNotifyInfo> {
    
    private Account account;
    private boolean queryOnly;
    private Activity activity;
    private SmsNotifyListener listener;
    private DialogUtils.LoadingDialog loadDialog = null;
    private boolean showDialog;
    
    public SmsNotifyTask(CancelRegistry cancelRegistry, Account account,
            boolean queryOnly, Activity context, SmsNotifyListener l, boolean showDialog) {
        super(cancelRegistry);
        this.account = account;
        this.queryOnly = queryOnly;
        this.activity = context;
        this.listener = l;
        this.showDialog = showDialog;
    }

    private void dismissLoadDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    /**
     * A hidden dialog from an earlier call is shown again; otherwise a new one is created.
     */
    private void showLoadDialog(String content) {
        if (!showDialog) {
            return;
        }
        if (activity != null && (!activity.isFinishing())) {
            if (loadDialog != null && (!loadDialog.isShowing())) {
                loadDialog.show();
            } else {
                loadDialog = DialogUtils.showLoadingDialog(activity, content);
            }
        }
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (queryOnly) {
            // activity must be non-null here even when showDialog is false, because the text is
            // looked up before showLoadDialog checks the flag.
            showLoadDialog(activity.getResources().getString(StringRes.sms_notify_query_loading));
        } else {
            showLoadDialog(activity.getResources().getString(StringRes.sms_notify_save_loading));
        }
    }

    @Override
    protected SmsNotifyInfo doInBackground(SmsNotifyInfo.SmsNotifySetting... setting) {
        // With no account the request is skipped and the listener gets null.
        if (account == null) {
            return null;
        }
        
        SmsNotifyInfo rc = null;
        
        try {
            MailApiClient mailApiClient = MailApiClient.forAccount(account.getEmail(), CommonUtils.getAccountUserName(account));
            if (queryOnly) {
                // A null reply makes reading rc.ret throw, and the catch then returns null; the
                // query path also stores the returned setting on the account, which must be a
                // MailAccount.
                rc = mailApiClient.getSmsNotifyInfo();
                ((MailAccount)account).setSmsNotifySetting(rc.ret);
            } else {
                // Saving uses the first setting argument; calling without one throws, and the
                // catch returns null.
                if (setting[0] != null) {
                    SmsNotifyInfo.SmsNotifySetting noti = setting[0];
                    rc = mailApiClient.setSmsNotify(noti.notifyMethod, noti.startTime, noti.endTime, noti.sendList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }
    
    @Override
    protected void onPostExecute(SmsNotifyInfo info) {
        super.onPostExecute(info);
        if (activity != null && (!activity.isFinishing())) {
            dismissLoadDialog();
        }
        // The listener gets queryOnly back to tell a query result from a save result; info is null
        // on any failure.
        if (listener != null) {
            listener.onResult(queryOnly, info);
        }
    }
    
    public interface SmsNotifyListener {
        public void onResult(boolean queryOnly, SmsNotifyInfo info);
    }

}
