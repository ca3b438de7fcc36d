/*
 * Shows progress as a clockwise arc that starts at the top, drawn in place of ProgressBar's own
 * drawing. setProgress turns the value into sweepAngle and invalidates the view, and onDraw only
 * reads sweepAngle.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cyrovio.mailapp.ColorRes;

public class AttachmentCircleProgressBar extends ProgressBar {

    public AttachmentCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	this.context = context;
    	initPaints();
	}

	public AttachmentCircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
    	this.context = context;
    	initPaints();
	}

	public AttachmentCircleProgressBar(Context context) {
		super(context);
    	this.context = context;
    	initPaints();
	}

    Context context;

    /**
     * Sweep in degrees, from 0 to 360, set by setProgress.
     */
    int sweepAngle = 0;

    Paint progressPaint;
  
    Paint textPaint;
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Integer arithmetic gives a square box, half the height on each side, centred
        // horizontally and spanning the middle half of the height. A 200x100 view gives left 75,
        // right 125, top 25 and bottom 75, so the arc is a circle.
        float backgroundRectLeftX = (getWidth() - getHeight() / 2) / 2;
        float backgroundRectRightX = getWidth() - backgroundRectLeftX;
        
        float backgroundRectTopY = getHeight() / 4;
        float backgroundRectBottomY = getHeight() - getHeight() / 4;
        
        float progressRectLeftX = backgroundRectLeftX;
        float progressRectTopY  = backgroundRectTopY;
        float progressRectRightX = backgroundRectRightX;
        float progressRectBottomY = backgroundRectBottomY;
        RectF oval3 = new RectF(progressRectLeftX, progressRectTopY, progressRectRightX,
                progressRectBottomY);// 进度圆弧所在的区域
        // An angle of 270 degrees is the top of the oval, and a positive sweep runs clockwise.
        canvas.drawArc(oval3, 270, sweepAngle, false, progressPaint);
    }
    
    private void initPaints() {
        // draw progress
        progressPaint= new Paint();
        progressPaint.setColor(getResources().getColor(ColorRes.attachment_progress));
        progressPaint.setStyle(Paint.Style.STROKE);
        // Paint stroke widths are in pixels, so this is 5 px whatever the density.
        progressPaint.setStrokeWidth(5);   
        progressPaint.setAntiAlias(true);// 消除锯齿
        
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(ColorRes.attachment_progress_text));
        textPaint.setTextSize(dpToPx(context, 18));
    }

    @Override
    public synchronized void setProgress(int progress) {
        // A value above the maximum resets to 0, which draws no arc.
        if (progress > getMax()) {
            progress = 0;
        } 
        setSweepFromProgress(progress); // 设置进度条的角度
        invalidate();
    }

    private void setSweepFromProgress(int progress) {
        
        String progressStr = progress + "%";
        
        float progressFraction = (float)progress/(float) getMax();
        // The value is truncated to whole degrees. For example, 25 of 100 gives 0.25 × 360 = 90, a
        // quarter circle.
        sweepAngle = (int) (progressFraction* 360.0f);
    }
    
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 1.5, 18 dp gives 27.
        return (int) (dp * scale + 0.5f);
    }
}
