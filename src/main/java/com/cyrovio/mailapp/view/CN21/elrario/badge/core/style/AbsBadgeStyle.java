/*
 * Base for badge styles: the constructor fixes the base size, anchor and offset points from the
 * subclass getters, replacing null with (0,0). It then derives a scale factor as the screen's
 * diagonal over the base size's diagonal, which subclasses apply to their radii, text sizes and
 * offsets.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.core.style;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * 角标样式的抽象类
 */
public abstract class AbsBadgeStyle implements BadgeDrawer {

    protected final Point baseSize;
    protected final Point sizeLimit;
    protected final Point offset;

    protected final float scale;

    /**
     * The abstract getters run here, before subclass fields are initialized, so implementations
     * must not rely on those fields.
     */
    public AbsBadgeStyle(Context context) {
        Point bs = getBaseSize();
        if (bs == null) {
            bs = new Point();
        }
        this.baseSize = bs;

        Point sl = getSizeLimit();
        if (sl == null) {
            sl = new Point();
        }
        this.sizeLimit = sl;

        Point of = getOffset();
        if (of == null) {
            of = new Point();
        }
        this.offset = of;

        float bl = (float) Math.sqrt(
                baseSize.x * baseSize.x + baseSize.y * baseSize.y);
        int sh, sw;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            d.getSize(p);
            sh = p.y;
            sw = p.x;
        } else {
            sh = d.getHeight();
            sw = d.getWidth();
        }

        // Example: base 720 x 1280 on a 1080 x 1920 screen gives 2202.9 / 1468.6 = 1.5.
        this.scale = (float) Math.sqrt(sh * sh + sw * sw) / bl;
    }

    public abstract Point getBaseSize();
    public abstract Point getSizeLimit();
    public abstract Point getOffset();

}
