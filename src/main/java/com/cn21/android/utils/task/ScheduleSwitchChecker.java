/*
 * Asks the server whether the schedule switch is on for an account while a loading dialog is
 * shown. Each query runs on a lazily created single-thread executor. The answer goes into the
 * static scheduleEnabled flag and is passed to SdkProvider, and the dialog is closed when the task
 * finishes.
 */
package com.cn21.android.utils.task;

import android.content.Context;

import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.QueryScheduleSwitchInfo;
import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;
import com.fsck.k9.Account;
import app.task.BackgroundTask;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScheduleSwitchChecker {
    
    public static boolean scheduleEnabled = false;
    private static ScheduleSwitchChecker instance;
    
    private ScheduleSwitchChecker() {
        
    }
    
    private ExecutorService executor;
    private synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }
    
    public static ScheduleSwitchChecker getInstance() {
        if (instance == null) {
            instance = new ScheduleSwitchChecker();
        }
        return instance;
    }
    
    /**
     * The account must be non-null, since its email and user name are read in doInBackground, and
     * context must supply resources for the dialog text.
     */
    public void startQuery(Context context, Account account) {
        new ScheduleSwitchQueryTask(context, account).executeOnExecutor(getExecutor());
    }
    
    public class ScheduleSwitchQueryTask extends BackgroundTask<Void, Void, Void> {

        private Account account;
        private Context context;
        private DialogUtils.LoadingDialog progressDialog = null;
        
        public ScheduleSwitchQueryTask(Context context, Account account) {
            this.account = account;
            this.context = context;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the flag is reset to false, which is the value kept if
            // the request fails.
            progressDialog = DialogUtils.showLoadingDialog(context, context.getResources().getString(StringRes.schedule_switch_loading));
            super.onPreExecute();
            scheduleEnabled = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MailApiClient mailApiClient = MailApiClient.forAccount(account.getEmail(), CommonUtils.getAccountUserName(account));

            try {
                QueryScheduleSwitchInfo scheduleStatus = mailApiClient.getScheduleSwitchInfo();
                // Only the string "1" turns the switch on; "0", any other value or null turns it
                // off.
                if (scheduleStatus.scheduleStatus != null && scheduleStatus.scheduleStatus.equals("1") ) {
                    scheduleEnabled = true;
                } else {
                    scheduleEnabled = false;
                }
            } catch (IOException e) {
                // Only IOException is caught; any other exception still passes through finally
                // before leaving doInBackground.
                e.printStackTrace();
            } finally {
            	// Runs even when the request throws, so SdkProvider gets the flag's current value,
            	// false after a failed request.
            	SdkProvider.get().setScheduleSwitch(scheduleEnabled);
            }

            return null;
        }

    }
}
