package com.cn21.ued.apm.util.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app holds a permission (false without a context).
 */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    public static boolean checkPermission(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
