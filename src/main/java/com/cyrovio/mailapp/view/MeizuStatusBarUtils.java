/*
 * Toggles Flyme's dark status bar icon bit on the current window through reflection. It reads the
 * flag constant and the window's meizuFlags field, changes the one bit and writes the params back.
 */
package com.cyrovio.mailapp.view;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Flyme's dark status bar icons, set through its window flag by reflection.
 */
public class MeizuStatusBarUtils {

    /** Returns false when the device has no such flag. */
    public static boolean setStatusBarDarkMode(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The constant is static, so null is passed as the target. dark ORs the bit in and
            // false clears it, leaving the other bits untouched; setAttributes then applies the
            // change.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            meizuFlags.setInt(lp, dark ? (value | bit) : (value & ~bit));
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setDarkMode(Activity activity, boolean dark) {
        return setStatusBarDarkMode(activity, dark);
    }
}
