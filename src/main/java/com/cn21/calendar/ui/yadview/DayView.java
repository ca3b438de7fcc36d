/*
 * Draws a single day as an hour grid from startHour to endHour under an optional all-day strip.
 * Events come from DayViewCallback and are cached by reload. onDraw keeps only events whose Julian
 * day range covers the shown day, clips timed events to the visible hours, and draws an optional
 * red line at the current time. A tap below the strip is turned into a half-hour time for
 * DayViewListener.
 */
package com.cn21.calendar.ui.yadview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * One day between two hours: an hour grid with labels, the all-day events in a strip on top and
 * the timed events as boxes. A tap on the grid reports the half hour under it.
 */
public class DayView extends View {
	/** Tapped time, as ms. */
	public interface DayViewListener {
		void onTimeClicked(long millis);
	}

	/** The events to draw. */
	public interface DayViewCallback {
		List<DayEvent> getEvents();
	}

	/**
	 * Height in dp of one hour row; LABEL_DP is the width of the hour-label column on the left.
	 */
	private static final int ROW_DP = 48;
	private static final int LABEL_DP = 48;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private DayViewListener listener;
	private DayViewCallback callback;
	private Time day = new Time();
	private int startHour = 0;
	private int endHour = 24;
	private boolean showAllDay = true;
	private boolean showNow = true;
	private List<DayEvent> events;

	public DayView(Context context) {
		this(context, null);
	}

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		day.setToNow();
	}

	public void setListener(DayViewListener listener) {
		this.listener = listener;
	}

	public void setCallback(DayViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * Shows the day of the given time from startHour to endHour; the flags turn the all-day strip
	 * and the current-time line on.
	 */
	public void showDay(Time time, int startHour, int endHour, boolean showAllDay, boolean showNow) {
		// Clamps the range. showDay(t, 8, 5, …) shows 8:00 to 9:00, because endHour is raised to
		// at least startHour + 1 and capped at 24.
		day = new Time(time);
		this.startHour = Math.max(0, startHour);
		this.endHour = Math.min(24, Math.max(this.startHour + 1, endHour));
		this.showAllDay = showAllDay;
		this.showNow = showNow;
		reload();
	}

	/** Reads the events again and redraws. */
	public void reload() {
		// Layout is requested as well as a redraw, because the height depends on the hour range
		// and the strip.
		events = callback != null ? callback.getEvents() : null;
		requestLayout();
		invalidate();
	}

	private float rowHeight() {
		return ROW_DP * density;
	}

	private float stripHeight() {
		return showAllDay ? rowHeight() / 2 : 0;
	}

	private int julianDay() {
		return Time.getJulianDay(day.toMillis(true), day.gmtoff);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With hours 8 to 18 and density 2, a row is 96 px and the strip 48 px, so the height is
		// 48 + 10 × 96 = 1008 px.
		int height = (int) (stripHeight() + rowHeight() * (endHour - startHour));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = LABEL_DP * density;
		float top = stripHeight();
		paint.setTextSize(12 * density);
		// The bound is inclusive, so endHour − startHour + 1 lines are drawn, the last one at the
		// bottom edge.
		for (int h = startHour; h <= endHour; h++) {
			float y = top + (h - startHour) * rowHeight();
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, getWidth(), y, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(String.format("%02d:00", h), 4 * density, y + paint.getTextSize(), paint);
		}
		if (events == null) {
			return;
		}
		int today = julianDay();
		for (DayEvent e : events) {
			if (e == null || e.getStartDay() > today || e.getEndDay() < today) {
				continue;
			}
			RectF box;
			if (e.isAllDay()) {
				if (!showAllDay) {
					continue;
				}
				// Every all-day event fills the same strip box, so later ones are drawn over
				// earlier ones.
				box = new RectF(left, 0, getWidth(), top);
			} else {
				// A multi-day event is cut to this day, then to the visible hours. For 07:30–10:00
				// with startHour 8, from 450 becomes 480 and to stays 600, giving a box two rows
				// high at the top of the grid.
				int from = e.getStartDay() < today ? 0 : e.getStartMinute();
				int to = e.getEndDay() > today ? 24 * 60 : e.getEndMinute();
				from = Math.max(from, startHour * 60);
				to = Math.min(to, endHour * 60);
				if (to <= from) {
					continue;
				}
				box = new RectF(left, top + (from - startHour * 60) * rowHeight() / 60, getWidth(),
						top + (to - startHour * 60) * rowHeight() / 60);
			}
			// A resource id of 0 falls back to a translucent blue fill.
			Drawable bg = e.getBackgroundResource() != 0 ? getResources().getDrawable(e.getBackgroundResource()) : null;
			if (bg != null) {
				bg.setBounds((int) box.left, (int) box.top, (int) box.right, (int) box.bottom);
				bg.draw(canvas);
			} else {
				paint.setColor(0x553d8fc5);
				canvas.drawRect(box, paint);
			}
			paint.setColor(Color.BLACK);
			if (e.getTitle() != null) {
				canvas.drawText(e.getTitle(), box.left + 4 * density, box.top + paint.getTextSize() + 2 * density, paint);
			}
		}
		if (showNow) {
			Time now = new Time(day.timezone);
			now.setToNow();
			// The line appears only when the current time falls on the shown day and inside the
			// visible hours.
			if (Time.getJulianDay(now.toMillis(true), now.gmtoff) == today && now.hour >= startHour && now.hour < endHour) {
				float y = top + ((now.hour - startHour) * 60 + now.minute) * rowHeight() / 60;
				paint.setColor(Color.RED);
				canvas.drawLine(left, y, getWidth(), y, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null && event.getY() >= stripHeight()) {
			// With rows of 96 px, a tap 150 px below the strip gives 150 / 48 = 3 half hours,
			// which is startHour + 1 at minute 30.
			int halfHours = (int) ((event.getY() - stripHeight()) / (rowHeight() / 2));
			Time t = new Time(day);
			t.hour = startHour + halfHours / 2;
			t.minute = (halfHours % 2) * 30;
			t.second = 0;
			listener.onTimeClicked(t.normalize(true));
			return true;
		}
		// Returning true for ACTION_DOWN makes the view receive the later ACTION_UP.
		return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}
}
