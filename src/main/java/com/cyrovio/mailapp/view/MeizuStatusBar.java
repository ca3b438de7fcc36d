package com.cyrovio.mailapp.view;

import android.app.Activity;

/**
 * Flyme's status bar icon mode under the name some screens use.
 */
public class MeizuStatusBar extends MeizuStatusBarUtils {

    public static boolean setStatusBarMode(Activity activity, boolean dark) {
        return setStatusBarDarkMode(activity, dark);
    }
}
