package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;
import android.os.Build;

/** Short description of the phone for the pages: brand, model, system and operators. */
public class PhoneInfoUtil {

    public static String getPhoneInfo(Context context) {
        return Build.BRAND + " " + Build.MODEL + ";" + DeviceInfoUtil.getSysVersion() + ";"
                + DeviceInfoUtil.getOperatorType(context);
    }
}
