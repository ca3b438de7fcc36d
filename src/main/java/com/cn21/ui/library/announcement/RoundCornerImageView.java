/*
 * An ImageView that clips everything it draws to a rounded rectangle with a 10-pixel corner
 * radius. The clip path is built on the first draw from the size at that moment and then kept, so
 * later size changes do not reshape it.
 */
package com.cn21.ui.library.announcement;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCornerImageView extends ImageView {
    private Path clipPath;

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument ImageView constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(clipPath == null){

            clipPath = new Path();
            int width = this.getWidth();
            int height = this.getHeight();
            // Example: at 96 by 64 pixels the path is the rectangle from 0,0 to 96,64 with radius
            // 10 in both directions.
            clipPath.addRoundRect(new RectF(0, 0, width, height), 10, 10, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
        super.onDraw(canvas);


    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
    }
}
