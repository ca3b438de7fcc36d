/*
 * Draws the badge as a filled circle whose radius and colour come from the subclass, anchored to
 * the view's bounds; nothing is drawn when the badge info is disabled or hidden.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.core.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.cyrovio.mailapp.view.CN21.elrario.badge.info.base.BadgeInfo;

/**
 * 圆点样式的角标
 */
public abstract class DotStyle extends AbsBadgeStyle {

    private final Paint paint;
    private final int radius;

    public DotStyle(Context context) {
        super(context);

        // Offsets become screen pixels here; the int fields truncate, so (4, -6) at scale 1.5
        // becomes (6, -9).
        offset.x *= scale;
        offset.y *= scale;

        this.radius = (int) (getRadius() * scale);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getColor(context));
    }

    @Override
    public final void draw(Canvas c, Rect bound, BadgeInfo info) {
        if (!info.isEnabled() || !info.isShown()) {
            return;
        }

        int cx, cy;

        // sizeLimit is read as a sign per axis: 0 centres, positive hugs the right or bottom edge,
        // negative the left or top. Example: bound (0,0,100,40), radius 6, signs (1,-1) and zero
        // offset give cx 104 and cy 1.
        if (sizeLimit.x == 0) {
            cx = (bound.right + bound.left) / 2;
        } else {
            if (sizeLimit.x > 0) {
                cx = bound.right - radius;
            } else {
                cx = bound.left + radius;
            }
            cx += 10;
        }
        cx += offset.x;

        if (sizeLimit.y == 0) {
            cy = (bound.bottom + bound.top) / 2;
        } else {
            if (sizeLimit.y > 0) {
                cy = bound.bottom - radius;
            } else {
                cy = bound.top + radius;
            }
            cy -= 5;
        }
        cy += offset.y;

        c.drawCircle(cx, cy, radius, paint);
    }

    public abstract int getColor(Context context);
    public abstract int getRadius();
}
