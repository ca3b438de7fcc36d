/*
 * Handles a transfer row's delete button: it reads the dialog's title, message and button labels
 * from the activity's resources and shows a confirmation dialog whose ConfirmDialogListener
 * reaches back through this object to the row's item and adapter.
 */
package com.cyrovio.mailapp.activity;

import android.view.View;

import com.cyrovio.mailapp.StringRes;

class DeleteClickListener implements View.OnClickListener
{
    /**
     * getView builds a new listener on every bind, so this is always the item last shown in that
     * row.
     */
    final c.b.a.e.TransferState item;
    
    final CloudTransManageActivity.TransferAdapter adapter;
    
    DeleteClickListener(CloudTransManageActivity.TransferAdapter adapter, c.b.a.e.TransferState item)
    {
        this.adapter = adapter;
        this.item = item;
    }
    
    @Override
    public void onClick(View view)
    {
        String title = adapter.activity.context.getResources().getString(StringRes.delete_dialog_title);
        String description = adapter.activity.context.getResources().getString(StringRes.delete_dialog_message);
        String okString = adapter.activity.context.getResources().getString(StringRes.delete_dialog_confirm);
        String cancelString = adapter.activity.context.getResources().getString(StringRes.delete_dialog_cancel);
        DialogUtils.showThreeButtonDialog(adapter.activity, title, description, okString, cancelString, new ConfirmDialogListener(this));
    }
}
