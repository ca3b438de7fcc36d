package cn.com.chinatelecom.account.lib.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class AppInfoUtil {

    /** The label of the installed package, "" if unknown. */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (Exception e) {
            return "";
        }
    }

    /** A meta-data value of the app's activity of this class name; throws if there is none. */
    public static Object getActivityMetaData(Context context, String className, String key) throws PackageManager.NameNotFoundException {
        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, className),
                PackageManager.GET_META_DATA);
        return info.metaData == null ? null : info.metaData.get(key);
    }
}
