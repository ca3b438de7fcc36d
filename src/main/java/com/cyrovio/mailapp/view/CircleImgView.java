/*
 * Paints a filled, anti-aliased circle with a fixed 14dp radius at the center of the view, in a
 * color that setColor can change at runtime.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cn21.android.utils.CommonUtils;

public class CircleImgView extends View {

    float radius;

    Paint paint;

    int color = Color.BLUE;

    public CircleImgView(Context context, AttributeSet attrs) {

        super(context, attrs);
        // The radius is set once here and does not follow the view's size.
        this.radius = CommonUtils.dpToPx(context, 14.0F);

        this.paint = new Paint();
    }

    public void setColor(int color) {
        this.color = color;
        // postInvalidate schedules a redraw and may be called off the UI thread.
        this.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, radius, this.paint);

    }

}
