package cn.com.chinatelecom.account.lib;

import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.bean.EnumSdkName;

/** The older login screen's view of the SDK's setup (CtAuth.init). */
public class Auth {

    public static final String sdkNameStr = EnumSdkName.ACCOUNT.name().toLowerCase();

    /** The login pages are laid out for portrait. */
    public static int getScreenChoise(Context context) {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** The app's public key: the app id given to CtAuth.init. */
    public static String getAppKey(Context context) {
        return AuthConfig.getAppId();
    }

    /** The app's secret: the key given to CtAuth.init. */
    public static String getAppSecret(Context context) {
        return AuthConfig.getAppKey();
    }

    public static EnumSdkName getSdkName(Context context) {
        return EnumSdkName.ACCOUNT;
    }
}
