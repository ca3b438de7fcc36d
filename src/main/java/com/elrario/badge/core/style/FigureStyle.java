/*
 * Badge style that draws a text label on a filled background, either a circle or a pill made of
 * two circles joined by a rectangle. Text size, radius and margin are scaled from design units in
 * the constructor. draw asks the subclass whether to show anything, for the width in design units
 * and for the text, always with argument 0. Any exception during draw, including a badge that is
 * not a FigureBadgeItem, is caught and printed, so that badge is not drawn.
 */
package com.elrario.badge.core.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elrario.badge.item.FigureBadgeItem;
import com.elrario.badge.core.item.BadgeItem;

public abstract class FigureStyle extends AbsBadgeStyle {

    private final int textBaseline;
    private final Paint textPaint;
    private final Paint circlePaint;
    private final int radius;

    public FigureStyle(Context context) {
        super(context);
        float radius = 18f;
        float textSize = 24f;
        margin.x *= scale;
        margin.y *= scale;
        radius *= scale;
        textSize *= scale;
        this.radius = (int) radius;

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getBackgroundColor(context));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getTextColor(context));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize((int) textSize);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        int textHeight = fontMetrics.bottom - fontMetrics.top;
        // Distance from the vertical centre down to the text baseline, so the text is centred on
        // cy. Example: top -28 and bottom 7 give a height of 35 and a baseline of -17 + 28 = 11.
        textBaseline = -textHeight / 2 - fontMetrics.top;
    }

    @Override public final void draw(Canvas canvas, Rect rect, BadgeItem badge) {
        try {
            FigureBadgeItem figureBadge = (FigureBadgeItem) badge;
            if (!figureBadge.isActive() || !figureBadge.isShown()) return;
            if (!shouldShow(0)) return;
            // getWidth is in design units and is scaled here like the radius.
            int circleWidth = (int) (getWidth(0) * scale);
            String text = getText(0);
            int cx, cy;
            if (offset.x == 0) {
                cx = margin.x + ((rect.right + rect.left) / 2);
            } else {
                // The pill's half width is used instead of the radius, so the whole pill, not just
                // one end cap, lines up with the chosen edge.
                int expectedLeft = offset.x > 0 ? rect.right - (circleWidth / 2) : rect.left + (circleWidth / 2);
                cx = margin.x + expectedLeft;
            }
            if (offset.y == 0) {
                cy = margin.y + ((rect.bottom + rect.top) / 2);
            } else {
                int expectedTop = offset.y > 0 ? rect.bottom - radius : rect.top + radius;
                cy = margin.y + expectedTop;
            }

            // Example at scale 1: radius 18 gives a diameter of 36; a width of 50 gives offsetX =
            // 25 - 18 = 7, so circles at cx ± 7 with a rectangle between them span 50 pixels.
            if (circleWidth == radius * 2) {
                canvas.drawCircle(cx, cy, radius, circlePaint);
            } else {
                int offsetX = circleWidth / 2 - radius;
                canvas.drawCircle(cx - offsetX, cy, radius, circlePaint);
                canvas.drawCircle(cx + offsetX, cy, radius, circlePaint);
                canvas.drawRect(cx - offsetX, cy - radius, cx + offsetX, cy + radius, circlePaint);
            }
            canvas.drawText(text, cx, cy + textBaseline, textPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract int getBackgroundColor(Context context);

    public abstract int getTextColor(Context context);

    public abstract int getWidth(int i);

    public abstract boolean shouldShow(int i);

    public abstract String getText(int i);
}
