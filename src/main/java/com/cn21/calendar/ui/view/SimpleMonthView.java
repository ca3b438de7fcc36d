/*
 * Draws one grid of day cells for a given year and month and turns taps into day selections.
 * Layout follows from rowHeight (a sixth of the calendar height dimension) and the measured width
 * split into daysPerWeek columns. drawMonth walks day numbers across the columns, wrapping to a
 * new row after each week, and paints per cell a selection circle, the day number, a lunar text
 * from LunarProvider and an event dot when the cell's Julian day is in eventDays. getDayAt inverts
 * the same geometry for touch positions, and onTouchEvent reports the result to the
 * OnDayClickListener on finger-up.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.StringRes;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class SimpleMonthView extends View{

	/**
	 * Static sizes are rewritten from resources by every constructor call, so all instances share
	 * the values read last.
	 */
	protected static int smallTextSize;
	protected static int DEFAULT_HEIGHT = 32;
	protected int rowHeight = DEFAULT_HEIGHT;

	protected Context context;
	protected Paint selectedCirclePaint;
	protected Paint todayCirclePaint;
	protected Paint eventDotPaint;
	protected static int selectedCircleSize;
	protected static int eventDotSize;
	protected static int dayTextSize;
	protected static int headerTextSize;
	protected static int titleTextSize;
	protected Paint headerPaint;
	protected Paint dayNumberPaint;
	protected Paint dayHeaderPaint;
	protected Paint titlePaint;

	protected int monthTextColor;
	private ArrayList<Long> eventDays = new ArrayList<Long>();
	
//	global colors
	protected int dayTextColor;
	protected int selectedDayTextColor;
	protected int weekendColor;
	protected int titleColor;
	protected int highlightColor;
	protected int todayCircleColor;
	protected int viewWidth;

	protected int padding = 0;
	private final StringBuilder stringBuilder;
	private LunarProvider lunarProvider;
	
	final Time today = new Time(Time.getCurrentTimezone());
	private Time calendarTime = new Time(TimeZone.getDefault().getID());
	protected static int baselineOffset = 1;

	protected boolean hasSelectedDay = false;

	protected int selectedDay = -1;

	/**
	 * focusDay only affects the text colour while hasSelectedDay is true.
	 */
	protected int focusDay = -1;
	
	protected int month;

	protected int year;

	protected int firstDayOfWeek = Calendar.SUNDAY;
	
	protected int daysPerWeek = 7;

	/**
	 * drawMonth paints day numbers 1 to numCells, so this bounds how many cells appear.
	 */
	protected int numCells = daysPerWeek;

	private OnDayClickListener dayClickListener;

	private int dayOffset = 0;

	protected int numRows = 6;

	private boolean showDayNumbers = true;

	/**
	 * Gives the column of day 1, counted from firstDayOfWeek: the offset is lifted by a week when
	 * it is below firstDayOfWeek, so for a dayOffset in 0..6 the result stays in 0..6. With
	 * dayOffset 0 and Sunday (1) first, it gives 7 - 1 = 6.
	 */
	private int getFirstDayOffset() {
		int offset = dayOffset;
		if (offset < firstDayOfWeek) {
			offset += daysPerWeek;
		}
		return offset - firstDayOfWeek;
	}

	public interface OnDayClickListener {
		void onDayClick(SimpleMonthView simpleMonthView, RangeSelector day);
	}

	public SimpleMonthView(Context context) {
		super(context);
		new DateFormatSymbols();
		this.context = context;
		Resources res = context.getResources();
		Calendar.getInstance();
		Calendar.getInstance();
		lunarProvider = new LunarProvider();
		res.getString(StringRes.day_of_week_label_typeface);
		res.getString(StringRes.sans_serif);

		dayTextColor = res.getColor(ColorRes.normal_day);
		selectedDayTextColor = res.getColor(ColorRes.date_selector_text);
		monthTextColor = res.getColor(ColorRes.date_selector_bg);
		res.getColor(ColorRes.date_selector_text);
		titleColor = res.getColor(ColorRes.holiday_label);

		highlightColor = res.getColor(ColorRes.date_selector_bg);
		weekendColor = res.getColor(ColorRes.header_normal_text_color);
		todayCircleColor = res.getColor(ColorRes.today_circle_bg);

		stringBuilder = new StringBuilder(50);
		new Formatter(stringBuilder, Locale.getDefault());

		dayTextSize = res.getDimensionPixelSize(DimenRes.day_text_size);
		smallTextSize = res.getDimensionPixelSize(DimenRes.small_day_text_size);
		titleTextSize = res.getDimensionPixelSize(DimenRes.title_text_size);
		headerTextSize = res.getDimensionPixelSize(DimenRes.header_text_size);
		selectedCircleSize = res.getDimensionPixelSize(DimenRes.selected_circle_size);
		eventDotSize = res.getDimensionPixelSize(DimenRes.event_dot_size);
		// Six rows fill the calendar height; onMeasure multiplies back by numRows.
		rowHeight = res.getDimensionPixelOffset(DimenRes.calendar_height) / 6;
		
		today.setToNow();
		initPaints();
	}

	public void setOnDayClickListener(OnDayClickListener listener) {
		dayClickListener = listener;
	}

	/** The Julian days that get an event dot. */
	public void setEventDays(ArrayList<Long> days) {
		eventDays = days;
		invalidate();
	}

	private void notifyDayClicked(RangeSelector day) {
		if (dayClickListener != null) {
			dayClickListener.onDayClick(this, day);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawMonth(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = rowHeight * numRows;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			RangeSelector date = getDayAt(event.getX(), event.getY());
			if (date != null) {
				notifyDayClicked(date);
			}
			break;
		}
		// Consuming every event, ACTION_DOWN included, is what lets ACTION_UP arrive here.
		return true;
	}

	/**
	 * Draws the day cells of the month.
	 */
	protected void drawMonth(final Canvas canvas) {
		// y is the day-number baseline of the current row; y2, smallTextSize plus 3dp lower, is
		// the lunar-text baseline; both move down one rowHeight per wrapped week.
		int y = (rowHeight / 2) - baselineOffset;
		int y2 = (rowHeight / 2) - baselineOffset + smallTextSize
		+ CommonUtils.dpToPx(context, 3.0F);
		// This is half a column width, so x = paddingDay * (1 + 2 * column) + padding is the
		// column's centre; e.g. width 700 and no padding give 50, and column 3 is centred at 350.
		final int paddingDay = (viewWidth - padding * 2) / (2 * daysPerWeek);
		int dayOffset = getFirstDayOffset();
		int day = 1;

//		clear year\month\day fields
		calendarTime.clear(TimeZone.getDefault().getID());
		calendarTime.year = year;
		calendarTime.month = month;
		calendarTime.monthDay = 1;
		// Julian day of the 1st minus one, so day plus this value is the Julian day of that date,
		// matching the values in eventDays.
		long julianDayRelativeEpoch = Time.getJulianDay(calendarTime.normalize(true), calendarTime.gmtoff) - 1;
		
		while (day <= numCells) {
			int x = paddingDay * (1 + dayOffset * 2) + padding;
			int monthDay = today.monthDay;
			long jd = day + julianDayRelativeEpoch;
			
			
			// The selected cell gets selectedCirclePaint when it is today's date and
			// todayCirclePaint otherwise.
			if (selectedDay == day) {
				if (month == today.month && year == today.year && selectedDay == monthDay) {
					canvas.drawCircle(x, y, selectedCircleSize, selectedCirclePaint);
				} else {
					canvas.drawCircle(x, y, selectedCircleSize, todayCirclePaint);
				}
			}
			if (hasSelectedDay && focusDay == day) {
				if (selectedDay == day) {
					dayNumberPaint.setColor(selectedDayTextColor);
				} else {
					dayNumberPaint.setColor(highlightColor);
				}
			} else {
				// Columns 0 and 6 take weekendColor; they are counted from the first grid column,
				// not from the weekday.
				if (dayOffset == 0 || dayOffset == 6) {
					dayNumberPaint.setColor(weekendColor);
				} else {
					dayNumberPaint.setColor(dayTextColor);
				}
			}
			// Time months run from 0, so the lunar lookup gets month + 1.
			String text = lunarProvider.getLunarText(year, month + 1, day,false);
			if (showDayNumbers) {
				dayNumberPaint.setTextSize(dayTextSize);
				canvas.drawText(String.format("%d", day), x , y, dayNumberPaint);
				dayNumberPaint.setTextSize(smallTextSize);
				canvas.drawText(text, x , y2, dayNumberPaint);
				
				if (eventDays != null && eventDays.size() > 0) {
					for (int i = 0; i < eventDays.size(); i++) {
						// Each Long is unboxed for the comparison with jd, and one dot is drawn
						// 8dp under the lunar text for each matching entry.
						if (eventDays.get(i) == jd) {
							canvas.drawCircle(x, y2
							+ CommonUtils.dpToPx(context, 8.0F), eventDotSize,
							eventDotPaint);
						}
					}
				}
				
			}else{
				// Without day numbers, day 1 shows the month name instead, plus the year in
				// January, and the other days are centred between both baselines.
				if (day == 1) {
					if (selectedDay == day) {
						canvas.drawText(String.format("%d", day), x, (y + y2) / 2, dayNumberPaint);
					} else {
						if (month == 0) {
							dayNumberPaint.setColor(monthTextColor);
							canvas.drawText((month + 1) + "月", x, (y + y2) / 2 - CommonUtils.dpToPx(context, 5.0F), dayNumberPaint);//画月份
							
							dayNumberPaint.setTextSize(smallTextSize);
							canvas.drawText(year +"年", x, (y + y2) / 2 + CommonUtils.dpToPx(context, 8.0F), dayNumberPaint);//画新年
						}else{
							dayNumberPaint.setColor(monthTextColor);
							canvas.drawText((month + 1) + "月", x, (y + y2) / 2, dayNumberPaint);//画月份
						}
					}
				}else{
					dayNumberPaint.setTextSize(dayTextSize);
					canvas.drawText(String.format("%d", day), x, (y + y2) / 2, dayNumberPaint);
				}
				
			}
			dayOffset++;
			if (dayOffset == daysPerWeek) {
				dayOffset = 0;
				y += rowHeight;
				y2 += rowHeight;
			}
			day++;
		}
	}
	
	public RangeSelector getDayAt(float x, float y) {
		if (x < padding || x > viewWidth - padding) {
			return null;
		}
		int row = (int) y / rowHeight;
		// Same column split as drawMonth; e.g. width 700, no padding and x 360 give column 3,
		// which with a first-day offset of 6 is day 3 - 6 + 1 = -2 in row 0 or 5 in row 1. The day
		// is not clamped, so cells outside the month yield zero, negative or too large values.
		int column = (int) ((x - padding) * daysPerWeek / (viewWidth - padding - padding));
		int day = column - getFirstDayOffset() + 1;
		day += row * daysPerWeek;
		return  (new RangeSelector(year, month, day));
	}

	protected void initPaints() {
//		init day title text paint 
		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(titleTextSize);
		titlePaint.setColor(dayTextColor);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setStyle(Paint.Style.FILL);
		
//		init dayheader text paint
		dayHeaderPaint = new Paint();
		dayHeaderPaint.setAntiAlias(true);
		dayHeaderPaint.setColor(titleColor);
		dayHeaderPaint.setTextAlign(Paint.Align.CENTER);
		dayHeaderPaint.setStyle(Paint.Style.FILL);
	
//		init selected circle paint 
		selectedCirclePaint = new Paint();
		selectedCirclePaint.setAntiAlias(true);
		selectedCirclePaint.setColor(highlightColor);
		
//		init today circle paint 
		todayCirclePaint = new Paint();
		todayCirclePaint.setAntiAlias(true);
		todayCirclePaint.setColor(todayCircleColor);
		
//		init month header text paint
		headerPaint = new Paint();
		headerPaint.setTextSize(headerTextSize);
		headerPaint.setColor(dayTextColor);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		headerPaint.setFakeBoldText(true);
		
//		init day text paint
		dayNumberPaint = new Paint();
		dayNumberPaint.setAntiAlias(true);
		dayNumberPaint.setTextSize(dayTextSize);
		dayNumberPaint.setStyle(Paint.Style.FILL);
		dayNumberPaint.setTextAlign(Paint.Align.CENTER);
		dayNumberPaint.setFakeBoldText(false);
		
//		init event circle
		eventDotPaint = new Paint();
		eventDotPaint.setAntiAlias(true);
		eventDotPaint.setColor(highlightColor);
	}
	
}
