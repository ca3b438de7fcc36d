package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;

/** Screen helpers under the name the older login screen uses; see ScreenUtil. */
public class ScreenUtils extends ScreenUtil {

    public static void hideSoftInput(Context context) {
        hideSoftKeyboard(context);
    }
}
