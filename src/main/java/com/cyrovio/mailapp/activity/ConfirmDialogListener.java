/*
 * Carries out a confirmed delete: yesClicked removes the row's transfer from the activity's
 * manager by its id a, drops the item from the adapter, redraws and closes the dialog.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.widget.TextView;

class ConfirmDialogListener implements DialogUtils.ConfirmCallback
{
    final DeleteClickListener listener;
    
    ConfirmDialogListener(DeleteClickListener adapterView)
    {
        listener = adapterView;
    }
    
    @Override
    public void yesClicked(TextView view, Dialog dialog)
    {
        listener.adapter.activity.transferManager.remove(listener.item.a);
        listener.adapter.items.remove(listener.item);
        listener.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
    
    /**
     * Cancelling changes neither the transfer nor the list.
     */
    @Override
    public void cancelClicked(TextView view)
    {
    }
    
}
