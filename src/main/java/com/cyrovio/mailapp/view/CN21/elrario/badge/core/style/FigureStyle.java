/*
 * Draws a count as centred text over a filled circle or pill shape. The constructor scales offset
 * and radius and prepares a fill paint and a text paint at the scaled base text size. On each
 * draw, the subclass decides whether count n is shown, what size value sets the shape's width and
 * what text is printed.
 */
package com.cyrovio.mailapp.view.CN21.elrario.badge.core.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.cyrovio.mailapp.view.CN21.elrario.badge.info.base.BadgeInfo;
import com.cyrovio.mailapp.view.CN21.elrario.badge.listener.BadgeListener;

public abstract class FigureStyle extends AbsBadgeStyle {

    private final Paint fillPaint, textPaint;
    private final int textOffset;

    private final int radius;

    public FigureStyle(Context context) {
        super(context);

        offset.x *= scale;
        offset.y *= scale;

        radius = (int) (getRadius() * scale);

        int ts = (int) (getBaseTextSize() * scale);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getColor(context));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getTextColor(context));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ts);
        Typeface typeface = getTypeface(context);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
        // Baseline shift that centres the glyph box on cy: with top -28 and bottom 8, textOffset
        // is -18 + 28 = 10.
        textOffset = - (fmi.bottom - fmi.top) / 2 - fmi.top;
    }

    @Override
    public final void draw(Canvas c, Rect bound, BadgeInfo info) {
        try {
            // The info must also be a BadgeListener; for any other type, or any exception while
            // drawing, the error is printed and nothing more is drawn.
            BadgeListener badgeListener = (BadgeListener) info;
            if (!badgeListener.isEnabled() || !badgeListener.isShown()) {
                return;
            }

            int n = badgeListener.getCount();
            // shouldDraw runs first, so getTextSize and getText only see counts it accepts.
            if (!shouldDraw(n)) {
                return;
            }
            // This per-count size sets the shape's width and horizontal inset, while the text
            // paint keeps the base size from the constructor.
            int ts = (int) (getTextSize(n) * scale);
            String text = getText(n);

            int cx, cy;

            if (sizeLimit.x == 0) {
                cx = (bound.right + bound.left) / 2;
            } else {
                if (sizeLimit.x > 0) {
                    cx = bound.right - ts / 2;
                } else {
                    cx = bound.left + ts / 2;
                }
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
            }
            cy += offset.y;

            // A size equal to the diameter gives a plain circle; otherwise two end circles joined
            // by a rectangle form a pill. For example, radius 10 and size 30 give dts 5 and a
            // shape 30 wide.
            if (ts == radius * 2) {
                c.drawCircle(cx, cy, radius, fillPaint);
            } else {
                int dts = ts / 2 - radius;
                c.drawCircle(cx - dts, cy, radius, fillPaint);
                c.drawCircle(cx + dts, cy, radius, fillPaint);
                c.drawRect(cx - dts, cy - radius, cx + dts, cy + radius, fillPaint);
            }

            c.drawText(text, cx, cy + textOffset, textPaint);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract int getRadius();
    public abstract int getBaseTextSize();
    public abstract int getTextSize(int n);

    public abstract int getColor(Context context);
    public abstract int getTextColor(Context context);
    public abstract Typeface getTypeface(Context context);

    public abstract String getText(int n);
    public abstract boolean shouldDraw(int n);

}
