/*
 * Asks the mail API to switch the automatic invoice-mail schedule named by syncId, showing a
 * loading dialog while the request runs. The server's result code is wrapped in a SyncResult and
 * posted through the SDK client, so listeners there receive the outcome rather than a direct
 * callback. One shared instance owns a single-thread executor, so sync requests run one at a time
 * in submission order. onPreExecute shows the dialog, doInBackground makes the request and posts
 * the result, and onPostExecute closes the dialog.
 */
package com.cn21.android.utils.task;

import android.content.Context;

import app.task.BackgroundTask;

import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AutoScheduleSwitchInfo;
import com.fsck.k9.Account;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceSyncManager {
    private static InvoiceSyncManager instance;
    
    private ExecutorService executor;
    
    private InvoiceSyncManager() {
        
    }
    
    /**
     * Synchronized so concurrent first calls create one pool; one thread keeps requests strictly
     * sequential.
     */
    private synchronized Executor getExecutor() {
        ExecutorService executorRef;
        if (executor != null) {
            executorRef = executor;
        } else {
            executorRef = Executors.newFixedThreadPool(1);
            executor = executorRef;
        }

        return executorRef;
    }
    
    public static InvoiceSyncManager getInstance() {
        if (instance == null) {
            instance = new InvoiceSyncManager();
        }
        
        return instance;
    }
    
    public void startSync(Context context, Account account, String syncId) {
        InvoiceSyncTask task = new InvoiceSyncTask(context, account, syncId);
        task.executeOnExecutor(getExecutor());
    }

    public static class SyncResult {
        /**
         * The default of 1 is always replaced by the constructor's argument.
         */
        public int code = 1;
        
        public SyncResult(int code) {
            this.code = code;
        }
    }
    
    public class InvoiceSyncTask extends BackgroundTask<Void, Void, Void> {
    	private DialogUtils.LoadingDialog progressDialog = null;
        private Account account;
        private String syncId;
        private Context context;
        
        public InvoiceSyncTask(Context context, Account account, String syncId) {
            this.account = account;
            this.syncId = syncId;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Built before the try, so an exception here is not handled by the IOException catch
            // below.
            MailApiClient client = MailApiClient.getInstance(
                    account.getEmail(),
                    CommonUtils.getAccountUserName(account));
            try {
                AutoScheduleSwitchInfo info = client.switchAutoSchedule(syncId);
                // Only the code reaches subscribers; when the request throws IOException nothing
                // is posted.
                SyncResult result = new SyncResult(info.code);
                sdk.client.core.SdkClient manager = SdkProvider.get();
                manager.post(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return null;
        }

		@Override
		protected void onCancelled(Void result) {
		    // This toast appears when the task is cancelled or its work throws, not when the request fails.
		    CommonUtils.showShortToast(context, "票据邮件同步管理失败");
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closed only while still showing, since it may already have been dismissed elsewhere.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// The reference is kept so onPostExecute can close this same dialog.
			progressDialog = DialogUtils.showLoadingDialog(context, context.getResources().getString(StringRes.invoice_sync_loading));
			super.onPreExecute();
		}
        
        
    }
}
