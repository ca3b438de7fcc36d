package cn.com.chinatelecom.account.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** Whether the app may read the phone state (IMEI, IMSI). */
public class PermissionChecker {

    public static boolean hasPermission(Context context) {
        return context != null && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
