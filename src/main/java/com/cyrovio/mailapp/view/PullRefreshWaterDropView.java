/*
 * Draws a grey water drop with a thin vertical tail below it that stretches as a pull grows.
 * updateDrop moves the drop so the tail ends at a given y, and stores a stretch offset that onDraw
 * splits between the drop's lower half and the tail. Sizes and the starting centre come from dp
 * values set at construction. The drop can be hidden, leaving only the tail.
 */
package com.cyrovio.mailapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.cn21.android.utils.AppUtils;

public class PullRefreshWaterDropView extends View {

    private Paint mPaint = null;
    private Paint strokePaint = null;
    private boolean hideDrops = false;
    private Context mContext;

    /**绘制的水滴的圆心坐标*/
    private int centerX = 0;
    private int centerY = 0;

    private int dropRadius = 0;      //水滴半径
    private int lineHalfWidth = 0;   //水柱的一半粗细
    private int tailLength = 0;      //水滴下方水柱的长度
    private int progressOffset = 0;  //水滴需要下落的长度

    public PullRefreshWaterDropView(Context context) {
        super(context);
        initPaints(context);
    }

    public PullRefreshWaterDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        mContext = context;

        lineHalfWidth = AppUtils.dpToPx(context, 0.5f);
        tailLength = AppUtils.dpToPx(context, 24f);
        dropRadius = AppUtils.dpToPx(context, 7f);
        centerX = AppUtils.dpToPx(context, 48f);
        centerY = AppUtils.dpToPx(context, 29f);

        mPaint = new Paint();
        mPaint.setAntiAlias(true); //设置抗锯齿
        mPaint.setStyle(Paint.Style.FILL);//设置实心
        mPaint.setColor(Color.parseColor("#b5b5b5"));//设置颜色

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true); //设置抗锯齿
        strokePaint.setStyle(Paint.Style.STROKE);//设置空心
        strokePaint.setColor(Color.YELLOW);//设置颜色
        strokePaint.setStrokeWidth(AppUtils.dpToPx(mContext, 2f));//设置画笔的宽度
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //先清空画布
        canvas.drawColor(Color.TRANSPARENT);

        // The stretch is split 60/40. An offset of 50 gives dropOffset 30, which pushes the lower
        // half 30 px lower, and lineOffset 20, which moves the tail's top down 20 px, so the two
        // overlap by 10 px.
        int dropOffset = 0, lineOffset = 0;
        if (progressOffset != 0) {
            dropOffset = (int) (0.6 * progressOffset);
            lineOffset = progressOffset - dropOffset;
        }

        if (!hideDrops) {
            //Draw upper half
            mPaint.setColor(Color.parseColor("#b5b5b5"));
            // A sweep from 180 to 360 runs through 270, the top, giving the upper semicircle. The
            // lower half uses 0 to 180 on an oval taller by dropOffset on each side, so only its
            // bottom reaches further down.
            canvas.drawArc(
                    new RectF(centerX - dropRadius, centerY - dropRadius,
                              centerX + dropRadius, centerY + dropRadius),
                    180, 180, true, mPaint);

            //Draw lower half, stretched by the drop offset
            canvas.drawArc(
                    new RectF(centerX - dropRadius, centerY - dropRadius - dropOffset,
                              centerX + dropRadius, centerY + dropRadius + dropOffset),
                    0, 180, true, mPaint);
        }

        //Draw line
        canvas.drawRect(
                new RectF(centerX - lineHalfWidth, centerY + dropRadius + lineOffset,
                          centerX + lineHalfWidth, centerY + dropRadius + tailLength + progressOffset),
                mPaint);
    }

    /**
     * 更新水滴的位置
     */
    public final void updateDrop(int y, int offset, boolean hide) {
        // Placing the centre here puts the tail's end at y when offset is zero; postInvalidate
        // lets this be called from any thread.
        centerY = y - tailLength - dropRadius;
        progressOffset = offset;
        hideDrops = hide;
        postInvalidate();
    }
}
