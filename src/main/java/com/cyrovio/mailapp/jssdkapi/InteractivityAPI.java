/*
 * Gives page scripts the "Interactivity" namespace: a short toast, a loading dialog that can be
 * shown and hidden, and an OK/Cancel confirm dialog. Bridge methods run off the UI thread, so each
 * dialog change is posted through runOnUiThread on the context, which must be an Activity for the
 * casts to work. showLoading and hideLoading share mLoadingDialog and each replies through
 * JSSDKManager right after posting, before the UI work runs, while showModal replies only when the
 * user taps a button.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.okjsbridge.CompletionHandler;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractivityAPI {
    private static final String TAG = InteractivityAPI.class.getSimpleName();

    public Context mContext;
    /**
     * Set by showLoading's posted task and read by hideLoading's; a second showLoading overwrites
     * the reference to the first dialog.
     */
    private DialogUtils.LoadingDialog mLoadingDialog;

    public final String NAME_SPACE = "Interactivity"; //该API所属命名空间

    public InteractivityAPI(Context context) {
        mContext = context;
        if (JSSDKManager.mJsSdkRegisterApiList != null) { //在该list中添加该类中方法名
            JSSDKManager.mJsSdkRegisterApiList.add("showToast");
            JSSDKManager.mJsSdkRegisterApiList.add("showLoading");
            JSSDKManager.mJsSdkRegisterApiList.add("hideLoading");
            JSSDKManager.mJsSdkRegisterApiList.add("showModal");
        }
    }

    @JavascriptInterface
    public void hideLoading(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "hideLoading()");
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null until a showLoading task has run, so a hide before any show does nothing.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });
        JSSDKManager.doSuccess(NAME_SPACE, "hideLoading", null, handler);
    }

    @JavascriptInterface
    public void showLoading(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "showLoading()");
        JSONObject object = (JSONObject) msg;
        String loadingMsg = "请稍候...";
        boolean outCancel = true;
        try {
            // A missing or non-boolean "mast" throws and leaves outCancel at true; {"mast": true}
            // gives false.
            outCancel = !object.getBoolean("mast");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "showLoading()，outCancel=" + outCancel);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingDialog = DialogUtils.showLoadingDialog(mContext, loadingMsg);
                mLoadingDialog.show();
            }
        });
        JSSDKManager.doSuccess(NAME_SPACE, "showLoading", null, handler);
    }

    @JavascriptInterface
    public void showModal(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "showModal()");
        JSONObject object = (JSONObject) msg;
        String url = "";
        try {
            // The "url" value is only used as the dialog's message text; if it is absent the
            // message stays empty.
            url = object.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "showModal()，url=" + url);
        // Button labels come from app string resources and are read before the UI task is posted.
        String okAction = mContext.getResources().getString(StringRes.okLabel);
        String cancelAction = mContext.getResources().getString(StringRes.cancelLabel);
        try {
            if (!((Activity)mContext).isFinishing()) {
                final String message = url;
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showConfirmDialog(mContext, null, message,
                                okAction, cancelAction, new DialogUtils.ConfirmCallback() {
                                    @Override
                                    public void yesClicked(TextView button, Dialog dlg) {
                                        // OK dismisses the dialog itself and then answers success;
                                        // Cancel answers with errMsg
                                        // "Interactivity.showModal:fail".
                                        dlg.dismiss();
                                        JSSDKManager.doSuccess(NAME_SPACE, "showModal", null, handler);
                                    }

                                    @Override
                                    public void cancelClicked(TextView button) {
                                        JSSDKManager.doFail(NAME_SPACE, "showModal", handler);
                                    }
                                });
                    }
                });
            }
        } catch (Exception e) {
            // Reached on failures before the task is posted, such as a context that is not an
            // Activity; the script gets the fail reply.
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "showModal", handler);
        }
    }

    @JavascriptInterface
    public void showToast(Object msg, CompletionHandler<String> handler) {
        JSONObject object = (JSONObject) msg;
        String tips = "";
        try {
            // getString throws when "title" is missing, which skips the toast and sends the fail
            // reply instead of success.
            tips = object.getString("title");
            if (!((Activity)mContext).isFinishing()) {
                CommonUtils.showShortToast(mContext, tips);
            }
            JSSDKManager.doSuccess(NAME_SPACE, "showToast", null, handler);
        } catch (JSONException e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "showToast", handler);
        }
    }

}
