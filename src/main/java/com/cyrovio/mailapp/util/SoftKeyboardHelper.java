/*
 * Watches every global layout of the activity's decor view and reports only changes between
 * keyboard shown and hidden. The height passed is the gap between the view's bottom and the
 * visible frame's bottom. Each registerListener call adds its own layout listener with its own
 * shown flag.
 */
package com.cyrovio.mailapp.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes: the window's visible frame shrinks by more than a
 * quarter of the screen while the keyboard is up.
 */
public class SoftKeyboardHelper {

    public interface SoftKeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden(int newKeyboardHeight);
    }

    public static void registerListener(Activity activity, final SoftKeyboardListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so a keyboard already open at the first layout is reported as shown.
            private boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int keyboardHeight = root.getHeight() - visible.bottom;
                // With a 2000-pixel root, a 700-pixel gap passes the 500 cutoff, while a 100-pixel
                // gap does not.
                boolean nowShown = keyboardHeight > root.getHeight() / 4;
                if (nowShown == shown) {
                    return;
                }
                shown = nowShown;
                if (nowShown) {
                    listener.onKeyboardShown(keyboardHeight);
                } else {
                    listener.onKeyboardHidden(keyboardHeight);
                }
            }
        });
    }
}
