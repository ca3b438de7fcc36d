/*
 * Shows a toast by handing the context and text to Logger.showToast.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;

public class ToastUtil {

    public static void showToast(Context context, String text) {
        Logger.showToast(context, text);
    }
}
