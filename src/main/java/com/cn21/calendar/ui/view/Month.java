/*
 * Builds the day grid for one calendar month as whole weeks that start on a Sunday, padded with
 * days from the neighbouring months, and answers index, row and week queries over it. The
 * constructor reads the allowed time range from MonthlyCalendarFragment's static month start and
 * end times. initCalendar then sets the week count and first-day offset that fillDays needs to
 * create the Day cells. Cells are stored row by row, seven per week, so cell i is in row i / 7 and
 * column i % 7. Parcelling keeps only year, month, day and mode, so a restored Month rebuilds its
 * whole grid.
 */
package com.cn21.calendar.ui.view;

import android.os.Parcel;
import android.os.Parcelable;

import com.cn21.calendar.ui.fragment.MonthlyCalendarFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class Month implements Parcelable {

    public static final Creator<Month> CREATOR = new Creator<Month>() {
        @Override
        public Month createFromParcel(Parcel parcel) {
            return new Month(parcel);
        }

        @Override
        public Month[] newArray(int i) {
            return new Month[i];
        }
    };
    /**
     * Cells in grid order, weekCount * 7 of them, filled once from the constructor and never
     * cleared afterwards.
     */
    private List<Day> days = new ArrayList<Day>();
    // selected day
    private int selectedDay = -1;
    /**
     * Set by initCalendar before fillDays reads it; always 4 to 6, since a month has 28 to 31 days
     * and the offset is 0 to 6.
     */
    private int weekCount;
    // day count of month
    private int dayCount;
    /**
     * True when year and month match the device clock when the Month is built; getTodayIndex
     * returns -1 otherwise.
     */
    private boolean inCurrentMonth;
    private final int year;
    private final int month;
    private final int day;
    private long rangeStart;
    private long rangeEnd;
    /**
     * Only mode 2 disables the neighbouring-month padding cells and tags their position; any other
     * value enables every in-range cell.
     */
    private int mode;
    // offset of the first day of the month within its first week
    private int firstDayOffset;

    /**
     * Month类的构造方法
     * @param year
     * @param month
     * @param day
     * @param mode
     */
    protected Month(int year, int month, int day, int mode) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.mode = mode;
        // The fragment's static start and end times must already be set; they are read once here,
        // so later changes do not affect this grid.
        rangeStart = MonthlyCalendarFragment.monthStartTime.toMillis(false);
        rangeEnd = MonthlyCalendarFragment.monthEndTime.toMillis(false);
        fillDays(year, month, day);
    }

    private Month(android.os.Parcel parcel) {
        // Java evaluates arguments left to right, matching the year, month, day, mode order of
        // writeToParcel; selectedDay is not parcelled and comes back as -1.
        this(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(int i) {
        selectedDay = i;
    }

    protected int getWeekCount() {
        return weekCount;
    }

    protected int getYear() {
        return year;
    }

    protected int getMonth() {
        return month;
    }

    protected boolean isInCurrentMonth() {
        return inCurrentMonth;
    }

    /**
     * Walks weekCount * 7 consecutive days from the Sunday returned by initCalendar, making one
     * Day per cell and setting its enabled state and position.
     */
    private void fillDays(int year, int month, int day) {

        // 获取当前月的日期数据（即每个日期关联的时间戳）
        final Calendar calendar = initCalendar(year, month, day);

        // 在Calendar数据中设置abled状态
        for (int i = 0; i < weekCount; i++) {
            for (int j = 0; j < 7; j++) {
                final Day k = new Day(calendar);
                final int index = (i * 7) + j;
                final long timeInMillis = calendar.getTimeInMillis();

                // The range test comes first, so an out-of-range padding cell stays disabled with
                // no position tag, even in mode 2.
                if ((timeInMillis < rangeStart) || (timeInMillis > rangeEnd)) {

                    k.setEnabled(false);

                } else if (2 == mode) {

                    // Example: offset 3 and 30 days enable indexes 3 to 32; indexes 0 to 2 get
                    // position 1, and 33 onward get position 2.
                    k.setEnabled(index >= firstDayOffset && index < (dayCount + firstDayOffset));

                    if (index < firstDayOffset) {
                        k.setPosition(1);
                    } else if (index >= (dayCount + firstDayOffset)) {
                        k.setPosition(2);
                    }

                } else {
                    k.setEnabled(true);
                }

                days.add(k);
                calendar.add(Calendar.DATE, 1);
            }
        }
    }

    // using the year and the month determine the Calendar.
    private Calendar initCalendar(int year, int month, int day) {

        final Calendar instance = Calendar.getInstance();
        instance.set(year, month, day, 0, 0, 0);
        instance.set(Calendar.MILLISECOND, 0);

        // day value :
        // SUNDAY = 1;
        // MONDAY = 2;
        // TUESDAY = 3;
        // WEDNESDAY = 4;
        // THURSDAY = 5;
        // FRIDAY = 6;
        // SATURDAY = 7;

        // mark the current month
        inCurrentMonth = isSameMonthAsNow(instance);

        final int maxmumOfMonth = instance.getActualMaximum(Calendar.DATE);
        dayCount = maxmumOfMonth;

        instance.set(year, month, 1);

        // Sunday (1) gives offset 0 and Saturday (7) gives 6, so columns run from Sunday to
        // Saturday.
        final int dayOffset = instance.get(Calendar.DAY_OF_WEEK) - 1;  // offset = 1 - 1   for example
        firstDayOffset = dayOffset;

        // Steps back to the Sunday that starts the first row; fillDays begins from this calendar.
        instance.add(Calendar.DAY_OF_MONTH, -firstDayOffset);

        // Example: day 1 on a Wednesday gives offset 3, and with 31 days count is 34; 34 / 7 = 4
        // with remainder 6, so weekCount is 5. Day 1 on a Saturday with 31 days gives 37 and 6
        // weeks.
        final int count = dayOffset + maxmumOfMonth; // offset + maxmumOfMonth

        // number of weeks, rounded up
        weekCount = (count / 7) + (count % 7 != 0 ? 1 : 0);
        return instance;
    }

    private boolean isSameMonthAsNow(Calendar calendar) {
        final Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.YEAR) == instance.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == instance.get(Calendar.MONTH);
    }

    /*
     * get day by absolute index
     */
    protected Day getDay(int i) {
        return days.size() <= i ? null : days.get(i);
    }

    protected int getTodayIndex() {
        if (!inCurrentMonth)
            return -1;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int todayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        return indexOfDayOfMonth(todayOfMonth);
    }

    /**
     * Find the index of the specified day of month
     *
     * @param dayOfMonth day of month
     * @return index
     */
    protected int indexOfDayOfMonth(int dayOfMonth) {
        // Starts at 0, so a day number with no enabled match returns index 0, not -1; the enabled
        // check keeps disabled padding cells from matching.
        int index = 0;
        Day day;
        for (int i = 0; i < days.size(); i++) {
            day = days.get(i);
            if (day.isEnabled() && day.getCalendar().get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Find the index of the specified day
     *
     * @param date specified date
     * @return index
     */
    public int indexOfDate(Calendar date) {
        // Compares year, month and day-of-month only, whatever the enabled state; the first match
        // wins, and -1 means the date is not in the grid.
        int index = -1;
        Calendar day;
        for (int i = 0; i < days.size(); i++) {
            day = days.get(i).getCalendar();
            if (day.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                    && day.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                    && day.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Get the day by specified row and col
     *
     * @param row rol
     * @param col col
     * @return the specified Day
     */
    protected Day getDayAt(int row, int col) {
        return getDay((row * 7) + col);
    }

    public int indexOfFirstDay() {
        int i = 0;
        for (final Day next : days) {
            if (next.isEnabled()) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public int rowOfIndex(int index) {
        int row = index / 7;
        // Example with weekCount 5: index 30 gives row 4, while index 35 gives row 5, which is
        // past the grid and becomes -1.
        row = row >= getWeekCount() ? -1 : row;
        return row;
    }

    /*
     * Returns the week row that contains the given time, or -1 if it is outside this month's grid
     */
    public int indexOfMillis(long timeInMillis) {
        int ret = -1;
        // one week in milliseconds
        long week = 604800000l;
        // The grid starts at the first cell's midnight; days always holds at least 28 cells, so
        // get(0) exists.
        long sLong = days.get(0).getCalendar().getTimeInMillis();
        long eLong = sLong + (week * weekCount);
        if (timeInMillis >= sLong && timeInMillis < eLong)
            ret = (int) ((timeInMillis - sLong) / week);
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(year);
        parcel.writeInt(month);
        parcel.writeInt(day);
        parcel.writeInt(mode);
    }

    // Names the month view calls: the selected value is a week row.
    public int weekIndexOf(long timeInMillis) {
        return indexOfMillis(timeInMillis);
    }

    public void setSelectedWeek(int week) {
        // The week row shares the selectedDay field, so setSelectedDay and setSelectedWeek
        // overwrite each other.
        setSelectedDay(week);
    }

    public int getSelectedWeek() {
        return getSelectedDay();
    }

    public int getRowCount() {
        return getWeekCount();
    }

    public boolean isCurrentMonth() {
        return isInCurrentMonth();
    }

    public int getFirstDayIndex() {
        return indexOfFirstDay();
    }

    public int indexOf(Calendar date) {
        return indexOfDate(date);
    }

    public int weekOf(int index) {
        return rowOfIndex(index);
    }
}
