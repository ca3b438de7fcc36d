/*
 * Draws three concentric circles of one color at the view's center: a solid base, a translucent
 * wave, and a ring that repeatedly expands and fades. The wave's radius jumps on loud input and
 * then shrinks back. start sets the radii and begins a Handler loop that schedules its own next
 * frame. pulse enlarges the wave at most once per 500 ms, and reset stops the loop and hides the
 * wave and ring. Radii are in pixels and scale with the display density, with 37.5 times density
 * as the base radius.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class WaterWave extends View {

	/**
	 * Display density, read once in initPaints; every radius is scaled by it.
	 */
	private float density;

	private Paint fillPaint;
	private Paint wavePaint;
	private Paint strokePaint;
	private int fillAlpha;
	private int waveAlpha;
	private int strokeAlpha;

	private int strokeRadius;
	private int waveRadius;
	private int baseRadius;

	/**
	 * Delay before the next frame; it grows by 20 each frame and drops back to 30 when the ring
	 * restarts.
	 */
	private int frameDelay = 30;

	public WaterWave(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circles are drawn in this order, so the ring sits on top of the wave, and the wave
		// on top of the base.
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, baseRadius, fillPaint);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, waveRadius, wavePaint);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, strokeRadius, strokePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void initPaints(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		density = dm.density;

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAlpha(fillAlpha);
		fillPaint.setColor(Color.parseColor("#16BCAA"));

		wavePaint = new Paint();
		wavePaint.setAntiAlias(true);
		wavePaint.setStyle(Paint.Style.FILL);
		wavePaint.setAlpha(waveAlpha);
		wavePaint.setDither(true);
		wavePaint.setColor(Color.parseColor("#16BCAA"));

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		strokePaint.setAlpha(strokeAlpha);
		strokePaint.setColor(Color.parseColor("#16BCAA"));
	}

	public void reset() {
		// Removing message 0 stops the frame loop that start() began.
		animHandler.removeMessages(0);
		fillAlpha = 255;
		baseRadius = (int) (37.5 * density);
		fillPaint.setAlpha(fillAlpha);
		waveAlpha = 0;
		waveRadius = 0;
		wavePaint.setAlpha(waveAlpha);
		strokeAlpha = 0;
		strokeRadius = 0;
		strokePaint.setAlpha(strokeAlpha);
		invalidate();
	}

	public void start() {
		baseRadius = (int) (37.5 * density);
		fillAlpha = 255;
		fillPaint.setAlpha(fillAlpha);
		// The wave starts 20 px outside the base; the first frame finds it not above base + 50 and
		// snaps it to base + 50.
		waveRadius = (int) (37.5 * density + 20);
		waveAlpha = 50;
		wavePaint.setAlpha(waveAlpha);
		strokeRadius = (int) (37.5 * density);
		strokeAlpha = 255;
		strokePaint.setAlpha(strokeAlpha);
		// startTime also serves as the time of the last pulse, so a pulse within 500 ms of start
		// is ignored.
		startTime = System.currentTimeMillis();
		animHandler.sendEmptyMessage(0);
	}

	private long currentTime, startTime;

	/**
	 * Volumes of 5 or less are ignored. Example at density 2: the base radius is 75 px, so a
	 * volume of 10 sets the wave to 75 + 50 + 40 = 165 px, which then shrinks 5 px per frame back
	 * to 125.
	 */
	public void pulse(int volume) {
		if (volume > 5) {
			currentTime = System.currentTimeMillis();
			if (currentTime - startTime > 500) {
				waveRadius = (int) (37.5 * density + 50 + volume * 4);
				startTime = currentTime;
			}
		}
	}

	/**
	 * Bound to the looper of the thread that creates the view; message 0 is an animation frame,
	 * and message 1 only redraws without scheduling another.
	 */
	private Handler animHandler = new Handler() {

		private void updateWave() {
			// Each frame the ring grows 15 times density and loses 30 alpha. After 8 frames alpha
			// is 15, and the 9th frame takes it below zero, which restarts the ring at the base
			// radius with full alpha and the shortest delay.
			strokeRadius = (int) (strokeRadius + density * 15);
			strokeAlpha = strokeAlpha - 30;
			if (strokeAlpha < 0) {
				strokeRadius = (int) (37.5 * density);
				strokeAlpha = 255;
				frameDelay = 30;
			}
			strokePaint.setAlpha(strokeAlpha);
			if (waveRadius > 50 + density * 37.5) {
				waveRadius = waveRadius - 5;
			} else {
				waveRadius = (int) (37.5 * density + 50);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				updateWave();
				invalidate();
				// Delays therefore run 50, 70, 90 and so on up to 190 ms, then return to 50; each
				// frame schedules the next, so the loop runs until reset removes it.
				frameDelay += 20;
				animHandler.sendEmptyMessageDelayed(0, frameDelay);
				break;
			case 1:
				invalidate();
				break;
			}
		}
	};
}
