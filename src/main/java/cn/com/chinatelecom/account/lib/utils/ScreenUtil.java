/*
 * Hides the soft keyboard of an activity's focused view, and reads screen height, status bar
 * height and a pixel-to-dp conversion from the display and window.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Screen sizes and the soft keyboard. */
public class ScreenUtil {

    public static void hideSoftKeyboard(Context context) {
        // Other contexts have no focused window, so nothing is hidden.
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the window's visible frame stands for the status bar height.
        return frame.top;
    }

    public static float pxToDp(Context context, int px) {
        // With density 2.0, 100 px gives 50.0 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
}
