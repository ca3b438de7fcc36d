/*
 * Lets a page script open the avatar picker on the hosting activity, which is why the context must
 * be an Activity. chooseImage itself never completes the handler; it keeps it in a public static
 * field.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.cn21.android.utils.AvatarImageUtils;
import com.cn21.okjsbridge.CompletionHandler;

import java.io.File;

public class ImageAPI {
    private static final String TAG = ImageAPI.class.getSimpleName();

    private Context mContext;

    /**
     * Static, so it holds only the most recent caller's handler; a second chooseImage call
     * replaces the first.
     */
    public static CompletionHandler<String> mCompletionHandler;

    public static final String NAME_SPACE = "Media"; //该API所属命名空间

    public ImageAPI(Context context) {
        mContext = context;
        if (JSSDKManager.mJsSdkRegisterApiList != null) {
            JSSDKManager.mJsSdkRegisterApiList.add("chooseImage");
        }
    }

    @JavascriptInterface
    public void chooseImage(Object msg, CompletionHandler<String> handler) {
        try {
            this.mCompletionHandler = handler;
            File file = AvatarImageUtils.getAvatarFile();
            AvatarImageUtils.showAvatarPicker((Activity) mContext, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
