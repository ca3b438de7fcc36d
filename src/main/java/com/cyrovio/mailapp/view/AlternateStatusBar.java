package com.cyrovio.mailapp.view;

import android.app.Activity;

/**
 * The dark-icon switch of devices that have their own (MIUI, Flyme).
 */
public final class AlternateStatusBar {

    private AlternateStatusBar() {
    }

    public static boolean setLightMode(Activity activity, boolean light) {
        if (StatusBarUtils.isXiaomi()) {
            return StatusBarUtils.setMiuiStatusBarDarkMode(activity, light);
        }
        return MeizuStatusBarUtils.setStatusBarDarkMode(activity, light);
    }
}
