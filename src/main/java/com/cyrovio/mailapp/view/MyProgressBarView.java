/*
 * Draws progress as a rectangle that fills the view from the bottom up, with the percent text at
 * the bottom edge. setProgress stores the fill height and label, and onDraw, synchronized on the
 * same object, paints them.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cyrovio.mailapp.ColorRes;

public class MyProgressBarView extends ProgressBar {

	Context context;
	Paint progressPaint;
	 Paint textPaint;
	int fillHeight = 0;
	String percentText;
	boolean showText = false; 

	private void initPaints() {
		progressPaint = new Paint();
		progressPaint.setColor(getResources().getColor(ColorRes.progress_fill));
		progressPaint.setAlpha(200);
		progressPaint.setStyle(Paint.Style.FILL);
		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(ColorRes.progress_text));
		// 18dp is converted with dpToPx; initPaints reads the context field, so each constructor
		// assigns that field first.
		textPaint.setTextSize(dpToPx(context, 18));
	}
	
	private void updateProgress(int progress) {
		percentText = progress + "%";
		float percent = ((float)progress) / getMax();
		// Uses the view height at the time of the call: with max 100, progress 40 and a 200px
		// view, fillHeight is 80, so onDraw fills from y 120 to 200.
		fillHeight = (int) (getHeight() * percent);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawRect(0, getHeight() - fillHeight, getWidth(), getHeight(), progressPaint);
		if (fillHeight != 0 || showText) {
			Rect rect = new Rect();
			textPaint.getTextBounds(percentText, 0, percentText.length(), rect);
			int x = (getWidth() / 2) - rect.width() / 2;
			int y = getHeight();
			canvas.drawText(percentText, x, y, textPaint);
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Values above the maximum wrap back to an empty bar rather than being clamped.
		if (progress > getMax()) {
			progress = 0;
		}
		updateProgress(progress);
		invalidate();
	}
	
	public MyProgressBarView(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}

	public MyProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	public MyProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initPaints();
	}

	public static int dpToPx(Context context, float f) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 18dp at density 2.0 gives 36.5, which is truncated to 36.
		return (int) (f * scale + 0.5f);
	}

	/** Back to no progress. */
	public void reset() {
		setProgress(0);
	}
}
