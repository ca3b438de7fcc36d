/*
 * Draws a calendar grid as a custom Android view, showing either one week row (mode 1) or every
 * row of a month (mode 2). It also lets a tap select a day and a vertical drag resize the view
 * between the two heights. The constructor builds a Month and runs initState, which picks the
 * selected index and allocates one Region per cell. onSizeChanged then sizes those regions, and
 * onDraw walks them, calling drawDay for background, numbers, lunar or festival text, ad logos,
 * badges and event dots. dispatchTouchEvent and the gesture listener share scrollAxis,
 * velocityTracker and expanded: drags set a fixed layout height, and release either animates to
 * the other mode or snaps back. Selection moves through selectDay, onSelectionChanged and
 * selectIndex, which may call setYearMonth to rebuild the Month, regions and marks.
 */
package com.cn21.calendar.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import app.calendar.cache.CalendarData2;
import app.calendar.cache.ImageCache;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 可复用的calendar view
 */
@SuppressLint("ViewConstructor")
public final class CalendarView extends View {

    private GestureDetector gestureDetector;
    private Paint paint;
    private Month month;
    /**
     * One hit and draw rectangle per grid cell, sized month.getRowCount() by 7. It is reallocated
     * whenever the Month is replaced, so its row count always matches the current month.
     */
    private Region[][] regions;
    /**
     * Pixel height of one grid row. It serves as the cell height and as the unit for both mode
     * heights (one row, or row count times this).
     */
    protected int rowHeight;
    protected int textOffset;
    /**
     * Static, so it is shared by every CalendarView instance, and each initState overwrites it.
     */
    protected static int dotRadius;
    private int backgroundColor;
    private int textColor;
    private int disabledColor;
    private int selectedColor;
    /**
     * Selected cell in the Month's flattened grid, indexed as row * 7 + column. The selected row
     * is selectedIndex / 7, and -1 means no selection.
     */
    private int selectedIndex = -1;

    private int markColor;
    private int holidayColor;

    private Context context;
    /**
     * One event count per grid cell, in the same row * 7 + column order. It stays null until a
     * MarkProvider is set and loadMarks or refreshMarks runs, and drawMarks draws nothing while it
     * is null.
     */
    private List<Integer> marks = null;

    private int mode;
    private MarkProvider markProvider;
    private CalendarListener listener;
    /**
     * True while a vertical drag is resizing the view. In that state onDraw uses its split drawing
     * path and onSingleTapUp ignores taps.
     */
    private boolean expanded;
    private Drawable selectorDrawable;
    private boolean showLunar = true;
    private boolean swipeEnabled = true;

    /**
     * Stays zero until onSizeChanged, so regions laid out before the first size change all have
     * zero width.
     */
    private int cellWidth;
    /**
     * Obtained lazily on the first event and fed every dispatched event. It is recycled only at
     * the release of a vertical drag.
     */
    private VelocityTracker velocityTracker;
    /**
     * Calendar of the selected day. isSelected and isInSameMonth compare cells against its year,
     * month and day fields.
     */
    private Calendar selectedDate = Calendar.getInstance();
    /**
     * Maps a yyyyMMdd activity start date to that activity's logo URL.
     */
    private HashMap<String, String> adLogos = new HashMap<String, String>();
    private Handler handler = new Handler();
    private ImageCache bitmapLoader;

    
    /**
     * 创建日历控件
     *@param context
     * @param date 默认日期
     * @param mode 默认模式 (1 周模式)(2 月模式)
     * @param showLunar 农历
     * @param swipeEnabled  日历界面(true 可滑动)
     */
    public CalendarView(Context context, Calendar date, int mode, boolean showLunar, boolean swipeEnabled) {
        // Calendar field 1 is YEAR and field 2 is MONTH, so the Month is built for the given
        // date's month, starting at day 1.
        super(context);
        this.context = context;
        month = new Month(date.get(1), date.get(2), 1, mode);
        this.mode = mode;
        this.showLunar = showLunar;
        this.swipeEnabled = swipeEnabled;

        // In week mode the week holding the given date is chosen before initState, because
        // initState and selectDefaultDay read getSelectedWeek to pick the default day.
        if (1 == mode) {
            int index = month.weekIndexOf(date.getTimeInMillis());
            month.setSelectedWeek(index);

        }

        // initState reads context, mode and showLunar, so those must be assigned before it runs.
        // No listener is set yet, so any selection notification it triggers reaches nobody.
        initState();
        gestureDetector = new GestureDetector(this.context, gestureListener);
        loadAdLogos(); // 加载数据
        bitmapLoader = ImageCache.getInstance(context);
    }
    
    /**
     * 加载标示
     */
    private void loadMarks() {
        // Counts are requested for every cell, starting from the first cell's date. For example, a
        // 6-row grid asks for 42 counts. Without a provider, marks keep their old value.
        if (null != markProvider) {
            int size = month.getRowCount() * 7; // 行数 * 每行几个 =总共条目数
            marks = markProvider.getMarks(month.getDay(0).getCalendar(), size);
        }
    }

    /**
     * 点击区域
     * 
     * @return
     */
    private Region[][] getRegions() {
        int maxRows = month.getRowCount();
        return regions;
    }

    /**
     * 初始化
     */
    private void initState() {
        // A single Paint is shared by all drawing. Every draw step sets its own color, text size
        // and style before use.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        Resources res = context.getResources();
        if (showLunar) {
            backgroundColor = res.getColor(ColorRes.calendarLunarBackground);
        } else {
            backgroundColor = res.getColor(ColorRes.calendarBackground);
        }
        textColor = res.getColor(ColorRes.calendarDayText);
        holidayColor = res.getColor(ColorRes.calendarHolidayText);
        disabledColor = res.getColor(ColorRes.calendarOtherMonthText);

        // Today is preferred when the shown month is the current one and either month mode is
        // active or the selected week is today's week.
        if (month.isCurrentMonth()) {
            int todayIndex = month.weekIndexOf(System.currentTimeMillis());
            if (2 == mode || month.getSelectedWeek() == todayIndex) {// 月模式 或则 非月模式并且在本周
                selectedIndex = month.getTodayIndex();
            }
        }
        // Fallback when nothing is chosen yet. In week mode the start of the selected week is
        // used, but never a cell before getFirstDayIndex(). For example, first index 3 with week 0
        // gives 0 < 3, so 3 is chosen; week 2 gives 14.
        if (selectedIndex < 0) {// 月模式下获取本月第一天
            int weekIndex = month.getSelectedWeek();
            if (1 == mode && weekIndex >= 0) {
                int firstIndex = month.getFirstDayIndex();
                int weekFirstDayIndex = weekIndex * 7;
                selectedIndex = weekFirstDayIndex < firstIndex ? firstIndex : weekFirstDayIndex;

            } else {
                selectedIndex = month.getFirstDayIndex();
            }
        }

        setBackgroundColor(backgroundColor);
        rowHeight = context.getResources().getDimensionPixelOffset(DimenRes.calendarRowHeight);
        textOffset = context.getResources().getDimensionPixelOffset(DimenRes.calendarTextOffset);

        cellWidth = 0; // refresh after measure
        dotRadius = context.getResources().getDimensionPixelSize(DimenRes.calendarDotSize);
        dotRadius = context.getResources().getDimensionPixelSize(DimenRes.calendarDotRadius);
        selectedColor = context.getResources().getColor(ColorRes.calendarSelectedBackground);
        markColor = context.getResources().getColor(ColorRes.calendarMark);
        if (mode == 2) {
            month.getRowCount();
        }
        // The regions must cover every row of the month, even in week mode, because selectDayAt
        // and onDraw index them by absolute row.
        int weeks = month.getRowCount();
        regions = new Region[weeks][7];
        layoutRegions(regions, cellWidth, rowHeight);
        // Re-applies the mode's default selection with notification on. This can replace the index
        // chosen above, and in week mode it can switch to today's month.
        selectDefaultDay(true);

    }

    /**
     * 加载数据库广告触发日期
     */
    private void loadAdLogos() {
        ArrayList<ActivityInfo.ActivityData> activityDataList = null;
        // Produces the same yyyyMMdd shape as formatDateKey, so getAdLogo lookups match the keys
        // stored here.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        activityDataList = AdActivityTask.loadBillActivities("CalendarAdIconListInfo_", "MarketingActivity", false, "");// 加载活动

        // A null or empty activity list leaves adLogos empty, so no logos are drawn.
        if (activityDataList != null && activityDataList.size() > 0) {
            for (ActivityInfo.ActivityData activityData : activityDataList) {
                // Activities sharing a start day overwrite each other, keeping one logo per day:
                // the last one in list order.
                adLogos.put(format.format(new Date(activityData.startTime)), activityData.logoUrl);
            }
        }
    }

    /**
     * 拦截onTouch事件,松手时切换或恢复周/月状态
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With swiping off, there is no velocity tracking and no week/month switching on release.
        if (!swipeEnabled) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getAction();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        if (action == MotionEvent.ACTION_DOWN) {
            // On down, the raw screen point is hit-tested against the parent's screen rectangle. A
            // down outside it passes straight through without resetting scrollAxis.
            ViewGroup parent = (ViewGroup) getParent();
            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + parent.getWidth();
            int bottom = top + parent.getHeight();
            float x = event.getRawX();
            float y = event.getRawY();
            boolean available = x >= left && x < right && y >= top && y < bottom;
            if (!available)
                return super.dispatchTouchEvent(event);

            // Resetting the axis lets the first onScroll of this gesture decide between vertical
            // and horizontal.
            scrollAxis = 0;
        }
        // Release is handled only after a vertical drag (scrollAxis 1, set in onScroll). Taps and
        // horizontal swipes fall through untouched.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && 1 == scrollAxis) {

            // onScroll calls computeCurrentVelocity(1), so this value is in pixels per
            // millisecond.
            float velocity = velocityTracker.getYVelocity();
            int currentHeight = getHeight();

            int weekHeight = getHeightForMode(1);
            boolean allowScroll1 = Math.abs(getHeightForMode(getMode()) - currentHeight) > 0;
            boolean allowScroll2 = Math.abs(getHeightForMode(getMode()) - currentHeight) > weekHeight;
            // && binds tighter than ||. The view switches modes if it was flicked at 8 px/ms or
            // more after any height change, or if it moved more than one row from the current
            // mode's height. Example with rowHeight 100, 6 rows, mode 2: a slow drag to 450
            // differs by 150 > 100, so it switches to week mode; a slow drag to 550 differs by 50
            // and snaps back.
            if (Math.abs(velocity) >= 8 && allowScroll1 || allowScroll2) {

                animateToMode(getMode() == 2 ? 1 : 2); // 判断切换状态

            } else {
                // Snap back: clearing expanded and restoring WRAP_CONTENT lets onMeasure return
                // the current mode's preferred height.
                if (isExpanded())
                    collapse();

                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(lp);
                requestLayout(); // 自动走onMeasure()
            }
            // The tracker is released here so the next gesture obtains a fresh one.
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Same request as loadMarks, followed by a redraw. It does nothing when no provider is set.
     */
    public void refreshMarks() {
        if (null != markProvider) {
            int size = month.getRowCount() * 7; // 行数 * 每行几个
            marks = markProvider.getMarks(month.getDay(0).getCalendar(), size);
            invalidate();
        }
    }

    public int getMinimumHeight() {
        return rowHeight;
    }

    protected int getSuggestedMinimumHeight() {
        return rowHeight;
    }

    /**
     * 通知MonthView时间改变
     */
    public void notifyDateChanged() {
        // The listener may receive null when no valid day is selected.
        if (null != listener) {
            listener.onDateChanged(getSelectedDate());
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save here is balanced by the final restore. The expanded path restores and saves
        // again in between, so that state is also balanced.
        final int savedState = canvas.save();
        Region[][] regions = getRegions();
        int maxRows = month.getRowCount();
        // Refreshed every frame from selectedIndex, so isSelected and isInSameMonth use the
        // current selection.
        selectedDate = getSelectedDate();
        // Example: 6 rows, rowHeight 100, selectedIndex 16 gives row 2, rectTop 200 and rectBottom
        // (6 - 2 - 1) * 100 = 300, the height of the rows below.
        int selectedRow = (selectedIndex >= 0 ? selectedIndex / 7 : 0);
        int rectTop = (selectedRow == 0 ? 0 : selectedRow * rowHeight);
        int rectBottom = (selectedRow + 1) < maxRows ? (maxRows - selectedRow - 1) * rowHeight : 0;
        float bottom = 0;
        int viewHeight = getHeight();
        int fullHeight = maxRows * rowHeight;
        // During a drag the view is between one row and full height. The canvas is shifted up by
        // the shortfall so the grid's bottom meets the view's bottom. Example: viewHeight 350 and
        // fullHeight 600 give bottom -250.
        if (isExpanded()) {
            if (viewHeight < fullHeight) {
                bottom = (viewHeight - fullHeight);
                // 平移画布
                canvas.translate(0, bottom);
                // When the selected row plus the rows below it do not fit, the selected row is
                // pinned to the top instead. Example: 350 < 300 + 100, so bottom becomes -200 for
                // the second translate.
                if (viewHeight < rectBottom + rowHeight)
                    bottom = -(selectedRow * rowHeight);
            }
            // Rows above the selected one are drawn only when it is not the first row and there is
            // room left above the lower block.
            if (rectTop > 0 && rectBottom + rowHeight < viewHeight) {
                for (int row = 0; row < selectedRow; row++) {
                    for (int i = 0; i < 7; i++) {
                        drawDay(canvas, regions[row][i].getBounds(), row, i);
                    }
                }
            }
            if (rectBottom > 0 && rowHeight < viewHeight) {
                // Clips to the last (viewHeight - rowHeight) pixels of the grid, leaving one row
                // free for the selected row. Example: 600 - 250 = 350 to 600, which appears at 100
                // to 350 after the -250 shift.
                canvas.clipRect(0, fullHeight - (viewHeight - rowHeight), getWidth(), fullHeight);
                for (int row = selectedRow + 1; row < maxRows; row++) {
                    for (int i = 0; i < 7; i++) {
                        drawDay(canvas, regions[row][i].getBounds(), row, i);
                    }
                }
            }
            // Drops the shift and clip, then draws the selected row last, on top, at offset
            // bottom.
            canvas.restore();
            canvas.save();
            canvas.translate(0, bottom);
            for (int i = 0; i < 7; i++) {
                drawDay(canvas, regions[selectedRow][i].getBounds(), selectedRow, i);
            }
        } else if (1 == mode) {// 周模式
            // Week mode draws only the selected row, shifted up so it sits at the top of a one-row
            // view.
            canvas.translate(0, -(selectedRow * rowHeight));
            for (int i = 0; i < 7; i++) {
                drawDay(canvas, regions[selectedRow][i].getBounds(), selectedRow, i);
            }
        } else {
            // Month mode walks every cell, but drawDay skips days outside the selected date's
            // month.
            for (int row = 0; row < maxRows; row++) {
                for (int i = 0; i < 7; i++) {
                    drawDay(canvas, regions[row][i].getBounds(), row, i);
                }
            }
        }

        canvas.restore();
    }

    /**
     * 设置方框大小
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int minHeight = getPreferredHeight();
        // With an unspecified height, the view asks for one row in week mode or the full month in
        // mode 2. With an AT_MOST height, it asks for the same, limited to the spec size. An
        // exact spec size is taken as given.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(width, minHeight);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(width, Math.min(minHeight, height));
        } else {
            setMeasuredDimension(width, height);
        }

    }

    /**
     * 变大变小
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Truncated to whole pixels. For example, a width of 1080 gives 154 per cell, leaving 2
        // pixels unused at the right.
        cellWidth = (int) (w / 7f); // get 1/7 of view width
        layoutRegions(regions, cellWidth, rowHeight);
    }

    /**
     * 0 means no axis chosen yet, 1 vertical and 2 horizontal. It is reset on each accepted down
     * and set by the first onScroll.
     */
    private int scrollAxis = 0;

    /**
     * 拦截onTouch事件
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the rest of the gesture coming to this view. Taps and drags are
        // interpreted only through gestureDetector.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * 缩起(与展开方法对应)
     * 
     * @return
     */
    public boolean collapse() {
        if (expanded) {
            expanded = false;
            invalidate();
            return false;
        }

        return false;
    }

    public void setMode(int mode) {
        // Only an actual change is applied. The listener hears onModeSwitched before the relayout,
        // and selection and regions are left as they are.
        if (mode != this.mode) {
            if (1 != mode && 2 != mode) {
                throw new IllegalArgumentException("Unknown mode!");
            }
            this.mode = mode;
            if (null != listener) {
                listener.onModeSwitched(this, mode);
            }
            requestLayout();// 会自动走onMeasure()
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns null when selectedIndex is negative or the Month has no day at that index.
     */
    public Calendar getSelectedDate() {
        if (selectedIndex >= 0) {
            Day day = month.getDay(selectedIndex);
            if (null != day) {
                return day.getCalendar();
            }
        }
        return null;
    }

    /**
     * 滑动动画
     * 
     * @param mode
     */
    public void animateToMode(final int mode) {
        final long startTime = System.currentTimeMillis();
        final int startHeight = getHeight();
        // Signed: negative when shrinking toward week mode.
        final int delta = getHeightForMode(mode) - startHeight;
        // A full-month travel takes 50 ms, and shorter moves take a proportional share. Example:
        // 600 to 100 with a 600 month height gives 50 * 500 / 600 = 41 ms. No travel gives 0 ms,
        // so the first frame finishes at once.
        final long duration = (long) (50 * Math.abs((delta / (double) getHeightForMode(2))));
        Runnable run = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Finish order: onModeChanged, collapse, WRAP_CONTENT, then setMode, which fires
                // onModeSwitched if the mode changed and relayouts.
                if (now - startTime >= duration) {
                    if (listener != null)
                        listener.onModeChanged(mode);
                    if (isExpanded())
                        collapse();

                    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setMode(mode);
                    requestLayout();
                    return;
                }
                // Linear interpolation. Example: 20 ms into a 41 ms move from 600 with delta -500
                // gives 600 + (int)(20 / 41 * -500) = 357.
                int newHeight = startHeight + (int) ((now - startTime) / (float) duration * delta);
                getLayoutParams().height = newHeight;
                requestLayout();
                // Reposts itself on the handler every frame until the duration has passed.
                handler.post(this);
            }
        };
        handler.post(run);
    }

    /**
     * 设置事件监听
     * 
     * @param listener
     */
    public void setListener(CalendarListener listener) {
        this.listener = listener;
    }

    private void selectDayAt(int x, int y) {
        if (1 == mode) {
            // Week mode draws the selected row at the top, so y is moved down by that row's offset
            // to hit the absolute region. Example: y 30, week 3, rowHeight 100 gives 330, which is
            // row 3.
            y += month.getSelectedWeek() * rowHeight;
        }
        Region[][] regions = getRegions();
        int rows = regions.length;
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < 7; i++) {
                Region region = regions[row][i];
                if (!region.contains(x, y)) {
                    continue;
                }

                Day tappedDay = month.getDayAt(row, i);
                if (tappedDay == null) {
                    return;
                }

                // An in-month day becomes the selection. For other days only the listener is told:
                // type 1 goes to onPrevMonthDayClicked, type 2 to onNextMonthDayClicked, and the
                // selection stays.
                if (tappedDay.isInMonth()) {
                    selectDay(row * 7 + i);
                } else if (null != listener) {
                    // 1 上个月的日期, 2 下个月的日期
                    if (tappedDay.getType() == 1) {
                        listener.onPrevMonthDayClicked(tappedDay.getCalendar());
                    } else if (tappedDay.getType() == 2) {
                        listener.onNextMonthDayClicked(tappedDay.getCalendar());
                    }
                }
                // This leaves only the column loop; the row loop keeps scanning the remaining
                // rows.
                break;

            }
        }
    }

    private void onSelectionChanged(int newSelectedIndex) {
        Month oldMonth = month;
        // selectIndex returns true only when the index actually changed. In week mode, a new date
        // in another month rebuilds the Month around it and fires onMonthChanged.
        if (selectIndex(newSelectedIndex, true) && 1 == mode && selectedIndex >= 0) {
            Calendar date = month.getDay(selectedIndex).getCalendar();

            if (oldMonth.getYear() != date.get(1) || oldMonth.getMonth() != date.get(2)) {
                setYearMonth(date.get(1), date.get(2));
                if (null != listener) {
                    listener.onMonthChanged(date.get(1), date.get(2));
                }
            }
        }

        invalidate();// 点击完要刷新
    }

    /**
     * MonthView判断每一天是否有标示
     * 
     * @param markProvider
     */
    public void setMarkProvider(MarkProvider markProvider) {
        // Old counts are dropped without a redraw. New ones load only on refreshMarks or a month
        // change through loadMarks.
        this.markProvider = markProvider;
        this.marks = null; // refresh marks later
    }

    public void expand() {
        expanded = true;
    }

    /**
     * Any mode other than 2 yields one row. Example: 5 rows at 100 gives 500 for mode 2.
     */
    public int getHeightForMode(int mode) {
        if (2 == mode) {
            return rowHeight * month.getRowCount();
        }
        return rowHeight;
    }

    /**
     * @see #getMode()
     */
    public int getPreferredHeight() {
        return getHeightForMode(mode);
    }

    /**
     * 计算每个日期格子的区域
     * 
     * @param regions
     * @param width
     * @param height
     */
    private void layoutRegions(Region[][] regions, int width, int height) {

        // Cell (row, col) spans col*width to (col+1)*width and row*height to (row+1)*height.
        // Example: width 154, height 100 puts (1, 2) at 308,100 to 462,200. New Region objects are
        // made on each call.
        for (int row = 0; row < regions.length; row++) {
            for (int col = 0; col < regions[row].length; col++) {
                Region region = new Region();
                region.set(col * width, row * height, width + (col * width), height + (row * height));
                regions[row][col] = region;
            }
        }

    }

    private boolean isSelected(Day day) {

        // Compares only year, month and day, so time of day is ignored.
        return (day.getCalendar().get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR))
                && (day.getCalendar().get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH))
                && (day.getCalendar().get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH));
    }

    private boolean isToday(Day day) {
        // A fresh Calendar is created on each call, and this runs several times per cell per
        // frame.
        Calendar calendar = Calendar.getInstance();
        return (day.getCalendar().get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
                && (day.getCalendar().get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
                && (day.getCalendar().get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));

    }

    private void drawDay(Canvas canvas, Rect rect, int row, int col) {

        Day day = month.getDayAt(row, col);
        // In month mode, cells outside the selected date's month are left blank.
        if (mode == 2) {// 月模式只绘制当前月的日历
            if (!isInSameMonth(day)) {
                return;
            }
        }
        // Order matters: background first, then text over it, then dots. Dots are drawn only when
        // showLunar is on, and their marks index row * 7 + col matches the marks list order.
        drawDayBackground(canvas, rect, day, row, col);

        drawDayText(canvas, rect, day);

        if (showLunar)
            drawMarks(canvas, rect, day, (row * 7) + col);
    }

    protected void selectDay(int index) {
        Day day = month.getDay(index);
        // Callback order: onDateSelected here, then onSelectionChanged may fire onDateChanged and
        // onMonthChanged.
        selectedDate = day.getCalendar();// 设置选择的日期
        if (null != day && null != listener) {
            listener.onDateSelected(day.getCalendar());
        }

        onSelectionChanged(index);
        invalidate();
    }

    /**
     * 画出日期数字
     * 
     * @param canvas
     * @param rect
     * @param day
     */
    private void drawDayText(Canvas canvas, Rect rect, Day day) {// 画出日期数字
        if (day == null) {
            return;
        }
        if (false == day.isInMonth()) {
            paint.setColor(disabledColor); // 不是本月的天数颜色
        } else if (isSelected(day) && day.isInMonth()) {
            paint.setColor(getResources().getColor(ColorRes.calendarSelectedDayText));

        } else if (isToday(day)) {
            paint.setColor(getResources().getColor(ColorRes.calendarToday));

        } else if (day.isHoliday()) {
            paint.setColor(holidayColor);
        } else {
            paint.setColor(textColor); // 本月的天数颜色
        }
        int _offset = textOffset / 2;
        int textY = rect.centerY() + _offset;
        if (showLunar) {// showLunar 是否需要显示
            paint.setTextSize(context.getResources().getDimensionPixelSize(DimenRes.calendarDayTextSize));
            if (day.isHoliday()) {
                paint.setColor(holidayColor);
            } else {
                paint.setColor(textColor);
            }
            // A day that is both today and selected shows the today label in place of its number.
            if (isToday(day) && isSelected(day)) {

                paint.setColor(getResources().getColor(ColorRes.calendarToday));
                canvas.drawText("今", rect.centerX(), textY - CommonUtils.dpToPx(context, 5), paint);
            } else {

                if (isToday(day)) {// 当前的日子
                    paint.setColor(getResources().getColor(ColorRes.calendarToday));// 设置天数
                }

                canvas.drawText(day.getDayText(), rect.centerX(), textY - CommonUtils.dpToPx(context, 5), paint);
            }

            paint.setTextSize(context.getResources().getDimensionPixelSize(DimenRes.calendarLunarTextSize));

            // The yyyyMMdd key drives the festival, ad logo and work/off-day lookups.
            String dateKey = formatDateKey(day);
            String holidayName = CalendarData2.getFestivalName(formatDateKey(day));
            String adLogo = getAdLogo(dateKey);
            // A logo replaces the lunar or festival line only when the cache already holds its
            // bitmap; otherwise the text is drawn.
            if (!TextUtils.isEmpty(adLogo)) {
                Bitmap bitmap = bitmapLoader.getBitmap(adLogo);
                if (null != bitmap) {
                    // The logo box is 28 dp wide and 9 dp tall, starting 1 dp below textY.
                    Rect rects = new Rect(rect.centerX() - CommonUtils.dpToPx(context, 14), textY + CommonUtils.dpToPx(context, 1), rect.centerX() + CommonUtils.dpToPx(context, 14), textY + CommonUtils.dpToPx(context, 10));
                    canvas.drawBitmap(bitmap, null, rects, paint);
                } else {
                    drawLunarText(canvas, holidayName, day, rect, textY);
                }
            } else {
                drawLunarText(canvas, holidayName, day, rect, textY);
            }
            // Badge cells get a 5 dp circle near the top-left corner. Its color and its label (休
            // or 班) depend on isOffDay, with the label drawn in white over the circle.
            if (CalendarData2.isWorkDay(dateKey)) {
                paint.setTextSize(context.getResources().getDimensionPixelSize(DimenRes.calendarBadgeTextSize));
                boolean isHoliday = CalendarData2.isOffDay(dateKey);
                paint.setColor(Color.parseColor(isHoliday ? "#4A90E2" : "#808080"));
                canvas.drawCircle(rect.left + CommonUtils.dpToPx(context, 10), rect.top + CommonUtils.dpToPx(context, 11), CommonUtils.dpToPx(context, 5), paint);
                paint.setColor(Color.parseColor("#FFFFFF"));
                canvas.drawText(isHoliday ? "休" : "班", rect.left + CommonUtils.dpToPx(context, 10), rect.top + CommonUtils.dpToPx(context, 14), paint);
            }

        } else {

            if (isToday(day)) {

                paint.setColor(getResources().getColor(ColorRes.calendarToday));

            } else if (day.isHoliday()) {
                paint.setColor(holidayColor);
            } else {
                paint.setColor(textColor);
            }
            paint.setTextSize(context.getResources().getDimensionPixelSize(DimenRes.calendarDayTextSize));

            Paint.FontMetricsInt fm = paint.getFontMetricsInt();

            // Centres the glyphs vertically on textY: baseY = textY - (top + bottom) / 2. Example:
            // top -30, bottom 8, textY 100 gives (200 + 30 - 8) / 2 = 111.
            int baseY = textY * 2 - fm.bottom - fm.top;
            baseY = baseY / 2;

            canvas.drawText(day.getDayText(), rect.centerX(), baseY, paint);
        }
    }

    /**
     * 是否是在同一个月
     * 
     * @param day
     * @return
     */
    private boolean isInSameMonth(Day day) {
        // Compares against selectedDate, not the Month's own year and month.
        return (day.getCalendar().get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR))
                && (day.getCalendar().get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH));
    }

    /**
     * 画 lunar 提示文本
     * 
     * @param canvas
     * @param holidayName
     * @param day
     * @param rect
     * @param textY
     */
    private void drawLunarText(Canvas canvas, String holidayName, Day day, Rect rect, int textY) {
        // A festival name takes the second line in the festival color. Otherwise the lunar text is
        // colored as today, holiday or default.
        if (!TextUtils.isEmpty(holidayName)) {
            paint.setColor(getResources().getColor(ColorRes.calendarFestivalText));
            canvas.drawText(holidayName, rect.centerX(), textY + CommonUtils.dpToPx(context, 10), paint);
        } else {
            if (isToday(day)) {// 当前的时间
                paint.setColor(getResources().getColor(ColorRes.calendarToday));
            } else if (day.isHoliday()) {
                paint.setColor(holidayColor);
            } else {
                paint.setColor(textColor);
            }

            canvas.drawText(day.getLunarText(), rect.centerX(), textY + CommonUtils.dpToPx(context, 10), paint);
        }
    }

    /**
     * 获取此日期是否有广告icon 没有icon才会显示节假日
     * 
     * @param dateKey
     * @return
     */
    private String getAdLogo(String dateKey) {
        return adLogos.get(dateKey);
    }

    private String formatDateKey(Day day) {
        // Calendar.MONTH is zero-based, hence the +1. Month field 2 becomes "03", and day text "5"
        // is padded to "05".
        int month = day.getCalendar().get(Calendar.MONTH) + 1;
        String dayNum = day.getDayText();

        StringBuilder builder = new StringBuilder();
        builder.append(day.getCalendar().get(Calendar.YEAR)).append(month < 10 ? "0" : "").append(month).append(dayNum.length() < 2 ? "0" + dayNum : dayNum);
        return builder.toString();
    }

    /**
     * 画下面的有活动标识的小点 事件标识
     * 
     * @param canvas
     * @param rect
     * @param day
     * @param index
     */
    private void drawMarks(Canvas canvas, Rect rect, Day day, int index) {
        // Skipped when marks are missing or shorter than the grid. A count of 0 or less draws no
        // dots.
        if (index >= 0 && null != this.marks && marks.size() > index) {
            int _offset = textOffset / 2;
            // The dots sit 17 dp below the text center line.
            int y = _offset + rect.centerY() + CommonUtils.dpToPx(context, 17);
            int count = marks.get(index);
            markColor = context.getResources().getColor(ColorRes.calendarEventMark);
            paint.setColor(markColor); // 设置事件标识颜色
            // One dot is centered; two sit 4 dp either side; three or more show a center dot and
            // dots 6 dp either side.
            if (count == 1) {
                canvas.drawCircle(rect.centerX(), y, dotRadius, paint);
            } else if (count == 2) {
                canvas.drawCircle(rect.centerX() - CommonUtils.dpToPx(context, 4), y, dotRadius, paint);
                canvas.drawCircle(rect.centerX() + CommonUtils.dpToPx(context, 4), y, dotRadius, paint);
            } else if (count >= 3) {
                canvas.drawCircle(rect.centerX(), y, dotRadius, paint);
                canvas.drawCircle(rect.centerX() - CommonUtils.dpToPx(context, 6), y, dotRadius, paint);
                canvas.drawCircle(rect.centerX() + CommonUtils.dpToPx(context, 6), y, dotRadius, paint);
            }

        }
    }

    /**
     * 画背景
     * 
     * @param canvas
     * @param rect
     * @param day
     * @param row
     * @param col
     */
    private void drawDayBackground(Canvas canvas, Rect rect, Day day, int row, int col) {
        // For a highlighted day, a set selectorDrawable fills the cell whatever the selection.
        // Without one, only the selected day is outlined.
        if (day.isHighlighted()) {
            if (selectorDrawable == null) {// 选择的可移动背景
                if (isSelected(day)) {
                    paint.setColor(getResources().getColor(ColorRes.calendarSelectedBackground));
                    if (showLunar) {
                        drawSelectionRect(canvas, rect);
                    } else {

                        drawSelectionRect(canvas, rect);
                    }

                } else {
                    drawEmptyBackground(canvas, rect);// 背景颜色
                }
            } else {
                selectorDrawable.setBounds(rect);
                selectorDrawable.draw(canvas);
            }
            return;
        }

        // A non-highlighted cell is outlined only at selectedIndex. With a negative index, every
        // non-highlighted cell is outlined.
        if (selectedIndex >= 0) {
            if (selectedIndex / 7 != row || selectedIndex % 7 != col) {
                return;
            }
        }
        paint.setColor(selectedColor);
        if (showLunar) {
            drawSelectionRect(canvas, rect);
        } else {
            drawSelectionRect(canvas, rect);
        }
    }

    private void drawSelectionRect(Canvas canvas, Rect rect) {
        // Outlines in the today color with a 3 px stroke, inset 4/5/3/2 dp, with 8 dp corners.
        paint.setColor(context.getResources().getColor(ColorRes.calendarToday));
        paint.setStrokeWidth(3);
        RectF rectf = new RectF();
        rectf.left = rect.left + CommonUtils.dpToPx(context, 4);
        rectf.top = rect.top + CommonUtils.dpToPx(context, 5);
        rectf.right = rect.right - CommonUtils.dpToPx(context, 3);
        rectf.bottom = rect.bottom - CommonUtils.dpToPx(context, 2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectf, CommonUtils.dpToPx(context, 8), CommonUtils.dpToPx(context, 8), paint);
        // Resets the stroke and FILL style so later text and dots are filled.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawEmptyBackground(Canvas canvas, Rect rect) {
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float vX, float vY) {
            // Fling is not used here; dispatchTouchEvent reads the release velocity instead.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!swipeEnabled) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            // The axis is locked by the first scroll's dominant direction. A horizontal lock makes
            // every later scroll in the gesture return false.
            if (scrollAxis == 0) {
                scrollAxis = Math.abs(distanceY) > Math.abs(distanceX) ? 1 : 2;
            }
            if (2 == scrollAxis) {
                return false;
            }
            // A unit of 1 makes the tracker's velocity pixels per millisecond, which
            // dispatchTouchEvent compares with 8.
            if (velocityTracker != null)
                velocityTracker.computeCurrentVelocity(1);
            int targetMode = 2;
            int minValue = getHeightForMode(1);
            // Entering expanded switches onDraw to its split path and disables taps until
            // collapse.
            if (!isExpanded()) {
                expand();
            }

            // distanceY is positive when the finger moves up, so the view shrinks. Example: 300 -
            // 20 = 280, clamped between one row and full month height.
            int height = getHeight() - (int) distanceY;
            if (height < minValue) {// min
                height = minValue;
            } else if (height > getHeightForMode(targetMode)) {
                height = getHeightForMode(targetMode);
            }
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
            requestLayout();
            return 1 == scrollAxis;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps are handled only when not expanded, and the coordinates are view-local.
            if (!isExpanded()) {

                int x = (int) event.getX();
                int y = (int) event.getY();
                selectDayAt(x, y);
                return true;
            }
            return false;
        }
    };

    /**
     * 设置年月
     * 
     * @param year
     * @param monthOfYear
     */
    private void setYearMonth(int year, int monthOfYear) {
        // Keeps the old index and day so the same date can be reselected in the new Month.
        int oldIndex = selectedIndex;
        Month oldMonth = month;

        // old selected day
        Day oldDay = null;
        if (null != oldMonth) {
            oldDay = oldMonth.getDay(oldIndex);
        }

        // change year month
        month = new Month(year, monthOfYear, 1, mode);

        // reset selected index
        selectedIndex = -1;

        // try to select the date in new month
        if (oldIndex >= 0 && null != oldDay) {
            // notify is false, so carrying the date over fires no onDateChanged.
            trySelectDate(oldDay.getCalendar(), false);
        }

        if (selectedIndex < 0) {
            // selectDefaultDay may notify, and in week mode it can call setYearMonth again when
            // today's week belongs to another month.
            selectDefaultDay(true);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        // Regions are rebuilt after selection because the new Month may have a different row
        // count.
        int weeks = month.getRowCount();
        regions = new Region[weeks][7];
        layoutRegions(regions, cellWidth, rowHeight);

        loadMarks();
    }

    /**
     * 选择默认日期
     * 
     * @param autoChangeMonth
     */
    public void selectDefaultDay(boolean autoChangeMonth) {
        if (2 == mode) {
            int index = -1;
            // Month mode selects today if it is shown, otherwise getFirstDayIndex().
            if (month.isCurrentMonth()) {
                index = month.getTodayIndex();
            }
            if (index < 0) {
                index = month.getFirstDayIndex();
            }
            selectIndex(index, autoChangeMonth);
        } else {
            int weekIndex = month.getSelectedWeek();
            if (weekIndex < 0) {
                // 周模式默认是本周
                weekIndex = 0;
            }
            // A negative selected week falls back to the first row, whose first cell gives the
            // week start time.
            long weekStartTime = month.getDayAt(weekIndex, 0).getCalendar().getTimeInMillis();// 周第一天

            long currentTime = System.currentTimeMillis();
            // Counts whole 24-hour blocks since the week start. Example: week 2 and 3.5 days in
            // gives index 14 + 3 = 17.
            if (currentTime >= weekStartTime && currentTime < weekStartTime + (1000l * 60 * 60 * 24 * 7)) {
                Calendar currentCalendar = Calendar.getInstance();
                selectIndex(weekIndex * 7 + (int) ((currentTime - weekStartTime) / (1000l * 60 * 60 * 24)),
                        autoChangeMonth);
                // If today's cell belongs to another month than the one shown, that month is
                // loaded around it.
                if (month.getYear() != currentCalendar.get(1) || month.getMonth() != currentCalendar.get(2)) {
                    setYearMonth(currentCalendar.get(1), currentCalendar.get(2));
                }
            } else {
                // When today is outside the week, the week's first cell is selected, but never one
                // before the month's first day.
                int monthFirstDayIndex = month.getFirstDayIndex();
                int weekFirstDayIndex = weekIndex * 7;
                selectIndex(weekFirstDayIndex < monthFirstDayIndex ? monthFirstDayIndex : weekFirstDayIndex,
                        autoChangeMonth);
            }
        }
        invalidate();
    }

    /**
     * 手动更改时间
     * 
     * @param time
     */
    protected void selectDate(Calendar time) {
        Month oldMonth = month;
        // Only a changed and notified selection in week mode can move to the date's month.
        if (trySelectDate(time, true) && 1 == mode) {
            if (selectedIndex >= 0) {
                if (!(oldMonth.getYear() == time.get(1) && oldMonth.getMonth() == time.get(2))) {
                    setYearMonth(time.get(1), time.get(2));
                }
            }
        }
        invalidate();
    }

    /**
     * 尝试使用时间（必须时间是没有up 和down的）
     * 
     * @param time
     * @param notifyChanged
     * @return
     */
    private boolean trySelectDate(Calendar time, boolean notifyChanged) {
        // A negative index means the date is not in the grid, and the selection is left unchanged.
        int newSelectedIdx = month.indexOf(time);
        if (newSelectedIdx < 0) {
            return false;
        }
        return selectIndex(newSelectedIdx, notifyChanged);// 会影响监听 回调
    }

    /**
     * 选择当前角标对应的数据
     * 
     * @param idx
     * @return
     */
    private boolean selectIndex(int idx, boolean notify) {
        if (idx < 0) {
            return false;
        }

        int oldSelectedIdx = selectedIndex;
        // Week mode rejects an index with no week. Month mode updates the selected week
        // unconditionally.
        if (1 == mode) {
            int row = month.weekOf(idx);// 第几周
            if (row < 0) {
                return false;
            }
            month.setSelectedWeek(row);
        } else {
            month.setSelectedWeek(month.weekOf(idx));
        }
        selectedIndex = idx;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // Returns true only when the index changed and notify is set. Otherwise the state is still
        // updated, but false is returned.
        if (selectedIndex != oldSelectedIdx && notify) {
            notifyDateChanged();
            return true;
        }
        return false;
    }

    /**
     * After a drag animation, onModeChanged arrives before onModeSwitched. A tap on a day fires
     * onDateSelected before onDateChanged.
     */
    public interface CalendarListener {
        void onDateSelected(Calendar date);

        void onPrevMonthDayClicked(Calendar date);

        void onNextMonthDayClicked(Calendar date);

        void onModeChanged(int mode);

        void onDateChanged(Calendar newDate);

        void onMonthChanged(int year, int month);

        void onModeSwitched(CalendarView monthView, int mode);
    }

    public interface MarkProvider {

        /**
         * Receives the first cell's date and the cell count, and returns one count per cell in
         * row-major order. A shorter list leaves the later cells without dots.
         */
        public List<Integer> getMarks(Calendar calendar, int daysInfo);
    }

}
