/*
 * Badge style that draws a filled dot, 10 design units in radius and scaled to the screen, in a
 * colour chosen by the subclass. The offset signs choose which corner or centre of the target rect
 * the dot sits at, and the scaled margin shifts it further.
 */
package com.elrario.badge.core.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elrario.badge.core.item.BadgeItem;

public abstract class DotStyle extends AbsBadgeStyle {

    private final Paint paint;
    private final int radius;

    public DotStyle(Context context) {
        super(context);
        float radius = 10f;
        // The margin Point is scaled in place and truncated to int. At scale 1.44 a margin of (6,
        // -6) becomes (8, -8), and the radius 14.4 becomes 14.
        margin.x *= scale;
        margin.y *= scale;
        radius *= scale;
        this.radius = (int) radius;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getDotColor(context));
    }

    @Override public final void draw(Canvas canvas, Rect rect, BadgeItem badge) {
        if (!badge.isActive() || !badge.isShown()) return;
        int cx, cy;
        // An offset of 0 centres the dot on that axis; a positive x places its centre one radius
        // inside the right edge, a negative x one radius inside the left edge. Example: rect 100
        // to 200, radius 14, offset.x 1, margin.x 8 gives cx = 8 + 186 + 10 = 204.
        if (offset.x == 0) {
            cx = margin.x + (rect.right + rect.left) / 2;
        } else {
            int expectedLeft = offset.x > 0 ? rect.right - radius : rect.left + radius;
            cx = margin.x + expectedLeft + 10;
        }
        if (offset.y == 0) {
            cy = margin.y + (rect.bottom + rect.top) / 2;
        } else {
            int expectedTop = offset.y > 0 ? rect.bottom - radius : rect.top + radius;
            // The extra -5 here, like the +10 for x, is in pixels and is not scaled.
            cy = margin.y + expectedTop - 5;
        }
        canvas.drawCircle(cx, cy, radius, paint);
    }

    public abstract int getDotColor(Context context);
}
