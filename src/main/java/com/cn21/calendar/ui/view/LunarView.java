/*
 * Pages through calendar months as a ViewPager backed by a MonthPagerAdapter, and serves as
 * callback target and mark source for the CalendarView pages. Clicks on days of the previous or
 * next month, setDate, selectDate and goToToday all end in scrollToDate. scrollToDate tells the
 * adapter the date and scrolls to its page with animation. Selections from a page go to the
 * DateSelectListener and update selectedDate, and mode changes go to the PageChangeListener.
 * Per-day marks are kept in a map keyed by Julian day, read by pages through getMarks and pushed
 * to the current page by setDayMarks.
 */
package com.cn21.calendar.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import app.calendar.base.util.DateUtils;

import com.cyrovio.mailapp.StyleableRes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LunarView extends ViewPager implements CalendarView.CalendarListener,
        CalendarView.MarkProvider {
    private boolean showLunarDates = true, showWeekHeader, showSolarDates;
    private MonthPagerAdapter pagerAdapter;
    private DateSelectListener dateSelectListener;
    /**
     * Keyed by Julian day number from DateUtils.toJulianDay; a missing key counts as a mark of 0.
     */
    private HashMap<Long, Integer> dayMarks = new HashMap<Long, Integer>();
    PageChangeListener pageChangeListener;

    /**
     * Starts at the current time and is updated on selection only while a DateSelectListener is
     * set.
     */
    Calendar selectedDate = Calendar.getInstance();

    private int pageCount = 2;

    public interface DateSelectListener {
        public void onDateSelected(LunarView widget, Calendar date);
    }

    public interface PageChangeListener {
        public void onPageSelected2(int arg0);
    }

    public LunarView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public LunarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private OnPageChangeListener pageChangeHandler = new OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void applyAttributes(AttributeSet attrs) {
        // attrs is null from the one-argument constructor. The defaults then apply: lunar dates
        // keep the field's value, and the week header and solar dates are true.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableRes.LunarView);
        showLunarDates = typedArray.getBoolean(
                StyleableRes.LunarView_showLunarDates,
                showLunarDates);
        showWeekHeader = typedArray.getBoolean(StyleableRes.LunarView_showWeekHeader, true);
        showSolarDates = typedArray.getBoolean(StyleableRes.LunarView_showSolarDates, true);

        typedArray.recycle();
        // From API 19 on, clipping is turned off so pages may draw past the padding and their own
        // bounds; on older versions both stay on.
        if (Build.VERSION.SDK_INT >= 19) {
            setClipToPadding(false);
            setClipChildren(false);
        } else {
            setClipChildren(true);
            setClipToPadding(true);
        }

        addOnPageChangeListener(pageChangeHandler);
        
        pageCount = 2;
        // Built here because it needs the attribute values just read. The first page shown is the
        // one the adapter gives for selectedDate, which still holds the current time.
        pagerAdapter = new MonthPagerAdapter(getContext(), this,
                showWeekHeader, showSolarDates, pageCount);

        // Set the pager adapter
        setAdapter(pagerAdapter);
        setCurrentItem(pagerAdapter.getPosition(selectedDate));

        setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            @TargetApi(11)
            public void transformPage(View view, float position) {
                // Fades pages by their offset: the centred page (0) is opaque, a page half
                // off-screen (±0.5) is half transparent, and one a full page away is invisible.
                view.setAlpha(1.0f - Math.abs(position));
            }
        });
    }

    private void scrollToDate(Calendar date) {
        int position = pagerAdapter.getPosition(date);
        pagerAdapter.setCurrentDate(date);
        setCurrentItem(position, true);
    }

    @Override
    public void onPrevMonthDayClicked(Calendar cell) {
        jumpTo(cell);
    }

    @Override
    public void onNextMonthDayClicked(Calendar cell) {
        scrollTo(cell);
    }

    @Override
    public void onDateChanged(Calendar date) {
        // selectedDate changes only when a listener exists; without one it keeps its old value.
        if (dateSelectListener != null) {
            dateSelectListener.onDateSelected(this, date);
            selectedDate = date;
        }
    }
    
    protected void notifyDateSelected(Calendar date){
        if (dateSelectListener != null) {
            dateSelectListener.onDateSelected(this, date);
            selectedDate = date;
        }
    }

    public void setDate(Calendar date) {
        scrollToDate(date);
    }

    /**
     * Scroll to a new month with animation
     * 
     * @param date
     */
    protected void scrollTo(Calendar date) {
        scrollToDate(date);
    }

    protected void jumpTo(Calendar date) {
        scrollToDate(date);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adjust the viewpager size to match the current page of the adapter
        int height = 0;
        // Height follows the current page. A negative layout height, from MATCH_PARENT or
        // WRAP_CONTENT, is measured unbounded. The first measure adds the pages; with a zero
        // height, the pager gets exactly 0.
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        if (getChildCount() > 0) {
            View child = pagerAdapter.getCurrentView();

            // Measure child and retrieve its height (h)
            int h = child.getLayoutParams().height;
            if (h < 0) {
                child.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                h = child.getMeasuredHeight();
            }

            // Set parent height according to child
            if (h > 0) {
                height = h;
            }
        }

        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, h);
    }

    public void goToToday() {
        scrollToDate(Calendar.getInstance());
    }

    public void refreshAdapter() {
        if (pagerAdapter != null) {
            // loadTimes runs before notifyDataSetChanged, so the pager rebuilds pages after the
            // adapter's data is reloaded.
            pagerAdapter.loadTimes();
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDateSelected(Calendar date) {
        notifyDateSelected(date);
    }

    @Override
    public void onModeSwitched(CalendarView cv, int mode) {
        if (pagerAdapter != null) {
            // Switches the adapter's view mode around the date selected on the page that reported
            // the switch.
            pagerAdapter.setViewMode(mode, cv.getSelectedDate());
        }
    }

    @Override
    public List<Integer> getMarks(Calendar cal, int numDays) {
        List<Integer> ret = new ArrayList<Integer>();

        // A null map, possible after setDayMarks(null), is replaced with an empty one so the
        // lookups below still work.
        if (dayMarks == null) {
            dayMarks = new HashMap<Long, Integer>();
        }
        // Returns one entry for each of numDays consecutive Julian days from cal's day. For day J
        // and numDays 7, the list covers J to J+6, with 0 wherever no mark is stored.
        long time = DateUtils.toJulianDay(cal.getTimeInMillis());
        for (long i = time; i < time + numDays; i++) {
            if (dayMarks.get(i) != null) {
                ret.add(dayMarks.get(i));
            } else
                ret.add(0);
        }
        return ret;
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }
    

    public void setDateSelectListener(DateSelectListener listener) {
        this.dateSelectListener = listener;
    }
    
    public void setDayMarks(HashMap<Long, Integer> dayMarks) {
        // The given map is stored as the reference itself, and only the current page, which must
        // be a CalendarView, refreshes now. Other pages read the map through getMarks when they
        // next ask.
        this.dayMarks = dayMarks;
        if(pagerAdapter.getCurrentView() != null)
            ((CalendarView)pagerAdapter.getCurrentView()).refreshMarks();
    }

    @Override
    public void onModeChanged(int mode) {
        // Mode changes are dropped when no PageChangeListener is set.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected2(mode);
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
    }

    // The month screen's names for the listeners and calls above.
    public interface OnDateSelectedListener extends DateSelectListener {
    }

    public interface OnModeChangeListener {
        void onModeChanged(int mode);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        setDateSelectListener(listener);
    }

    /** Mode changes reach the listener through the page-change listener slot. */
    public void setOnModeChangeListener(final OnModeChangeListener listener) {
        // Replaces any listener set through setPageChangeListener; the given listener must not be
        // null when a mode change arrives.
        setPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected2(int mode) {
                listener.onModeChanged(mode);
            }
        });
    }

    public void setEventCounts(HashMap<Long, Integer> counts) {
        // The counts become the day marks, so getMarks returns each day's count.
        setDayMarks(counts);
    }

    public void backToToday() {
        goToToday();
    }

    public void selectDate(Calendar date) {
        setDate(date);
    }

    public void reset() {
        refreshAdapter();
    }
}
