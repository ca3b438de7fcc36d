package com.cn21.android.utils.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.mailcard.MailCardDownloader;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;

import java.util.ArrayList;

/**
 * Downloads a mail card message in the background, then opens MessageView for it.
 */
public class MessageOpenTask extends AutoCancelTask<Void, Void, Boolean> {
    private DialogUtils.LoadingDialog progressDialog = null;
    
    private Activity activity;
    
    private String sourceTag;
    
    private Account account;
    
    private String folderName;
    
    private String messageUid;
    
    private int flags;

    private boolean cancelled;

    public MessageOpenTask(Activity activity, CancelRegistry taskController, Account account,
            String folderName, String sourceTag, String messageUid, int flags) {
        super(taskController);
        
        this.activity = activity;
        this.account = account;
        this.folderName = folderName;
        this.sourceTag = sourceTag;
        this.messageUid = messageUid;
        this.flags = flags;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = DialogUtils.showLoadingDialog(activity, "正在获取邮件");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog only sets this flag. The download keeps running and its
                // result is discarded.
                cancelled = true;
            }
        });
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        // Nothing is shown when the activity is gone or the user cancelled. A cancelled dialog has
        // already closed itself.
        if (activity == null || activity.isFinishing() || cancelled) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!result) {
            CommonUtils.showToast(activity, "打开邮件失败");
        } else {
            MessageReference messageRef = new MessageReference();
            messageRef.a = account.getUuid();
            // The reference always uses folder "%X-MAIL_BUS", not the folderName passed to the
            // download.
            messageRef.b = "%X-MAIL_BUS";
            messageRef.c = messageUid;
            
            ArrayList<MessageReference> refs = new ArrayList<MessageReference>();
            refs.add(messageRef);
            
            // The caller receives the outcome in onActivityResult with request code 100.
            MessageView.startForResult(activity, messageRef, refs, sourceTag,
                    0, new Intent(), 100, "");
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return MailCardDownloader.getInstance().download(account, folderName, messageUid, flags);
    }
}
