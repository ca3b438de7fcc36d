/*
 * Draws a black dashed horizontal line along the top edge of the view. The paint, path and dash
 * effect are created on the first draw and reused after that.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;

public class DottedLineView extends View {

    private Paint paint;
    private Path path;
    private PathEffect dashEffect;
    /**
     * Used both as the stroke width and as the base unit of the dash pattern, in pixels.
     */
    private float dashWidth = 2;

    public DottedLineView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
        }
        if (path == null) {
            path = new Path();
        }
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);

        paint.setStrokeWidth(dashWidth);

        if (dashEffect == null) {
            // The pattern is 2 px on and 4 px off, repeated, starting 1 px into the pattern.
            dashEffect = new DashPathEffect(new float[] { dashWidth, dashWidth * 2, dashWidth, dashWidth * 2}, 1);
        }

        paint.setPathEffect(dashEffect);

        canvas.drawPath(path, paint);

        super.onDraw(canvas);
    }


}
