/*
 * Turns share callbacks into an "err_code" local broadcast. Each callback hops to the UI thread,
 * sets resultCode to 0 on completion, 1 on cancel or -1 on error, and sends it as ERR_NUMBER. Only
 * completion adds the client extra and shows the success toast.
 */
package com.cyrovio.mail189.share;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QqShareListener implements IUiListener
{

    private Activity activity;

    /**
     * Last outcome code, set by each callback right before sendResultBroadcast reads it.
     */
    private int resultCode;

    private int messageResId = 0;

    public QqShareListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                resultCode = 1;
                sendResultBroadcast();
            }
        });
    }

    @Override
    public void onComplete(final Object response)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                messageResId = StringRes.share_success;
                resultCode = 0;
                sendResultBroadcast();
            }
        });
    }

    @Override
    public void onError(UiError e)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                resultCode = -1;
                sendResultBroadcast();
            }
        });
    }

    /**
     * The "client" extra names the share target only on success; it is omitted for cancel and
     * error.
     */
    private void sendResultBroadcast() {
        Intent resultIntent = new Intent("err_code");
        resultIntent.putExtra(ShareDialog.ERR_NUMBER, resultCode);
        if (resultCode == 0) {
            resultIntent.putExtra("client", ShareDialog.SHARE_QQ);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(resultIntent);
        if (messageResId == StringRes.share_success) {
            CommonUtils.showShortToast(activity, activity.getResources().getString(messageResId));
        }
    }
}
