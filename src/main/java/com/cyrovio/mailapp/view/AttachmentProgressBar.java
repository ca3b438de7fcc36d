/*
 * Shows progress as a rectangle filled from the left edge, drawn in place of ProgressBar's own
 * drawing. setProgress computes fillWidth from the current width and invalidates the view, and
 * onDraw only draws the rectangle.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cyrovio.mailapp.ColorRes;

public class AttachmentProgressBar extends ProgressBar {

	Context context;

	/**
	 * Width of the filled part in pixels, set by setProgress.
	 */
	int fillWidth = 0;

	Paint fillPaint;

	Paint textPaint;

	public AttachmentProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaints();
	}

	public AttachmentProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	public AttachmentProgressBar(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Fills the full height, from the left edge to fillWidth.
		canvas.drawRect(0, 0, fillWidth, getHeight(), fillPaint);
	}

	@Override
	public synchronized void setProgress(int progress) {
		// A value above the maximum resets to 0, which leaves an empty bar.
		if (progress > getMax()) {
			progress = 0;
		}
		setFillWidthFromProgress(progress); // 设置进度条的宽度
		invalidate();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setColor(getResources().getColor(ColorRes.attachment_progress_fill));
		// An alpha of 200 out of 255 makes the fill slightly see-through over whatever is behind
		// it.
		fillPaint.setAlpha(200);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(ColorRes.attachment_progress_text));
		textPaint.setTextSize(dpToPx(context, 18));
	}

	private void setFillWidthFromProgress(int progress) {
		String progressStr = progress + "%";
		float progressFraction = (float) progress / (float) getMax();
		// Uses getWidth(), e.g. 50 of 100 with getWidth() 400 gives 200. The width is computed
		// only when progress is set, so a resize takes effect on the next setProgress.
		fillWidth = (int) (getWidth() * progressFraction);
	}

	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel. At density 2, 18 dp gives 36.
		return (int) (dp * scale + 0.5f);
	}

}
