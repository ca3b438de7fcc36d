/*
 * Exposes the "Interface" namespace, through which page scripts ask about the signed-in mail
 * account (login state, token, user details), open the login flow, open a bill message and resize
 * the hosting web view. Account data comes from AccountUtils and Preferences, and results go back
 * as JSON through JSSDKManager.doSuccess or doFail, which add an errMsg field. setWebView must be
 * called before setWindowHeight can change anything; register does this. UI work is posted with
 * runOnUiThread on the context, which must be an Activity.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;
import com.cn21.okjsbridge.CompletionHandler;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MailSetSelectActivity;
import com.cyrovio.mailapp.mail.data.Mail189SimpleInfo;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceAPI {
    private static final String TAG = InterfaceAPI.class.getSimpleName();

    private Context mContext;
    /**
     * Supplied by setWebView; until then setWindowHeight still reports success but leaves the
     * layout alone.
     */
    private WebView mWebView;

    public final String NAME_SPACE = "Interface"; //该API所属命名空间

    public InterfaceAPI(Context context) {
        mContext = context;
        if (JSSDKManager.mJsSdkRegisterApiList != null) { //在该list中添加该类中方法名
            JSSDKManager.mJsSdkRegisterApiList.add("toLogin");
            JSSDKManager.mJsSdkRegisterApiList.add("checkLogin");
            JSSDKManager.mJsSdkRegisterApiList.add("getClientToken");
            JSSDKManager.mJsSdkRegisterApiList.add("getUserInfo");
            JSSDKManager.mJsSdkRegisterApiList.add("setWindowHeight");
            JSSDKManager.mJsSdkRegisterApiList.add("openBillMessage");
        }
    }

    @JavascriptInterface
    public void checkLogin(final Object msg, final CompletionHandler<String> handler) {
        Account[] accounts = Preferences.getPreferences(mContext).getAccounts();
        // Any configured account counts as logged in; one account gives
        // {"isLogin":true,"errMsg":"Interface.checkLogin:success"}.
        boolean hasAccount = (accounts != null && accounts.length > 0);
        JSONObject object = new JSONObject();
        try {
            object.put("isLogin", hasAccount);
            JSSDKManager.doSuccess(NAME_SPACE, "checkLogin", object, handler);
        } catch (JSONException e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "checkLogin", handler);
        }
    }

    @JavascriptInterface
    public void getClientToken(Object msg, CompletionHandler<String> handler) {
        Account account = AccountUtils.getCurrentAccount(mContext);
        String token = AccountUtils.getWgtkToken(account);
        // A null or empty token sends the fail reply; a non-empty one is returned under
        // accountToken.
        if (!TextUtils.isEmpty(token)) {
            JSONObject object = new JSONObject();
            try {
                object.put("accountToken", token);
                JSSDKManager.doSuccess(NAME_SPACE, "getClientToken", object, handler);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSSDKManager.doFail(NAME_SPACE, "getClientToken", handler);
        }
    }

    @JavascriptInterface
    public void getUserInfo(Object msg, CompletionHandler<String> handler) {
        Account account = AccountUtils.getCurrentAccount(mContext);
        String userName = "";
        String loginToken = "";
        String openId = "";
        // With no current account all three fields are returned as empty strings rather than
        // failing.
        if (account != null) {
            userName = account.getEmail();
            loginToken = AccountUtils.getWgtkToken(account);
            openId = account.getOpenId();
        }
        JSONObject object = new JSONObject();
        try {
            object.put("userName", userName);
            object.put("loginToken", loginToken);
            object.put("openId", openId);
            JSSDKManager.doSuccess(NAME_SPACE, "getUserInfo", object, handler);
        } catch (JSONException e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "getUserInfo", handler);
        }
    }

    @JavascriptInterface
    public void openBillMessage(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "openBillMessage()，msg=" + ((JSONObject) msg).toString());
        try {
            JSONObject object = (JSONObject) msg;
            // optString and optBoolean return "" and false for missing keys, so missing keys alone
            // do not fail here.
            String messageid = object.optString("messageid");
            String id = object.optString("msid");
            String folder = object.optString("folder");
            String businessId = object.optString("businessId");
            boolean isBusiness = object.optBoolean("isBusiness");
            // Success is sent before the message info is built and opened.
            JSSDKManager.doSuccess(NAME_SPACE, "openBillMessage", null, handler);
            Mail189SimpleInfo info = new Mail189SimpleInfo();
            info.messageid = messageid;
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric "msid",
            // e.g. "" or "abc", which goes to the catch.
            info.msid = Integer.valueOf(id);
            info.folder = folder;
            info.businessId = businessId;
            info.isBusiness = isBusiness;
            SdkProvider.get().openBillMessage(info);
        } catch (Exception e) {
            JSSDKManager.doFail(NAME_SPACE, "openBillMessage", handler);
        }
    }

    public void setWebView(WebView webView){
        mWebView = webView;
    }

    @JavascriptInterface
    public void setWindowHeight(Object msg, CompletionHandler<String> handler) {
        try {
            JSONObject object = (JSONObject) msg;
            // The "value" string is taken as dp: "120" becomes 120f and is converted to pixels on
            // the UI thread; a non-numeric value throws and sends the fail reply.
            final float height =  Float.parseFloat(String.valueOf(object.getString("value")));
            if (!((Activity)mContext).isFinishing()) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mWebView) {
                            ViewGroup.LayoutParams layoutParams = mWebView.getLayoutParams();
                            // Only the height changes; the existing layout params are reused, so
                            // width and other settings are kept.
                            layoutParams.height = CommonUtils.dpToPx(mContext, height);
                            mWebView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
            JSSDKManager.doSuccess(NAME_SPACE, "setWindowHeight", null, handler);
        } catch (Exception e) {
            JSSDKManager.doFail(NAME_SPACE, "setWindowHeight", handler);
        }
    }

    @JavascriptInterface
    public void toLogin(Object msg, CompletionHandler<String> handler) {
        if (!((Activity)mContext).isFinishing()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The choice between the two screens is made when the posted task runs, using
                    // the current account at that moment.
                    Account mAccount = AccountUtils.getCurrentAccount(mContext);
                    if (mAccount != null) {
                        MailSetCustomActivity.openLoginChild(mContext, 7, 4, "");
                    } else {
                        MailSetSelectActivity.start(mContext, false, false);
                    }
                }
            });
        }
        // Success is sent whether or not the task was posted.
        JSSDKManager.doSuccess(NAME_SPACE, "toLogin", null, handler);
    }
}
