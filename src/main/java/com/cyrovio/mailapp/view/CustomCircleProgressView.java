/*
 * Draws a circular progress indicator of fixed diameter: a filled background disc, a full ring in
 * the track colour, then a round-capped arc in the progress colour. The arc starts at twelve
 * o'clock and sweeps clockwise by progress / maxProgress of a full turn. Size, stroke width and
 * colours are read once from styled attributes at construction, with dp-based and resource
 * defaults. Measurement asks for the diameter plus horizontal padding in both directions, while
 * drawing always starts at the view's top-left corner.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.cn21.android.utils.AppUtils;

public class CustomCircleProgressView extends View {
	private Paint mPaint;
	private float diameter = 0;
	private float strokeWidth = 0;

	private int backgroundColor = 0;
	private int progressColor = 0;
	private int progressBackgroundColor = 0;

	private float progress = 0;
	private int maxProgress = 100;

	public CustomCircleProgressView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public CustomCircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public CustomCircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// With null attrs, as from the one-argument constructor, every read below falls back to
		// its default.
		TypedArray ta = context.obtainStyledAttributes(attrs, com.cyrovio.mailapp.Styleables.CustomCircleProgressView);

		strokeWidth = ta.getDimension(
				com.cyrovio.mailapp.Styleables.CustomCircleProgressView_strok,
				AppUtils.dpToPx(context, 5.0f));

		diameter = ta.getDimension(
				com.cyrovio.mailapp.Styleables.CustomCircleProgressView_diameter,
				AppUtils.dpToPx(context, 200.0f));

		backgroundColor = ta.getColor(
				com.cyrovio.mailapp.Styleables.CustomCircleProgressView_backgroundColor,
				context.getResources().getColor(2131689584));

		progressColor = ta.getColor(
				com.cyrovio.mailapp.Styleables.CustomCircleProgressView_progressColor,
				context.getResources().getColor(2131689586));

		progressBackgroundColor = ta.getColor(
				com.cyrovio.mailapp.Styleables.CustomCircleProgressView_progressbgColor,
				context.getResources().getColor(2131689585));

		maxProgress = ta.getInt(
				com.cyrovio.mailapp.Styleables.CustomCircleProgressView_maxProgress, 100);

		// Recycle only after the last read, because the array must not be used afterwards.
		ta.recycle();

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制背景圆
		mPaint.setColor(backgroundColor);
		mPaint.setStyle(Paint.Style.FILL);
		float dtemp = diameter * 0.5f;//半径
		canvas.drawCircle(dtemp, dtemp, dtemp, mPaint);

		// 绘制进度圆弧
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(progressBackgroundColor);
		// The radius is reduced by half the stroke so the stroke's outer edge lies on the disc
		// edge; for example, diameter 200 and stroke 10 give radius 95, so the ring covers 90 to
		// 100.
		canvas.drawCircle(dtemp, dtemp, dtemp - strokeWidth * 0.5f, mPaint);

		mPaint.setColor(progressColor);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// The oval is inset by half the stroke on every side to match the track circle, so the arc
		// sits exactly on the ring.
		RectF oval = new RectF(strokeWidth * 0.5f,
				strokeWidth * 0.5f, diameter - strokeWidth * 0.5f,
				diameter - strokeWidth * 0.5f);

		// An angle of -90 is twelve o'clock; progress 25 of 100 sweeps 90 degrees and ends at
		// three o'clock.
		canvas.drawArc(oval, -90, 360f * progress / maxProgress, false, mPaint);

		super.onDraw(canvas);
	}

	/**
	 * 重新测量宽高的值
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
	}

	/**
	 * 用于onMeasure方法中重新测量宽高返回宽高的值
	 */
	private int measureSize(int measureSpec) {
		int result = 0;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// EXACTLY takes the parent's size. AT_MOST caps the wanted size, so diameter 600 px with
		// no padding under an AT_MOST of 400 gives 400. UNSPECIFIED gets the full wanted size.
		if (mode != MeasureSpec.EXACTLY) {
			result = (int) (diameter + getPaddingLeft() + getPaddingRight());
			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}
		else {
			result = size;
		}

		return result;
	}
}
