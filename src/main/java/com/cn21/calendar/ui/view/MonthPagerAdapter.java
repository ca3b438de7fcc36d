/*
 * Feeds a view pager with one CalendarView per month or per week across a date range. loadTimes
 * takes the range from MonthlyCalendarFragment's static monthStartTime and monthEndTime when both
 * are set. Otherwise it builds the range from the active account or the current month and stores
 * it there, so later adapters reuse it. computeCount and getPosition map the range onto page
 * indexes, and instantiateItem maps an index back to a date. A date passed to setCurrentDate waits
 * as pending until the page at its position becomes primary, and setPrimaryItem then selects it.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import app.calendar.CalendarManager;
import com.cn21.calendar.ui.fragment.MonthlyCalendarFragment;

import java.util.Calendar;
import java.util.TimeZone;

public final class MonthPagerAdapter extends PagerAdapter {

    private Context context;
    private LunarView pager;
    private Time startTime;
    private Time endTime;
    private int count;
    private int mode;
    private boolean flagFirst;
    private boolean flagSecond;

    protected MonthPagerAdapter(Context c, LunarView pager, boolean flagFirst, boolean flagSecond, int mode) {
        context = c;
        this.pager = pager;
        this.flagFirst = flagFirst;
        this.flagSecond = flagSecond;
        this.mode = mode;
        loadTimes();
    }

    /**
     * Both times end at midnight in the default zone, and normalize(false) rolls over fields and
     * recomputes weekDay. Without an account, the start is the first of the current month and the
     * end is next month minus one day: on 15 March the month becomes April and monthDay becomes
     * 14, giving 14 April.
     */
    private void initTimes() {
        if (CalendarManager.getInstance().getActiveAccount() != null) {
            long start = CalendarManager.getInstance().getActiveAccount().getRangeStart();
            startTime = new Time();
            startTime.timezone = TimeZone.getDefault().getID();
            startTime.set(start);
            startTime.hour = 0;
            startTime.minute = 0;
            startTime.second = 0;
            startTime.normalize(false);
            // Storing the range in the static field lets loadTimes reuse it for every adapter
            // created later.
            MonthlyCalendarFragment.monthStartTime = startTime;

            long end = CalendarManager.getInstance().getActiveAccount().getRangeEnd();
            endTime = new Time();
            endTime.timezone = TimeZone.getDefault().getID();
            endTime.set(end);
            endTime.hour = 0;
            endTime.minute = 0;
            endTime.second = 0;
            endTime.normalize(false);
            MonthlyCalendarFragment.monthEndTime = endTime;
        } else {
            startTime = new Time();
            startTime.timezone = TimeZone.getDefault().getID();
            startTime.set(System.currentTimeMillis());
            startTime.monthDay = 1;
            startTime.hour = 0;
            startTime.minute = 0;
            startTime.second = 0;
            startTime.normalize(false);
            MonthlyCalendarFragment.monthStartTime = startTime;

            endTime = new Time();
            endTime.timezone = TimeZone.getDefault().getID();
            endTime.set(System.currentTimeMillis());
            endTime.month += 1;
            endTime.monthDay -= 1;
            endTime.hour = 0;
            endTime.minute = 0;
            endTime.second = 0;
            endTime.normalize(false);
            MonthlyCalendarFragment.monthEndTime = endTime;
        }
    }

    /**
     * Returns at once if the mode is unchanged, so a repeated call does not rebuild pages.
     * Otherwise the page count is recomputed for the new unit. With a date, detaching and
     * reattaching the adapter forces the pager to drop every page built in the old mode; the pager
     * then jumps without animation to the date's page and selects the date, or leaves it pending.
     */
    public void setViewMode(int mode, Calendar date) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        normalizeRange(startTime, endTime);
        computeCount(startTime, endTime);
        if (date != null) {
            int pos = getPosition(date);
            pager.setAdapter(null);
            pager.setAdapter(this);
            pager.setCurrentItem(pos, false);
            setCurrentDate(date);
        } else {
            // Without a date, old pages report POSITION_NONE from getItemPosition because their
            // stored mode differs, so the pager rebuilds them.
            notifyDataSetChanged();
        }
    }

    /**
     * The static times are shared by reference, so normalizing them here also changes the
     * fragment's fields.
     */
    public void loadTimes() {
        if (MonthlyCalendarFragment.monthStartTime != null && MonthlyCalendarFragment.monthEndTime != null) {
            startTime = MonthlyCalendarFragment.monthStartTime;
            endTime = MonthlyCalendarFragment.monthEndTime;
        } else {
            initTimes();
        }
        normalizeRange(startTime, endTime);
        computeCount(startTime, endTime);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unhooks the pager as listener and mark provider before removing the view. It also clears
        // currentHolder when that holder is this page, so getCurrentView never returns a removed
        // view.
        PageHolder holder = (PageHolder) object;
        holder.view.setListener(null);
        holder.view.setMarkProvider(null);
        container.removeView(holder.view);
        if (holder == currentHolder) {
            currentHolder = null;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getItemPosition(Object object) {
        // A page keeps its index only if it was built in the current mode; otherwise POSITION_NONE
        // makes the pager destroy and rebuild it.
        PageHolder holder = (PageHolder) object;
        if (holder.mode == mode) {
            return holder.position;
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Calendar targetCal = Calendar.getInstance();
        // mode 2 pages by month, otherwise by week starting on Sunday
        if (mode == 2) {
            // Time.month is zero-based. From a March 2024 start (month 2), position 14 gives
            // yearOffset 1 and month 2 + 2 = 4, which is May 2025.
            int yearOffset = position / 12;
            int monthOffset = position % 12;
            int year = startTime.year + yearOffset;
            int month = startTime.month + monthOffset;
            // The month sum is at most 11 + 11 = 22, so a single subtraction of 12 is enough.
            if (month >= 12) {
                year += 1;
                month -= 12;
            }
            targetCal.set(year, month, 1);
        } else {
            // Rolls the start back to the Sunday of its week (weekDay 0): a Wednesday start
            // (weekDay 3) moves back three days, so each page begins on a Sunday.
            long startMillis = startTime.toMillis(false);
            if (startTime.weekDay != 0) {
                long rollback = startTime.weekDay * DateUtils.DAY_IN_MILLIS;
                startMillis -= rollback;
            }
            startMillis += position * DateUtils.WEEK_IN_MILLIS;
            targetCal.setTimeInMillis(startMillis);
        }
        // Each page gets a fresh view that reports to the pager for callbacks and marks;
        // destroyItem undoes both links.
        CalendarView view = new CalendarView(context, targetCal, mode, flagFirst, flagSecond);
        view.setListener(pager);
        view.setMarkProvider(pager);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        container.addView(view, new ViewGroup.LayoutParams(-1, -2));
        // The holder, not the view, is the page key the pager passes back; isViewFromObject
        // matches the two.
        PageHolder holder = new PageHolder();
        holder.view = view;
        holder.position = position;
        holder.mode = mode;
        return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        PageHolder holder = (PageHolder) object;
        return view == holder.view;
    }

    /**
     * A date waiting to be selected once the page at pendingPosition becomes primary; -1 and null
     * mean nothing is pending.
     */
    private int pendingPosition = -1;
    private Calendar pendingDate = null;
    /**
     * The page the pager last reported as primary, or null before the first one or after it is
     * destroyed.
     */
    private PageHolder currentHolder;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        PageHolder old = currentHolder;
        currentHolder = (PageHolder) object;
        if (currentHolder == null) {
            return;
        }
        // Applies a pending selection only when the primary page is the one it was made for, then
        // clears it so it runs once.
        if (pendingPosition >= 0 && pendingDate != null && pendingPosition == currentHolder.position) {
            currentHolder.view.selectDate(pendingDate);
            pendingPosition = -1;
            pendingDate = null;
        }
        // On a real page change the old page resets its default day, and the new page redraws its
        // date and marks. The first call has no old page and skips this step.
        if (currentHolder != old && old != null) {
            old.view.selectDefaultDay(false);
            currentHolder.view.notifyDateChanged();
            currentHolder.view.refreshMarks();
        }
    }

    /**
     * Month mode counts the end month itself: Jan 2024 to Mar 2025 gives 12 + 2 + 1 = 15. Week
     * mode uses Calendar.SATURDAY (7) minus Time.weekDay (0 to 6), which pushes the end to the
     * following Sunday. A Saturday end gets +1 day and a Sunday end gets +7, so the end's week is
     * counted in full.
     */
    public void computeCount(Time startTime, Time endTime) {
        if (mode == 2) {
            int startYear = startTime.year;
            int endYear = endTime.year;
            count = (endYear - startYear) * 12 + endTime.month - startTime.month + 1;
        } else {
            long startMillis = startTime.toMillis(false);
            long endMillis = endTime.toMillis(false);
            if (startTime.weekDay != 0) {
                long rollback = startTime.weekDay * DateUtils.DAY_IN_MILLIS;
                startMillis -= rollback;
            }
            int day = Calendar.SATURDAY - endTime.weekDay;
            endMillis += day * DateUtils.DAY_IN_MILLIS;
            // Integer division drops any partial week. A Sunday start and a Saturday end six days
            // later give end + 1 day = 7 days, so count is 1.
            count = (int) ((endMillis - startMillis) / DateUtils.WEEK_IN_MILLIS);
        }
    }

    /**
     * Inverse of instantiateItem's mapping: months since the start month, or whole weeks since the
     * Sunday on or before the start. Calendar.MONTH and Time.month are both zero-based, so May
     * 2025 from a March 2024 start gives 1 * 12 + 2 = 14.
     */
    protected int getPosition(Calendar date) {
        if (mode == 2) {
            int yearDiff = date.get(Calendar.YEAR) - startTime.year;
            int monthDiff = date.get(Calendar.MONTH) - startTime.month;
            return yearDiff * 12 + monthDiff;
        } else {
            long startMillis = startTime.toMillis(false);
            if (startTime.weekDay != 0) {
                long rollback = startTime.weekDay * DateUtils.DAY_IN_MILLIS;
                startMillis -= rollback;
            }
            // The date keeps its time of day, and truncating division puts any moment inside a
            // week on that week's page.
            long timeMillis = date.getTimeInMillis() - startMillis;
            return (int) (timeMillis / DateUtils.WEEK_IN_MILLIS);
        }
    }

    /**
     * Recomputes derived fields such as weekDay, which computeCount and the week branches read.
     */
    protected void normalizeRange(Time start, Time end) {
        start.normalize(false);
        end.normalize(false);
    }

    /**
     * Selects the date at once if its page is already primary; otherwise it is stored for
     * setPrimaryItem. A second call before that page appears replaces the earlier pending date.
     */
    public void setCurrentDate(Calendar date) {
        int position = getPosition(date);
        if (currentHolder != null && currentHolder.position == position) {
            currentHolder.view.selectDate(date);
        } else {
            pendingPosition = position;
            pendingDate = date;
        }
    }

    public View getCurrentView() {
        return currentHolder != null ? currentHolder.view : null;
    }

    /**
     * Records the position and mode each page was built with, so getItemPosition can tell which
     * pages are stale after a mode change.
     */
    private static class PageHolder {

        CalendarView view;
        int position;
        int mode;

    }

}
