/*
 * Draws an int[] shape on a Canvas with a Paint, scaled and offset, either whole or only over the
 * index range from to.
 */
package com.cn21.calendar.ui.yadview;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface ShapeRenderer {

    public void drawShape(Canvas canvas, Paint paint, int[] shape, float scale, float offset);

    public void drawShapeRange(Canvas canvas, Paint paint, int[] shape, float scale, float offset, int from, int to);

}
