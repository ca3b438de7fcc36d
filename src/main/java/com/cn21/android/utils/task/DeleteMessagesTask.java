package com.cn21.android.utils.task;

import android.app.Activity;
import android.content.DialogInterface;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.business.BusinessVoSyncer;
import com.cyrovio.mailapp.mailapi.Mail189StoreAgent;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.io.IOException;
import java.util.List;

public class DeleteMessagesTask extends
        AutoCancelTask<Void, Void, Boolean> {
    private DialogUtils.LoadingDialog progressDialog = null;
    
    private Activity activity;
    
    private Account account;
    
    private List<String> messageUids;
    
    private String operation;
    
    private boolean cancelled;
    
    private DeleteCallback callback;
    
    /**
     * The callback is not a constructor argument; set it with setCallback before executing.
     */
    public DeleteMessagesTask(Activity activity, CancelRegistry taskController,
            Account account, List<String> messageUids, String operation) {
        super(taskController);
        
        this.activity = activity;
        this.account = account;
        this.messageUids = messageUids;
        this.operation = operation;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        String progressMsg = "正在操作，请稍候";
        // Only "real_delete" gets the deleting text; every other operation shows the generic wait
        // message.
        if ("real_delete".equals(operation)) {
            progressMsg = "正在删除，请稍候";
        }
        progressDialog = DialogUtils.showLoadingDialog(activity, progressMsg);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
    }

    public void setCallback(DeleteCallback callback) {
        this.callback = callback;
    }

    public void setDeleteCallback(DeleteCallback callback) {
        setCallback(callback);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Mail189StoreAgent storeAgent = Mail189StoreAgent.forAccount(account);
        boolean success = false;
        try {
            RetInfo retInfo = storeAgent.operateMails(messageUids, operation);

            // Success for any operation with errorCode 0. Local business records are removed only
            // on a successful "real_delete".
            if (retInfo != null && retInfo.errorCode == 0) {
                success = true;

                if ("real_delete".equals(operation)) {
                    BusinessVoSyncer syncer = new BusinessVoSyncer(K9.app, account);
                    syncer.removeBusinessVos(messageUids);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        // When the user cancelled or the activity is finishing, the callback is never invoked.
        if (activity == null || activity.isFinishing() || cancelled) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
    
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }
}
