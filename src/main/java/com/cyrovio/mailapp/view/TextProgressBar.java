/*
 * Draws a progress bar as its own filled rectangle, with a percentage label placed just left of
 * the fill's right edge. setProgress clamps the value and sets the final label and fraction at
 * once. It then runs a 300 ms animation that raises the drawn fraction from zero to the target,
 * redrawing on each frame. onDraw reads the percent and text fields, which both paths write.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

	private Paint textPaint, barPaint;
	private Rect bounds;
	private String text;
	/**
	 * Fraction of getMax() to draw; updateProgress writes it, and then each animation frame
	 * overwrites it.
	 */
	private float percent;
	private Context context;

	public TextProgressBar(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bounds == null) {
			bounds = new Rect();
		}
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Example: a width of 400 and a percent of 0.45 put the fill's right edge at x = 180.
		float x = (float) Math.round(getWidth() * percent);
		int max = getHeight();

		int padding = dpToPx(context, 3);

		// The label ends one padding left of x, and it is clamped so that at small values it never
		// starts before the padding.
		int left = (int) (x - bounds.width() - padding);
		left = left < padding ? padding : left;

		// Subtracting the bounds' centerY from half the height places the baseline so the text is
		// centered vertically.
		int top = max / 2 - bounds.centerY();

		int bottomPadding = dpToPx(context, 1);

		float right = x > getWidth() - bottomPadding ? getWidth() - bottomPadding : x;

		// At zero only the label is drawn, with no rectangle.
		if (percent != 0) {
			canvas.drawRect(bottomPadding, bottomPadding, right, max - bottomPadding, barPaint);
		}

		canvas.drawText(text, left, top, textPaint);
	}

	@Override
	public synchronized void setProgress(int progress) {
		if (progress > 100) {
			progress = 100;
		}

		updateProgress(progress);

		// A fill-after animation keeps setting percent to its own target on every draw, so the
		// previous one is dropped; otherwise setProgress(0) would leave the old bar filled.
		clearAnimation();
		if (progress != 0) {
			Animation animation = new ProgressAnimation(progress);
			animation.setDuration(300);// 动画时长(单位：ms)，这里是过渡效果时间
			animation.setFillAfter(true);// 让动画结束后停留在结束位置
			// 设置这个控件开始此动画
			startAnimation(animation);
		}
		super.setProgress(progress);
	}

	private void init(Context context) {
		this.context = context;
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(dpToPx(context, 15));

		barPaint = new Paint();
		barPaint.setColor(0xFF62C10F);
		barPaint.setStyle(Paint.Style.FILL);

	}

	private void updateProgress(int progress) {

		// Example: max 100 and progress 45 give percent 0.45 and text 45%; the floor turns 0.999
		// into 99.
		percent = progress * 1.0f / getMax();

		String percentString = String.valueOf((int) Math.floor(percent * 100));

		text = percentString + "%";
	}

	class ProgressAnimation extends Animation {
		private int targetProgress;

		public ProgressAnimation(int tarProgress) {
			targetProgress = tarProgress;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// percent grows linearly with the interpolated time, from 0 to the target fraction,
			// and invalidate makes onDraw pick up each value.
			percent = targetProgress * interpolatedTime / getMax();
			invalidate();
			super.applyTransformation(interpolatedTime, t);
		}
	}

	private int dpToPx(Context context, float value) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density
		// 2.625 gives 7.875 + 0.5, which truncates to 8.
		return (int) (value * scale + 0.5f);
	}

}
