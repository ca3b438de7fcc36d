/*
 * Exposes the "Navigation" namespace, which lets page scripts show, hide and restyle the native
 * action bar, open a share dialog, open a URL in a new web page activity and close the current
 * activity. The action bar comes from setNavActionBar, called by JSSDKManager.register, and is
 * only touched inside tasks posted with runOnUiThread; the context is cast to Activity throughout.
 * Several methods answer success right after posting, before the UI change happens, while
 * closeWindow and setNavigationBar answer from inside the posted task.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.cn21.okjsbridge.CompletionHandler;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;

import org.json.JSONObject;

public class NavigationAPI {
    private static final String TAG = NavigationAPI.class.getSimpleName();

    private Context mContext;
    /**
     * Null until setNavActionBar runs; each bar method checks for null, so without it they change
     * nothing.
     */
    private NavigationActionBar mNavActionBar;

    public final String NAME_SPACE = "Navigation"; //该API所属命名空间

    public NavigationAPI(Context context) {
        mContext = context;
        if (JSSDKManager.mJsSdkRegisterApiList != null) { //在该list中添加该类中方法名
            JSSDKManager.mJsSdkRegisterApiList.add("showNavigationBar");
            JSSDKManager.mJsSdkRegisterApiList.add("hideNavigationBar");
            JSSDKManager.mJsSdkRegisterApiList.add("setNavigationBar");
            JSSDKManager.mJsSdkRegisterApiList.add("showShareMenu");
            JSSDKManager.mJsSdkRegisterApiList.add("hideShareMenu");
            JSSDKManager.mJsSdkRegisterApiList.add("openNewWindow");
            JSSDKManager.mJsSdkRegisterApiList.add("closeWindow");
        }
    }

    @JavascriptInterface
    public void closeWindow(Object msg, final CompletionHandler<String> handler) {
        Log.d(TAG, "closeWindow()");
        // A finishing activity gets the fail reply; otherwise the success reply is sent on the UI
        // thread just before finish().
        if (!((Activity)mContext).isFinishing()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSSDKManager.doSuccess(NAME_SPACE, "closeWindow", null, handler);
                    ((Activity)mContext).finish();
                }
            });
        } else {
            JSSDKManager.doFail(NAME_SPACE, "closeWindow", handler);
        }
    }

    @JavascriptInterface
    public void hideNavigationBar(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "hideNavigationBar()");
        if (!((Activity)mContext).isFinishing()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a visible bar is changed; GONE also frees its layout space, unlike
                    // INVISIBLE.
                    if (mNavActionBar != null && mNavActionBar.getVisibility() == View.VISIBLE) {
                        mNavActionBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Success is sent even when the activity is finishing and nothing was posted.
        JSSDKManager.doSuccess(NAME_SPACE, "hideNavigationBar", null, handler);
    }

    @JavascriptInterface
    public void hideShareMenu(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "hideShareMenu()");
        if (!((Activity)mContext).isFinishing()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
        JSSDKManager.doSuccess(NAME_SPACE, "hideShareMenu", null, handler);
    }

    @JavascriptInterface
    public void openNewWindow(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "openNewWindow()");
        try {
            JSONObject object = (JSONObject) msg;
            // A missing "url" makes getString throw and sends the fail reply without starting any
            // activity.
            String url = object.getString("url");
            Log.d(TAG, "openNewWindow()，url=" + url);
            WebPageActivity.start(mContext, url, true);
            JSSDKManager.doSuccess(NAME_SPACE, "openNewWindow", null, handler);
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "openNewWindow", handler);
        }
    }

    /**
     * Called by register before the object is attached.
     */
    public void setNavActionBar(NavigationActionBar navActionBar) {
        mNavActionBar = navActionBar;
    }

    @JavascriptInterface
    public void setNavigationBar(final Object msg, final CompletionHandler<String> handler) {
        Log.d(TAG, "setNavigationBar()");
        if (!((Activity)mContext).isFinishing()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = (JSONObject) msg;
                        String title = object.getString("title");
                        // Both keys are required; Color.parseColor accepts forms like "#RRGGBB" or
                        // "#AARRGGBB" and throws IllegalArgumentException on others, so "#12"
                        // sends the fail reply.
                        String bgColor = object.getString("backgroundColor");
                        if (mNavActionBar != null) {
                            // The title is set before the color is parsed, so a bad color still
                            // leaves the new title in place.
                            mNavActionBar.setTitle(title);
                            mNavActionBar.setBackgroundColor(Color.parseColor(bgColor));
                        }
                        // Success is sent even when the bar is null and nothing changed.
                        JSSDKManager.doSuccess(NAME_SPACE, "setNavigationBar", null, handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSSDKManager.doFail(NAME_SPACE, "setNavigationBar", handler);
                    }
                }
            });
        } else {
            // Unlike show and hide, a finishing activity gets the fail reply here.
            JSSDKManager.doFail(NAME_SPACE, "setNavigationBar", handler);
        }
    }

    @JavascriptInterface
    public void showNavigationBar(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "showNavigationBar()");
        if (!((Activity)mContext).isFinishing()) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No visibility check is needed, since setting VISIBLE on a visible bar has no
                    // effect.
                    if (mNavActionBar != null) {
                        mNavActionBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        JSSDKManager.doSuccess(NAME_SPACE, "showNavigationBar", null, handler);
    }

    @JavascriptInterface
    public void showShareMenu(Object msg, CompletionHandler<String> handler) {
        Log.d(TAG, "showShareMenu()");
        try {
            JSONObject object = (JSONObject) msg;
            // Both "title" and "desc" are required before anything is shown; either one missing
            // sends the fail reply.
            final String title = object.getString("title");
            final String desc = object.getString("desc");
            if (!((Activity)mContext).isFinishing()) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareDialog.showShareDialog((Activity)mContext, "", desc, title, null, 3, 0);
                    }
                });
            }
            // Success is sent once the dialog task is posted, without waiting for the user's
            // choice.
            JSSDKManager.doSuccess(NAME_SPACE, "showShareMenu", null, handler);
        } catch (Exception e) {
            e.printStackTrace();
            JSSDKManager.doFail(NAME_SPACE, "showShareMenu", handler);
        }
    }

}
