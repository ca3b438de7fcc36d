package com.cn21.ui.library.badge.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.cn21.ui.library.badge.CN21BadgeRelativeLayout;

/**
 * A small red dot in the top right corner, kept getMargin() pixels (scaled by density) from
 * the corner.
 */
public class DotBadgeStyleAttachSmall implements CN21BadgeRelativeLayout.BadgePainter {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public DotBadgeStyleAttachSmall(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.RED);
    }

    /** Distance of the dot from the top right corner, in dp (x from the right, y from the top). */
    public Point getMargin() {
        return new Point(4, 4);
    }

    @Override
    public void paint(Canvas canvas, Rect bounds) {
        float r = 4 * density;
        Point m = getMargin();
        canvas.drawCircle(bounds.right - m.x * density - r, bounds.top + m.y * density + r, r, paint);
    }
}
