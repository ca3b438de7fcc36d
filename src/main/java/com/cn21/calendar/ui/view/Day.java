/*
 * Holds one calendar day for the month view. It keeps its own copy of the given time and works out
 * the day of month, weekend flag, today flag and lunar text once, in the constructor. The caller
 * sets position and enabled state afterwards. As a Parcelable it writes only the time, so a day
 * read back is rebuilt by the constructor: its flags are recomputed and position and enabled
 * return to 0 and true.
 */
package com.cn21.calendar.ui.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import app.calendar.cache.CalendarData2;

public class Day  implements Parcelable {

    private boolean enabled = true;
    private int position;
    private Calendar calendar;
    private int dayOfMonth;
    private boolean today;
    private boolean weekend;
    private LunarHelper lunarHelper;
    private String lunarDate;

    public Day(Calendar cal) {
        // setCalendar must run first, since it creates both the calendar copy and the LunarHelper
        // used below.
        setCalendar(cal);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        weekend = (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);
        // Compared against the clock at construction, so a Day kept past midnight keeps its old
        // value.
        today = isTodayDate(calendar);
        // The lunar helper takes a 1-based month, hence the +1.
        lunarDate = lunarHelper.getLunarText(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), false);
    }

    private void setCalendar(Calendar cal) {
        calendar = Calendar.getInstance();
        lunarHelper = new LunarHelper();
        // Copying the millis means later changes to the caller's calendar don't reach this day.
        calendar.setTimeInMillis(cal.getTimeInMillis());
    }

    private boolean isTodayDate(Calendar cal) {
        boolean flag = false;
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            flag = true;
        }
        return flag;
    }

    public String getLunarDate() {
        return lunarDate;
    }

    protected String getDayText() {
        return Integer.toString(dayOfMonth);
    }

    protected boolean isEnabled() {
        return enabled;
    }

    public boolean isToday() {
        return today;
    }

    protected boolean isWeekend() {
        return weekend;
    }

    protected void setEnabled(boolean newCanSelect) {
        enabled = newCanSelect;
    }

    protected void setPosition(int position) {
        this.position = position;
    }

    protected int getPosition() {
        return position;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(calendar.getTimeInMillis());
    }

    public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {

        @Override
        public Day createFromParcel(Parcel source) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(source.readLong());
            return new Day(c);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };

    // Names the month view calls.
    protected boolean isInMonth() {
        return isEnabled();
    }

    /** 0 for a cell of the month, 1 before it, 2 after it. */
    protected int getType() {
        return getPosition();
    }

    protected boolean isHoliday() {
        return isWeekend();
    }

    public String getLunarText() {
        return getLunarDate();
    }

    protected boolean isHighlighted() {
        return isToday();
    }

    /** The day's hint from CalendarData2, or "". */
    public String getHint() {
        // Formats the day as eight digits, year then month then day, in the default time zone, and
        // looks up that key; a new formatter is made on each call.
        return CalendarData2.getDayHint(new java.text.SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
    }
}
