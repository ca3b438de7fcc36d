/*
 * Fetches or verifies an account's signet through the mail API behind a loading dialog, and stores
 * the signet picture, id and name per account in the SIGNET_INFO preferences. The first
 * constructor binds the current account and a mode for fetchSignet: 0 gets the signet, 1 fetches
 * it by the stored id and 3 syncs it by that id. The second sets mode 2 with a signet key and code
 * for verifySignet and binds no account; mode 2 matches no fetch branch. Both tasks run on the
 * application's default executor and call the SignetCallback only if their dialog is still showing
 * when they finish.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.task.BackgroundTask;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SignetInfo;
import com.cyrovio.mailapp.mailapi.data.SignetVerifyInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

public class SignetManager {


    /**
     * Holds only the latest fetch task, so cancelTask affects the most recent fetchSignet call
     * alone.
     */
    private SignetFetchTask signetTask;

    public interface SignetCallback {
        public void onSignetFetched(int mode, SignetInfo info);
        public void onSignetVerified(int mode, SignetVerifyInfo info);
    }

    private Context context;
    private Account account;
    private SignetCallback listener;
    private int mode;
    private String signetKey;
    private String signetCode;

    public SignetManager(Context context, int mode, SignetCallback listener) {
        this.context = context;
        this.account = AccountUtils.getCurrentAccount(context);
        this.mode = mode;
        this.listener = listener;
    }

    public SignetManager(Context context, String signetKey, SignetCallback listener, String code) {
        this.context = context;
        this.signetKey = signetKey;
        this.mode = 2;
        this.listener = listener;
        this.signetCode = code;
    }

    public void cancelTask() {
        if(signetTask != null) {
            // Only flags the task and closes its dialog; the request itself still runs to the end.
            signetTask.cancel2();
        }
    }

    public void fetchSignet() {
        signetTask = new SignetFetchTask();
        signetTask.executeOnExecutor(((Mail189App)K9.app).getDefaultExecutor());
    }

    public void verifySignet() {
        new SignetVerifyTask().executeOnExecutor(((Mail189App)K9.app).getDefaultExecutor());
    }

    private class SignetVerifyTask extends BackgroundTask<Void, Void, SignetVerifyInfo> {
        private DialogUtils.LoadingDialog dialog = null;

        @Override
        protected SignetVerifyInfo doInBackground(Void... params) {
            SignetVerifyInfo info = null;
            try {
		    // Unless both key and code are present no request is made and the callback receives
		    // null.
		    if(!TextUtils.isEmpty(signetKey) && !TextUtils.isEmpty(signetCode)){
		        // The client comes from the signet key, not from an account, since this path has
		        // none bound.
		        MailApiClient client = MailApiClient.forSignetKey(signetKey);
		        info = client.verifySignet(signetCode);
		    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.showLoadingDialog(context, context.getResources().getString(StringRes.signet_verify_loading));
        }

        @Override
        protected void onPostExecute(SignetVerifyInfo result) {
            // The callback sits inside the dialog check, so if the dialog was closed before the
            // task ended the listener is not called.
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                if(listener != null) {
                    listener.onSignetVerified(mode, result);
                }
            }



        }
    }

    private class SignetFetchTask extends BackgroundTask<Void, Void, SignetInfo> {
        private DialogUtils.LoadingDialog dialog = null;
        private boolean cancelled;

        @Override
        protected SignetInfo doInBackground(Void... params) {
            SignetInfo info = null;
            MailApiClient client;
            try {
                client = MailApiClient.getInstance(
                        account.getEmail(),
                        CommonUtils.getAccountUserName(account));
                // Mode 2 or any other value matches no branch and returns null.
                if (mode == 0) {
                    info = client.getSignet();
                } else if (mode == 1) {
                    // The id is read from preferences under the account's email; it is null if it
                    // was never saved there, and is passed on unchanged.
                    info = client.fetchSignetById(SignetManager.getSignetId(account.getEmail()));
                } else if (mode == 3) {
                    info = client.syncSignetById(SignetManager.getSignetId(account.getEmail()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPreExecute() {
        	String text = "";
        	// Mode 1 shows the update text; every other mode shows the fetch text.
        	if(mode == 1){
        		text = context.getResources().getString(StringRes.signet_update_loading);
        	}else{
        		text = context.getResources().getString(StringRes.signet_fetch_loading);
        	}
            dialog = DialogUtils.showLoadingDialog(context,text);
        }

        @Override
        protected void onPostExecute(SignetInfo result) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                // After cancel2 the dialog is already dismissed and the flag is set, so either
                // check alone keeps the listener from firing.
                if(listener != null && !cancelled) {
                    listener.onSignetFetched(mode, result);
                }
            }
        }

        protected void cancel2() {
            cancelled = true;
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The key is "signetPic_" plus accountId; the fetch task reads ids under the account's email,
     * so ids must be saved under the email for modes 1 and 3 to find them.
     */
    public static void saveSignetPic(String accountId, String signetPic) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "SIGNET_INFO", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("signetPic_" + accountId, signetPic);
            editor.commit();
        }
    }

    public static void saveSignetId(String accountId, String signetId) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "SIGNET_INFO", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("signetId_" + accountId, signetId);
            editor.commit();
        }
    }

    public static void saveSignetName(String accountId, String signetName) {
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "SIGNET_INFO", 0);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("signetName_" + accountId, signetName);
            editor.commit();
        }
    }

    public static String getSignetPic(String accountId) {
        String result = null;
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "SIGNET_INFO", 0);
        synchronized (preferences) {
            result = preferences.getString("signetPic_" + accountId, null);
        }
        return result;
    }

    /**
     * Returns null when no id is stored for this account.
     */
    public static String getSignetId(String accountId) {
        String result = null;
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "SIGNET_INFO", 0);
        synchronized (preferences) {
            result = preferences.getString("signetId_" + accountId, null);
        }
        return result;
    }

    public static String getSignetName(String accountId) {
        String result = null;
        SharedPreferences preferences = K9.app.getSharedPreferences(
                "SIGNET_INFO", 0);
        synchronized (preferences) {
            result = preferences.getString("signetName_" + accountId, null);
        }
        return result;
    }
}
