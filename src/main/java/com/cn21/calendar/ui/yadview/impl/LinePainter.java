/*
 * Draws day-view grid lines on an Android Canvas, taking colors and stroke width from the shared
 * ChartSettings. Both methods set color, stroke width and anti-aliasing on the Paint they are
 * given, so the caller's Paint keeps those values afterwards.
 */
package com.cn21.calendar.ui.yadview.impl;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cn21.calendar.ui.yadview.ChartSettings;
import com.cn21.calendar.ui.yadview.ShapeRenderer;

public class LinePainter implements ShapeRenderer {

    protected ChartSettings settings;
    public LinePainter(ChartSettings settings) {
        this.settings = settings;
    }

    /**
     * @param rect 最后一个元素为线条右端的坐标
     */
    @Override
    public void drawShapeRange(Canvas canvas,Paint paint, int[] rect ,float startX,float startY ,int precessionX, int precessionY) {
        // rangeY, the last element of rect, is the x where every segment ends. precessionY + 1
        // horizontal lines are drawn at y = i * step + startX, where step = precessionX + line
        // height; for example, startX 10, precessionX 60 and line height 2 give y = 10, 72, 134.
        int rangeY=rect[rect.length-1];
        float getSubList = precessionX + settings.getLineHeight();
        float[] lines = new float[(precessionY+1) * 4];
        float currX;
        int count = 0;

        paint.setColor(settings.getGridColor());
        paint.setStrokeWidth(settings.getLineHeight());
        paint.setAntiAlias(false);

        for (int i = 0; i <= precessionY; i++) {
            // top to bottom
            currX = i * getSubList + startX;
            lines[count++] = settings.getHourTextSize();
            lines[count++] = currX;
            lines[count++] = rangeY;
            lines[count++] = currX;
        }

        canvas.drawLines(lines,0,count,paint);
    }

    /**
     * @param rect 最后一个元素为线条右端的坐标
      */
    @Override
    public void drawShape(Canvas canvas,Paint paint, int[] rect , float startX, float startY ) {

        // Only the first eight slots are filled: two horizontal lines from x = 0 to the last
        // element of rect, one at y = startX and one at y = startY. rect must hold at least one
        // element.
        float[] lines = new float[(rect.length+2) * 4];

        paint.setColor(settings.getGridLineColor());
        paint.setStrokeWidth(settings.getLineHeight());
        paint.setAntiAlias(false);

        lines[0] = 0;
        lines[1] = startX;
        lines[2] = rect[rect.length-1];
        lines[3] = startX;
        lines[4] = 0;
        lines[5] = startY;
        lines[6] = rect[rect.length-1];
        lines[7] = startY;

        canvas.drawLines(lines,0,8,paint);
    }

}
