/*
 * Supplies the day view's drawing settings: the constructor reads dimensions, colors, a label
 * string and drawable ids from Android resources once, and the ChartSettings getters and setters
 * then read and overwrite plain instance fields. Setters only overwrite fields, and nothing here
 * reloads values from resources after construction. Dimensions come from getDimension as pixels
 * for the current screen density, and most are truncated to int on the way in. Two static tables
 * supply hour labels shared by every instance.
 */
package com.cn21.calendar.ui.yadview.impl;

import android.content.Context;
import android.content.res.Resources;

import com.cn21.calendar.ui.yadview.ChartSettings;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.StringRes;

public class DefaultDayViewResources implements ChartSettings {

     /**
      * Twenty-five labels indexed by hour 0 to 24, each a two-digit twelve-hour number plus the
      * Chinese marker 上午 (morning) or 下午 (afternoon). Indexes 0 to 12 carry the morning marker,
      * and 13 to 24 run 01 to 12 with the afternoon marker, so index 15 reads 03 下午.
      */
     static final String[] AM_PM_HOURS = new String[] {
            "00 上午", "01 上午", "02 上午", "03 上午",
            "04 上午", "05 上午", "06 上午", "07 上午",
            "08 上午", "09 上午", "10 上午", "11 上午",
            "12 上午", "01 下午", "02 下午", "03 下午",
            "04 下午", "05 下午", "06 下午", "07 下午",
            "08 下午", "09 下午", "10 下午", "11 下午",
            "12 下午" };
         /**
          * Twenty-five 24-hour labels indexed by hour, so index 9 reads 09:00 and index 23 reads
          * 23:00; indexes 0 and 24 both read 24:00.
          */
         static final String[] HOUR_TIMES = new String[]{
                 "24:00", "01:00", "02:00", "03:00",
                 "04:00", "05:00", "06:00", "07:00",
                 "08:00", "09:00", "10:00", "11:00",
                 "12:00", "13:00", "14:00", "15:00",
                 "16:00", "17:00", "18:00", "19:00",
                 "20:00", "21:00", "22:00", "23:00", "24:00" };
    /**
     * Not loaded from resources: it stays 0 until setDayColumnWidth is called, so
     * getDayColumnWidth returns 0 on a new instance.
     */
    private int dayColumnWidth;
    private int dayHeaderHeight;
    private float cornerRadius;
    private int lineColor;
    private int hourTextColor;
    private int gridColor;
    /**
     * Loaded from the same grid_color resource as gridColor, but each has its own setter.
     * LinePainter.drawShape reads this one while drawShapeRange reads gridColor, so the two kinds
     * of line can be recoloured separately.
     */
    private int gridLineColor;
    private int hourLineColor;
    private int currentTimeColor;
    private int dayNumberColor;
    /**
     * Starts from the same day_number_color resource as dayNumberColor; only
     * setDayNumberSelectedColor changes it afterwards.
     */
    private int dayNumberSelectedColor;
    private int allDayTextColor;
    private int eventTextColor;
    private int headerTextColor;
    private int todayBackgroundColor;
    /**
     * Starts from time_column_width, the same dimension as timeColumnWidth. setHourLabelWidth
     * changes only this field, so getTimeColumnWidth keeps the constructor value.
     */
    private int hourLabelWidth;
    private int hourHeight;
    private float textSize;
    /**
     * Starts at the static defaultViewType, which is 1; setViewType overwrites it per instance.
     */
    private int viewType;
    private int timeColumnWidth;
    private int hourLabelPadding;
    private int allDayTextPadding;
    private int allDayBackgroundColor;
    private float timeTextSize;
    private int timeTextPadding;
    private int eventTextSize;
    private int eventGap;
    private float hourTextSize;
    private int dayHeaderSpacing;
    /**
     * Loaded from day_header_spacing, the same dimension as dayHeaderSpacing, and neither has a
     * setter, so both getters return the same value.
     */
    private int dayHeaderPadding;
    private String todayLabel;
    private int dayLabelColor;
    private int dayHeaderTextSize;
    /**
     * Loaded from day_header_text_size, so it equals getDayHeaderTextSize; neither has a setter
     * here.
     */
    private int monthTextSize;

     // Canvas & Layout 参数
    private int hourLeftMargin;

    private int gridSpacing;

    private int headerHeight;

    private int allDayHeight;

    private int cellSpacing;

    // Line & Stroke 参数
    private float allDayTextSize;

    private float lineWidth;

    private float strokeWidth;

    // Grid & Color 参数
    private int hourGridColor;
    /**
     * Not set by the constructor, so getNowIndicatorColor returns 0 until setNowIndicatorColor
     * runs; as an ARGB color, 0 is fully transparent. The current_time_color resource goes to
     * currentTimeColor instead.
     */
    private int nowIndicatorColor;

    // Event & Drawable 参数
    private int eventDrawable;

    /**
     * Like eventDrawable, this holds a drawable resource id as an int; no Drawable object is
     * loaded here.
     */
    private int eventDrawableSelected;

    private int eventColor;

    private int timeLabelPadding;
    private int eventPadding;
    /**
     * Kept after construction; refreshDensity reads the display metrics from it.
     */
    private Resources resources;

    // View & Layout 参数
    private int columnCount;
    private boolean showAllDay;

    private boolean showHourLine;

    private int eventMinHeight;

    private boolean showCurrentTime;

    /**
     * Reads each resource-backed setting once, using the Context only to get its Resources. An id
     * missing from the app's resources makes the Resources call throw Resources.NotFoundException,
     * so construction fails rather than falling back to defaults.
     */
    public DefaultDayViewResources(Context context) {
        resources = context.getResources();
        // getDimension returns pixels already scaled by density, and the int cast truncates, so
        // 15.75px is stored as 15.
        hourLeftMargin = (int) resources.getDimension(DimenRes.hour_left_margin);
        gridSpacing = (int) resources.getDimension(DimenRes.grid_spacing);
        timeColumnWidth = (int) resources.getDimension(DimenRes.time_column_width);
        dayHeaderHeight = (int) resources.getDimension(DimenRes.day_header_height);
        cornerRadius = resources.getDimension(DimenRes.corner_radius);
        // Colors are kept as packed ARGB ints exactly as the resource defines them.
        lineColor = resources.getColor(ColorRes.line_color);
        hourTextColor = resources.getColor(ColorRes.hour_text_color);
        gridColor = resources.getColor(ColorRes.grid_color);
        gridLineColor =  resources.getColor(ColorRes.grid_color);
        hourLineColor = resources.getColor(ColorRes.hour_line_color);
        currentTimeColor = resources.getColor(ColorRes.current_time_color);
        dayNumberColor = resources.getColor(ColorRes.day_number_color);
        dayNumberSelectedColor = resources.getColor(ColorRes.day_number_color);
        allDayTextColor = resources.getColor(ColorRes.all_day_text_color);
        eventTextColor = resources.getColor(ColorRes.event_text_color);
        headerTextColor = resources.getColor(ColorRes.header_text_color);
        todayBackgroundColor =  resources.getColor(ColorRes.today_background_color);
        hourLabelWidth = (int) resources.getDimension(DimenRes.time_column_width);
        hourHeight = (int) resources.getDimension(DimenRes.hour_height);
        textSize = resources.getDimension(DimenRes.text_size);
        // defaultViewType is static, so it is assigned when the class is initialised, before any
        // constructor runs. viewType therefore starts at 1 even though that declaration sits
        // further down.
        viewType = defaultViewType;
        hourLabelPadding = (int) resources.getDimension(DimenRes.hour_label_padding);
        allDayTextPadding = (int) resources.getDimension(DimenRes.all_day_text_padding);
        allDayBackgroundColor = resources.getColor(ColorRes.all_day_background_color);
        // The cast truncates before the value is widened back into the float field, so 13.5px
        // becomes 13.0; hourTextSize below is loaded the same way.
        timeTextSize = (int) resources.getDimension(DimenRes.time_text_size);
        timeTextPadding= (int) resources.getDimension(DimenRes.time_text_padding);
        eventTextSize= (int) resources.getDimension(DimenRes.event_text_size);
        eventGap= (int) resources.getDimension(DimenRes.event_gap);
        hourTextSize= (int) resources.getDimension(DimenRes.hour_text_size);
        dayHeaderSpacing= (int) resources.getDimension(DimenRes.day_header_spacing);
        dayHeaderPadding= (int) resources.getDimension(DimenRes.day_header_spacing);
        dayLabelColor = resources.getColor(ColorRes.day_label_color);
        todayLabel = resources.getString(StringRes.today_label);
        dayHeaderTextSize= (int) resources.getDimension(DimenRes.day_header_text_size);
        monthTextSize= (int) resources.getDimension(DimenRes.day_header_text_size);
        // allDayTextSize takes the text_size dimension, the same source as textSize, and is what
        // getLineHeight returns.
        allDayTextSize = resources.getDimension(DimenRes.text_size);
        cellSpacing = (int) resources.getDimension(DimenRes.cell_spacing);
        // One day column by default; setColumnCount overwrites it.
        columnCount = 1;
        eventDrawable = DrawableRes.event_background;
        eventDrawableSelected = DrawableRes.event_background_selected;
        eventColor = resources.getColor(ColorRes.event_color);

        // The chained assignment gives strokeWidth and lineWidth the same starting value;
        // afterwards setStrokeWidth and setLineWidth each change only their own field.
        strokeWidth = lineWidth = resources.getDimension(DimenRes.line_width);
        eventMinHeight = (int) resources.getDimension(DimenRes.event_min_height);

        // showAllDay and showCurrentTime start true; showHourLine is not set here, so it starts
        // false.
        showAllDay = true;
        showCurrentTime = true;
    }

    private static int defaultViewType = 1;
    @Override
    public int getDayColumnWidth() {
        return dayColumnWidth;
    }

    @Override
    public int getDayHeaderHeight() {
        return dayHeaderHeight;
    }

    @Override
    public String[] getAmPmHours() {
        return AM_PM_HOURS;
    }

    @Override
    public int getHourHeight() {
        return hourHeight;
    }

    @Override
    public int getEventMinHeight() {
        return eventMinHeight;
    }

    @Override
    public int getHeaderTextColor() {
        return headerTextColor;
    }

    @Override
    public int getDayHeaderTextSize() {
        return dayHeaderTextSize;
    }

    @Override
    public int getHourLabelWidth() {
        return hourLabelWidth;
    }

    @Override
    public int getTimeTextPadding() {
        return timeTextPadding;
    }

    @Override
    public int getGridSpacing() {
        return gridSpacing;
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    @Override
    public int getHourLineColor() {
        return hourLineColor;
    }

    @Override
    public int getAllDayBackgroundColor() {
        return allDayBackgroundColor;
    }

    @Override
    public int getCurrentTimeColor() {
        return currentTimeColor;
    }

    @Override
    public int getHourLabelPadding() {
        return hourLabelPadding;
    }

    @Override
    public float getHourTextSize() {
        return hourTextSize;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public int getNowIndicatorColor() {
        return nowIndicatorColor;
    }

    @Override
    public int getEventGap() {
        return eventGap;
    }

    /**
     * Recolours the lines drawn by LinePainter.drawShape, which reads getGridLineColor;
     * drawShapeRange uses getGridColor instead.
     */
    @Override
    public void setGridLineColor(int gridLineColor) {
        this.gridLineColor = gridLineColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public int getGridLineColor() {
        return gridLineColor;
    }

    @Override
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public void setDayNumberSelectedColor(int dayNumberSelectedColor) {
        this.dayNumberSelectedColor = dayNumberSelectedColor;
    }

    /**
     * Recolours the lines drawn by LinePainter.drawShapeRange and leaves gridLineColor untouched.
     */
    @Override
    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    @Override
    public void setHourGridColor(int hourGridColor) {
        this.hourGridColor = hourGridColor;
    }

    @Override
    public int getCellSpacing() {
        return cellSpacing;
    }

    @Override
    public void setHourHeight(int hourHeight) {
        this.hourHeight = hourHeight;
    }

    @Override
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public void setHourLabelWidth(int hourLabelWidth) {
        this.hourLabelWidth = hourLabelWidth;
    }

    @Override
    public int getTodayBackgroundColor() {
        return todayBackgroundColor;
    }

    @Override
    public void setEventDrawable(int eventDrawable) {
        this.eventDrawable = eventDrawable;
    }

    @Override
    public void setHourTextColor(int hourTextColor) {
        this.hourTextColor = hourTextColor;
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setNowIndicatorColor(int nowIndicatorColor) {
        this.nowIndicatorColor = nowIndicatorColor;
    }

    @Override
    public int getDayLabelColor() {
        return dayLabelColor;
    }

    @Override
    public int getAllDayTextPadding() {
        return allDayTextPadding;
    }

    @Override
    public void setAllDayTextColor(int allDayTextColor) {
        this.allDayTextColor = allDayTextColor;
    }

    @Override
    public float getTimeTextSize() {
        return timeTextSize;
    }

    @Override
    public void setDayNumberColor(int dayNumberColor) {
        this.dayNumberColor = dayNumberColor;
    }

    @Override
    public void setEventDrawableSelected(int eventDrawableSelected) {
        this.eventDrawableSelected = eventDrawableSelected;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public int getHourTextColor() {
        return hourTextColor;
    }

    @Override
    public String[] getHourTimes() {
        return HOUR_TIMES;
    }

    @Override
    public int getEventColor() {
        return eventColor;
    }

    /**
     * Returns the value just stored, which equals the argument. getLineHeight does not follow this
     * change because it reads the separate allDayTextSize field.
     */
    @Override
    public float setTextSize(float textSize) {
        this.textSize = textSize;
        return textSize;
    }

    @Override
    public String getTodayLabel() {
        return todayLabel;
    }

    @Override
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
    }

    @Override
    public int getDayHeaderPadding() {
        return dayHeaderPadding;
    }

    @Override
    public boolean isShowAllDay() {
        return showAllDay;
    }

    @Override
    public int getMonthTextSize() {
        return monthTextSize;
    }

    @Override
    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    /**
     * Returns allDayTextSize, which holds the text_size dimension, not a separate line-height
     * resource. LinePainter passes it to Paint.setStrokeWidth and adds it to the gap between
     * successive lines in drawShapeRange.
     */
    @Override
    public float getLineHeight() {
        return allDayTextSize;
    }

    @Override
    public boolean isShowHourLine() {
        return showHourLine;
    }

    @Override
    public int getHourLeftMargin() {
        return hourLeftMargin;
    }

    @Override
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    @Override
    public int getTimeColumnWidth() {
        return timeColumnWidth;
    }

    @Override
    public int getDayHeaderSpacing() {
        return dayHeaderSpacing;
    }

    @Override
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public boolean isShowCurrentTime() {
        return showCurrentTime;
    }

    @Override
    public void setHeaderTextColor(int headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    @Override
    public void setDayColumnWidth(int dayColumnWidth) {
        this.dayColumnWidth = dayColumnWidth;
    }

    @Override
    public int getEventTextSize() {
        return eventTextSize;
    }

    @Override
    public void setEventTextColor(int eventTextColor) {
        this.eventTextColor = eventTextColor;
    }

    @Override
    public void refreshDensity() {
        float density= resources.getDisplayMetrics().density;
    }

    @Override
    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public void setAllDayHeight(int allDayHeight) {
        this.allDayHeight = allDayHeight;
    }

    @Override
    public int getGridColor() {
        return gridColor;
    }

    @Override
    public void setEventPadding(int eventPadding) {
        this.eventPadding = eventPadding;
    }

    @Override
    public void setTimeLabelPadding(int timeLabelPadding) {
        this.timeLabelPadding = timeLabelPadding;
    }

    @Override
    public int getLineColor() {
        return lineColor;
    }

    @Override
    public void setShowAllDay(boolean showAllDay) {
        this.showAllDay = showAllDay;
    }

    @Override
    public void setShowHourLine(boolean showHourLine) {
        this.showHourLine = showHourLine;
    }

    @Override
    public void setShowCurrentTime(boolean showCurrentTime) {
        this.showCurrentTime = showCurrentTime;
    }
}
