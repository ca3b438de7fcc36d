/*
 * Base for badge styles whose sizes are given for a design screen and scaled to the real display.
 * Subclasses supply the design size, margin and offset. The constructor sets scale to the ratio of
 * the display's diagonal to the design diagonal, and subclasses multiply their sizes by it.
 */
package com.elrario.badge.core.style;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public abstract class AbsBadgeStyle implements BadgeStyle {

    private Point designSize;
    protected final float scale;
    protected final Point margin;
    protected final Point offset;

    /**
     * The abstract getters are called from this constructor, before subclass fields are
     * initialized, so implementations must not depend on subclass instance state.
     */
    public AbsBadgeStyle(Context context) {
        designSize = getDesignSize();
        offset = getOffset();
        margin = getMargin();
        float screenSize = (float) Math.sqrt(designSize.x * designSize.x + designSize.y * designSize.y);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int currHeight, currWidth;
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
            currHeight = size.y;
            currWidth = size.x;
        } else {
            currHeight = display.getHeight();
            currWidth = display.getWidth();
        }
        float currScreenSize = (float) Math.sqrt(currHeight * currHeight + currWidth * currWidth);
        // Example: a 750x1334 design has a diagonal of about 1530.4 and a 1080x1920 display about
        // 2202.9, so scale is about 1.44.
        scale = currScreenSize / screenSize;
    }

    public abstract Point getMargin();

    public abstract Point getDesignSize();

    public abstract Point getOffset();
}
