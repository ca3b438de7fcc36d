// Replacement of the mail engine's activity helper, written from the app's calls: the soft keyboard's mode.
package com.fsck.k9.helper;

import android.app.Activity;
import android.view.WindowManager;

public class SoftInputHelper {
    /** Keeps the soft keyboard hidden until the user taps a field, and lets the layout resize for it. */
    public static void hideKeyboardAndResize(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
