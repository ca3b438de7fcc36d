/*
 * Exposes an "Extend" namespace to page scripts and records its one method name, testExtend, in
 * the shared list that checkJsApi searches.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.cn21.okjsbridge.CompletionHandler;

public class ExtendAPI {
    private static final String TAG = ExtendAPI.class.getSimpleName();

    private Context mContext;

    /**
     * Key under which JSSDKManager.register attaches this object to the web view.
     */
    public final String NAME_SPACE = "Extend"; //该API所属命名空间

    public ExtendAPI(Context context) {
        mContext = context;
        if (JSSDKManager.mJsSdkRegisterApiList != null) { //在该list中添加该类中方法名
            JSSDKManager.mJsSdkRegisterApiList.add("testExtend");
        }
    }

    @JavascriptInterface
    public void testExtend(final Object msg, final CompletionHandler<String> handler) {

    }

}
