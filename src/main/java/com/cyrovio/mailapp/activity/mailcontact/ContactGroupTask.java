/*
 * Deletes a list of contacts for one account on a background thread, showing a loading dialog
 * while the deletion runs. onPreExecute opens the dialog, doInBackground calls
 * ContactManager.deleteContacts, and onPostExecute closes the dialog and reports the outcome.
 * Success sends a local broadcast, and failure shows a toast.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;

public class ContactGroupTask extends AutoCancelTask<Void, Void, Boolean> {
    private CancelRegistry executor = null;
    private DialogUtils.LoadingDialog progressDialog = null;
    private Context context = null;
    private List<Long> contactIds = null;
    private Account account = null;

    /**
     * The task adds itself to the registry here, and onPostExecute removes it again.
     */
    public ContactGroupTask(CancelRegistry p_executor, Context p_context, List<Long> p_contactIds, Account p_account) {
        super(p_executor);
        executor = p_executor;
        executor.add(this);
        context = p_context;
        contactIds = p_contactIds;
        account = p_account;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Cancellation, contact and I/O errors are logged and end in false, which onPostExecute
        // turns into the failure toast.
        try {
            ContactManager mContactManager = new ContactManager(context, account);
            return mContactManager.deleteContacts(contactIds);
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (ContactException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        executor.remove(this);

        // The dialog is null if onPreExecute never ran, and it may already be closed, so both are
        // checked before dismissing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isSuccess) {
            // Only receivers registered with LocalBroadcastManager in this process for the action
            // "com.contact.modify" get this intent.
            Intent it = new Intent("com.contact.modify");
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        } else {
            CommonUtils.showLongToast(context,
                    context.getResources().getString(StringRes.deleteContactFailed));
        }

        super.onPostExecute(isSuccess);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is opened with an empty message.
        progressDialog = DialogUtils.showLoadingDialog(context, "");
        super.onPreExecute();
    }
}
