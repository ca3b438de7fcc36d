/*
 * Backs a day-by-day ViewPager for a calendar. Each page is one Julian day between a start and an
 * end day, taken from static range fields shared with MonthlyCalendarFragment or from the active
 * account. Each page lists that day's events in an expandable list grouped into pending, finished
 * and an optional ad group. Day lists arrive through EventDataStore into a shared map, and
 * calendar labels arrive into a colour list; PageUpdater pushes them into the pages held in three
 * slots (previous, current, next). The pager's build, select and destroy callbacks keep those
 * slots up to date, and row buttons report back through EventActionListener.
 */
package com.cn21.calendar.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.CalendarItem;
import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import app.calendar.EventInstance;
import app.calendar.cache.CalendarData2;
import app.calendar.cache.DateUtils;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.calendar.ui.activity.EventViewActivity;
import com.cn21.calendar.ui.fragment.MonthlyCalendarFragment;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.swipeexpandablelistview.SwipeExpandableListView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class EventPagerAdapter extends PagerAdapter{
    private Activity activity;
    private LayoutInflater inflater;

    private Time currentTime = new Time();

    /**
     * Bounds of the pageable range as Time values at midnight. After initRange they may be the
     * very objects held in MonthlyCalendarFragment's static fields, and computeJulianRange
     * normalizes them in place.
     */
    private Time rangeStart;
    private Time rangeEnd;
    /**
     * Julian day numbers of rangeStart and rangeEnd; position p shows day firstDay + p, so
     * firstDay 100 and lastDay 130 give 31 pages.
     */
    private int firstDay;
    private int lastDay;

    /**
     * Inner-class helpers that work on this adapter's map, label list and page slots; both are
     * created once in the constructor and handed out by getDataStore and getUpdater.
     */
    private final EventDataStore dataStore;
    private final PageUpdater updater;
    private EventActionListener listener;
    /**
     * Julian day of the page the pager last made primary; it is zero until setPrimaryItem first
     * runs, and bindPage turns it into a position to tell which way the user swiped.
     */
    private long selectedDay;

    /**
     * Event lists keyed by Julian day, filled by EventDataStore.onEventDataSetChanged; reads and
     * writes go through the map's own monitor.
     */
    private Map<Long, List<EventInstance>> eventsByDay = new HashMap<Long, List<EventInstance>>();
    /**
     * Labels whose title and owner fields act as a name-to-colour table for getColorForCalendar;
     * guarded by the list's monitor.
     */
    private List<CalendarLabel> colorList = new ArrayList<CalendarLabel>();

    /**
     * Slots that refreshPages, notifyPages and toggleFinished reach: bindPage shifts them on
     * swipes, setPrimaryItem sets the current one and destroyItem empties whichever slot held a
     * removed page.
     */
    private PageItem currentPage = null;
    private PageItem previousPage = null;
    private PageItem nextPage = null;


    /**
     * The range is computed before anything else is built, so getCount already has valid Julian
     * bounds when the adapter is handed to a pager.
     */
    public EventPagerAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        currentTime.timezone = TimeZone.getDefault().getID();
        currentTime.set(System.currentTimeMillis());
        initRange();
        dataStore = new EventDataStore();
        updater = new PageUpdater();
    }

    /**
     * Emptying the matching slot stops later refreshes from writing into a page that has left the
     * pager; a page held in no slot is only removed from the container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageItem item = (PageItem) object;
        container.removeView(item.pageView);
        if(item == currentPage) {
            currentPage = null;
        } else if(item == previousPage) {
            previousPage = null;
        } else if(item == nextPage) {
            nextPage = null;
        }
    }

    /**
     * Inclusive day count: lastDay 130 and firstDay 100 give 31 pages.
     */
    @Override
    public int getCount() {
        return lastDay - firstDay + 1;
    }

    /**
     * Returns the index stored on the page, not POSITION_UNCHANGED or POSITION_NONE, so after
     * notifyDataSetChanged the pager keeps each existing page at its recorded index instead of
     * rebuilding it.
     */
    @Override
    public int getItemPosition(Object object) {
        PageItem item = (PageItem) object;
        return item.position;
    }

    /**
     * Each call inflates a fresh page with no parent; bindPage adds it to the container, assigns a
     * slot and loads events. The returned PageItem is the key that isViewFromObject and
     * destroyItem get back.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int pos = clampPosition((int) selectedDay);
        View pageView = inflater.inflate(LayoutIds.calendar_day_page, null);
        PageItem item = new PageItem();
        PageHolder holder = new PageHolder();
        // Out-of-range positions are pinned to the first or last day by getDayAt.
        Long today = getDayAt(position);

        bindPage(container, pageView, holder, item, today, position);
        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == ((PageItem)object).pageView);
    }

    /**
     * The pager calls this on every layout pass, so the reassignment only happens when the primary
     * day changes or no current page is held, for instance after destroyItem emptied the slot.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object == null) {
            return;
        }

        long pageDay = getDayAt(position);
        if (pageDay != selectedDay || currentPage == null) {
            selectedDay = pageDay;
            currentPage = (PageItem) object;
            currentPage.position = position;
            currentPage.julianDay = pageDay;
        }
    }

    /**
     * Picks the slot for the new page by comparing the pager's current item (the page being left)
     * with the position of selectedDay, then builds the views and loads events. Example:
     * selectedDay at position 10 and current item 11 means a step forward, so the old current
     * becomes previous, the old next becomes current and the new page becomes next.
     */
    private void bindPage(ViewGroup container, View pageView, PageHolder holder, PageItem item,
                          Long today, int position) {
        // Slots are only assigned for a ViewPager container; any other container still gets the
        // page built and loaded.
        if(container instanceof ViewPager) {
            ViewPager pager = (ViewPager) container;
            int fromPage = pager.getCurrentItem();
            int center = clampPosition((int) selectedDay);

            if(fromPage == center + 1) {//此时从5滑到6
                previousPage = currentPage;
                currentPage = nextPage;
                nextPage = item;
            } else if(fromPage == center + 2) {//此时从5滑到7
                if(position == fromPage) {
                    previousPage = nextPage;
                    currentPage = item;
                } else {
                    nextPage = item;
                }

            } else if(fromPage == center - 1) {//此时从5滑到4
                nextPage = currentPage;
                currentPage = previousPage;
                previousPage = item;
            } else if(fromPage == center - 2) {//此时从5滑到3
                if(position == fromPage) {
                    nextPage = previousPage;
                    currentPage = item;
                } else {
                    previousPage = item;
                }

            } else if(position == fromPage) {//从哪页滑到这页，这页就指定为currentPage
                currentPage = item;
            } else if(position == fromPage - 1) {//从这页前面那页滑到这页，这页就指定前页
                previousPage = item;
            } else if(position == fromPage + 1) {//从这页后面那页滑到这页，这页就指定后页
                nextPage = item;
            }
        }
        initPageViews(pageView, holder, today);
        container.addView(pageView);
        item.holder = holder;
        item.julianDay = today;
        item.pageView = pageView;
        item.position = position;

        // loadEvents reads page.holder and page.julianDay, so it has to run after the item fields
        // above are set.
        loadEvents(item);

    }

    /**
     * Builds a range when the fragment has none. With an active account, its range start and end
     * are cut to midnight; without one, the range runs from the first of the current month to the
     * day before today's date in the next month. Both results are written into
     * MonthlyCalendarFragment's static fields, so the month screen and this pager share them.
     */
    private void initDefaultRange() {
        if(CalendarManager.getInstance().getActiveAccount() != null) {
            long timeInMillis = CalendarManager.getInstance().getActiveAccount().getRangeStart();
            // 12点开始
            rangeStart = new Time();
            rangeStart.timezone = TimeZone.getDefault().getID();
            rangeStart.set(timeInMillis);
            rangeStart.hour = 0;
            rangeStart.minute = 0;
            rangeStart.second = 0;
            rangeStart.normalize(false);
            MonthlyCalendarFragment.monthStartTime = rangeStart;

            timeInMillis = CalendarManager.getInstance().getActiveAccount().getRangeEnd();
            // 12点结束
            rangeEnd = new Time();
            rangeEnd.timezone = TimeZone.getDefault().getID();
            rangeEnd.set(timeInMillis);
            rangeEnd.hour = 0;
            rangeEnd.minute = 0;
            rangeEnd.second = 0;
            rangeEnd.normalize(false);
            MonthlyCalendarFragment.monthEndTime = rangeEnd;
        } else {
            rangeStart = new Time();
            rangeStart.timezone = TimeZone.getDefault().getID();
            rangeStart.set(System.currentTimeMillis());
            rangeStart.monthDay = 1;
            rangeStart.hour = 0;
            rangeStart.minute = 0;
            rangeStart.second = 0;
            rangeStart.normalize(false);
            MonthlyCalendarFragment.monthStartTime = rangeStart;

            rangeEnd = new Time();
            rangeEnd.timezone = TimeZone.getDefault().getID();
            rangeEnd.set(System.currentTimeMillis());
            // Time.normalize carries the overflow: on the 15th this yields the 14th of the next
            // month, on the 1st day zero of the next month becomes the last day of the current
            // month, and December rolls into January.
            rangeEnd.month = rangeEnd.month + 1;
            rangeEnd.monthDay = rangeEnd.monthDay - 1;
            rangeEnd.hour = 0;
            rangeEnd.minute = 0;
            rangeEnd.second = 0;
            rangeEnd.normalize(false);
            MonthlyCalendarFragment.monthEndTime = rangeEnd;
        }
    }
    public EventDataStore getDataStore() {
        return dataStore;
    }
    /**
     * When both static ends are set, the pager reuses the fragment's range and pages over the same
     * days as the month screen. A range change only reaches getCount once this runs again, because
     * the Julian bounds are computed at the end.
     */
    public void initRange() {
        //处理范围
        if(MonthlyCalendarFragment.monthStartTime == null || MonthlyCalendarFragment.monthEndTime == null) {
            initDefaultRange();
        } else {
            rangeStart = MonthlyCalendarFragment.monthStartTime;
            rangeEnd = MonthlyCalendarFragment.monthEndTime;
        }
        computeJulianRange(rangeStart, rangeEnd);
    }

    public void setListener(EventActionListener listener) {
        this.listener = listener;
    }

    /**
     * Inverse of clampPosition: position 0 is firstDay and each step adds one day; with firstDay
     * 100 and 31 pages, position 5 gives 105 and position 40 is pinned to 130.
     */
    public long getDayAt(int position) {
        if(position < 0){
            return firstDay;
        }else if(position >= getCount()) {
            return lastDay;
        }else{
            return firstDay + position;
        }
    }

    public PageUpdater getUpdater() {
        return updater;
    }

    /**
     * normalize(true) returns the instant in milliseconds and refreshes gmtoff, and
     * Time.getJulianDay turns that instant plus offset into a day number.
     */
    private void computeJulianRange(Time rangeStartParam, Time rangeEndParam) {
        firstDay = Time.getJulianDay(rangeStartParam.normalize(true), rangeStartParam.gmtoff);
        lastDay = Time.getJulianDay(rangeEndParam.normalize(true), rangeEndParam.gmtoff);
    }

    /**
     * Fills one page: sets its title, takes the day's list from the store and, when
     * createSpecialEvent finds a name for the day, puts that entry first unless a status-5 entry
     * is already there. When the day already has a stored list, the insert goes into the list held
     * in eventsByDay, and the status-5 check stops a later load of the same day from adding a
     * second copy.
     */
    private void loadEvents(PageItem page) {
        updater.bindPageTitle(page);
        long day = page.julianDay;
        List<EventInstance> list = dataStore.getEventsForDay(day);
        EventInstance specialEvent = createSpecialEvent(day);
        if (specialEvent != null) {
            if (list == null) {
                list = new ArrayList<>();
            }
            if (list.size() != 0) {
                boolean isAdd = false;
                for (EventInstance event : list) {
                    if (event.getEvent().getStatus() == 5) {
                        isAdd = true;
                        break;
                    }
                }
                if (!isAdd) {
                    list.add(0,specialEvent);
                }
            }else{
                list.add(0,specialEvent);
            }

        }



        // setData regroups the list and expandAllGroups opens every group, so no group starts
        // collapsed.
        page.holder.adapter.setData(list);
        updater.expandAllGroups(page);
    }

    /**
     * Maps a Julian day to a page index, pinning days outside the range: with firstDay 100 and
     * lastDay 130, day 95 gives 0, day 110 gives 10 and day 140 gives 30.
     */
    public int clampPosition(int day) {
        if(day < firstDay) {
            return 0;
        } else if(day > lastDay) {
            return lastDay - firstDay;
        } else {
            return day - firstDay;
        }
    }

    /**
     * Builds a display-only entry for a day that CalendarData2 names; when the name is empty it
     * returns null and callers add nothing.
     */
    private EventInstance createSpecialEvent(long eventDayTime) {
        String specialName = CalendarData2.getNameByTime(eventDayTime);
        EventInstance specialEvent = null;
        if (!TextUtils.isEmpty(specialName)) {
            specialEvent = new EventInstance();
            new SimpleDateFormat("yyyyMMddhhmm");

            CalendarItem item = new CalendarItem();
            // Status 5 is the mark other code checks: the row's click does not open
            // EventViewActivity, its time text is hidden, and loadEvents and refreshPages treat
            // the day as already having such an entry. Each call sets a new random UUID as extra
            // and row id -1.
            item.setStatus(5);
            item.setExtra(java.util.UUID.randomUUID().toString());
            item.setDescription(specialName);
            item.setRowId(-1L);
            specialEvent.setEvent(item);

        }
        return specialEvent;
    }

    /**
     * Each page gets its own EventExpandableAdapter, bound to the page's Julian day narrowed to
     * int; that day drives the ad lookup and the begin/end labels in getChildView.
     */
    private void initPageViews(View pageView, PageHolder holder, long day) {
        holder.listView = (SwipeExpandableListView) pageView.findViewById(IdRes.event_list);
        holder.titleView = (TextView) pageView.findViewById(IdRes.list_title);
        holder.adapter = new EventExpandableAdapter((int) day );
        holder.listView.setAdapter(holder.adapter);
    }

    /**
     * 根据儒略日查找活动，若查找到，返回ActivityInfo.ActivityData对象
     */
    public ActivityInfo.ActivityData findActivityForDay(int day) {
        String jsonStr = "";
        // Ad data is loaded again on every call, and setData makes one call per page fill. The
        // first entry with positive start and end times, a background URL and a Julian range
        // covering the day is returned; otherwise the result is null.
        ArrayList<ActivityInfo.ActivityData> activityDatas = AdActivityTask.loadActivityData(
                "CalendarAdListInfo_", "MarketingActivity", false, jsonStr);
        if (activityDatas != null && activityDatas.size() > 0) {
            for (ActivityInfo.ActivityData activityData : activityDatas) {
                //开始时间或结束时间为0 或者背景图片为空，则不显示广告
                if (activityData.startTime > 0 && activityData.endTime > 0 && !TextUtils.isEmpty(activityData.bgUrl)) {
                    long startJulianDay = DateUtils.toJulianDay(activityData.startTime);
                    long endJulianDay = DateUtils.toJulianDay(activityData.endTime);
                    // Both ends are inclusive: an activity from Julian day 100 to 102 matches
                    // pages 100, 101 and 102.
                    if (day >= startJulianDay && day <= endJulianDay) {
                        return activityData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 传入日历name，查找color并返回
     */
    public int getColorForCalendar(String calendarName) {
        // The scan below works on this copy, so it does not hold colorList's lock while
        // EventDataStore may replace the labels.
        List<CalendarLabel> copy = new ArrayList();
        synchronized (colorList){
            copy.addAll(colorList);
        }

        // color is the fallback taken from a label titled "-1", and ccolor is the result. Both
        // start as white, so an empty label list or an unparseable owner string yields white.
        int color = Color.parseColor("#ffffff");
        int ccolor = Color.parseColor("#ffffff");
        for (int i = 0; i < copy.size(); i++) {
            CalendarLabel  calendarLabel = copy.get(i);
            if (calendarLabel.title.equals("-1"))
            {
                try {
                color = Color.parseColor(calendarLabel.owner);
                }catch(Exception e)
                {
                    color = Color.parseColor("#ffffff");
                }
            }
            // A label whose title equals the name ends the scan with its owner parsed as the
            // colour; if that label is last, the break comes before the fallback check below, so
            // the match still wins.
            if (calendarLabel.title.equals(calendarName))
            {
                try {
                    ccolor = Color.parseColor(calendarLabel.owner);
                }catch(Exception e)
                {
                    ccolor = Color.parseColor("#ffffff");
                }
                break;
            }
            // Reaching the last label with no match returns the fallback, which only reflects a
            // "-1" label met up to here. Example: labels [-1 owner #ff0000, Work owner #00ff00]
            // give green for Work and red for Home.
            if (i == copy.size()-1)
            {
                ccolor = color;
            }
        }
        return ccolor;
    }

    /**
     * 事件操作监听
     *
     */
    public interface EventActionListener {
        /**
         * onEventClick fires from a row's more button, onEventFinished after toggleFinished flips
         * an entry, and onEventDelete from a row's finish button; each call site skips a null
         * listener.
         */
        void onEventClick(EventInstance event);
        void onEventFinished(EventInstance event);
        void onEventDelete(EventInstance event);
    }

    /**
     * 装载Event
     */
    public class EventDataStore {
        /**
         * Replaces the label list used for colours, not the event map; a null or empty argument is
         * ignored and keeps the old labels, so clearing goes through clearEvents.
         */
        public void setEvents(List<CalendarLabel> dataSet) {
            if (dataSet == null || dataSet.isEmpty()) {
                return;
            }
            synchronized (colorList){
                colorList.clear();
                colorList.addAll(dataSet);
            }

        }

        /**
         * Replaces the map's entries under its lock; putAll copies the keys and references to the
         * caller's day lists, so those lists are shared with the caller's map.
         */
        public void onEventDataSetChanged(Map<Long, List<EventInstance>> eventsByDayParam) {
            synchronized (eventsByDay){
                eventsByDay.clear();
                eventsByDay.putAll(eventsByDayParam);
            }
        }

        /** The month screen's names: the list set here is the calendars' labels. */
        public void setLabels(List<CalendarLabel> labels) {
            setEvents(labels);
        }

        public void clearLabels() {
            clearEvents();
        }

        public void clearEvents() {
            if (colorList == null) {
                return;
            }
            synchronized (colorList){
                colorList.clear();
            }

        }

        /**
         * Returns the stored list itself, or null for a day with no entry; the caller goes on
         * using it after the lock is released.
         */
        List<EventInstance> getEventsForDay(long day) {
            synchronized (eventsByDay){
                return eventsByDay.get(day);
            }

        }
    }

    /**
     * 页面更新
     *
     */
    public class PageUpdater {
        /**
         * Reloads the three slotted pages from eventsByDay while holding its lock, then expands
         * their groups once the lock is released. Only the current page gets the named-day entry
         * from createSpecialEvent; previous and next pages get their stored lists as they are.
         * With no current page, nothing is refreshed, even when previous or next are held.
         */
        public void refreshPages() {
            if (currentPage == null) {
                return;
            }

            synchronized (eventsByDay){

                List<EventInstance> list = eventsByDay.get(currentPage.julianDay);

                EventInstance specialEvent = createSpecialEvent(currentPage.julianDay);

                if (specialEvent != null) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    boolean isAdd= false;
                    for (EventInstance event : list) {
                        if (event.getEvent().getStatus() == 5) {
                            isAdd = true;
                            break;
                        }
                    }
                    if (!isAdd){
                        list.add(0,specialEvent);
                    }

                }
                currentPage.holder.adapter.setData(list);
                if (previousPage != null) {
                    List<EventInstance> fList = eventsByDay.get(previousPage.julianDay);
                    previousPage.holder.adapter.setData(fList);
                }

                if (nextPage != null) {
                    List<EventInstance> tList = eventsByDay.get(nextPage.julianDay);
                    nextPage.holder.adapter.setData(tList);
                }

            }

            expandAllGroups(currentPage);
            if (previousPage != null) {
                expandAllGroups(previousPage);
            }
            if (nextPage != null) {
                expandAllGroups(nextPage);
            }
        }

        /** New events: the live pages take their day's list again. */
        public void notifyEventsChanged() {
            refreshPages();
        }

        /** New labels: the live pages redraw with the label colours. */
        public void notifyLabelsChanged() {
            notifyPages();
        }

        /**
         * Redraws the slotted pages from the data their adapters already hold, without reading
         * eventsByDay again; a null current page skips all three.
         */
        public void notifyPages() {
            if (currentPage == null) {
                return;
            }
            currentPage.holder.adapter.notifyDataSetChanged();
            if (previousPage != null) {
                previousPage.holder.adapter.notifyDataSetChanged();
            }
            if (nextPage != null) {
                nextPage.holder.adapter.notifyDataSetChanged();
            }
        }

        /**
         * The group count comes from the adapter's last setData or toggleFinished, so this has to
         * follow them for any newly added group to open.
         */
        private void expandAllGroups(PageItem page) {
            int groupCount = page.holder.adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                page.holder.listView.expandGroup(i);
            }
            page.holder.adapter.notifyDataSetChanged();
        }

        /**
         * Converts the Julian day back to a date in the default time zone. Time.month is
         * zero-based, hence the +1, and DateUtils.getChineseWeekday turns the weekday index into
         * text for the day_title_format string.
         */
        private void bindPageTitle(PageItem page) {
            Time time = new Time(TimeZone.getDefault().getID());
            time.setJulianDay((int)(page.julianDay));

            page.holder.titleView.setText(
                    activity.getResources().getString(StringRes.day_title_format, time.month + 1, "" + time.monthDay, DateUtils.getChineseWeekday(time.weekDay)));

        }
    }

    /**
     * 当天事件列表的适配器
     */
    protected class EventExpandableAdapter extends BaseExpandableListAdapter {

        /**
         * pendingItems is a raw List because on an empty day it holds a placeholder String instead
         * of events. childLists holds these same list objects in the order of groupTitles, so
         * changes to pendingItems or finishedItems show up in the groups directly.
         */
        public List pendingItems = new ArrayList();
        public List<EventInstance> finishedItems = new ArrayList<>();
        public List<ActivityInfo.ActivityData> adItems = new ArrayList<>();
        public ArrayList<String> groupTitles = new ArrayList();
        public List<List> childLists = new ArrayList();

        private int firstDayOfPage;

        public EventExpandableAdapter(int juliandayPage) {
            firstDayOfPage = juliandayPage;
        }

        /**
         * Rebuilds every group: priority 0 entries go to pending and any other priority to
         * finished, and a group is only added when non-empty, so group indices shift. Example:
         * priorities 0, 1, 0 give pending with two children at index 0 and finished with one at
         * index 1. Null or empty input gives a single no-events group instead.
         */
        public void setData(List<EventInstance> dataSet) {
            pendingItems.clear();
            finishedItems.clear();
            adItems.clear();
            groupTitles.clear();
            childLists.clear();

            if (dataSet != null && dataSet.size() > 0 ) {
                for (EventInstance item : dataSet) {
                    if (item.getEvent().getPriority() == 0) {
                        pendingItems.add(item);
                    } else {
                        finishedItems.add(item);
                    }
                }
                if (pendingItems.size() > 0) {
                    groupTitles.add("待办");
                    childLists.add(pendingItems);
                }
                if (finishedItems.size() > 0) {
                    groupTitles.add("已完成");
                    childLists.add(finishedItems);
                }
            } else {
                // getChildView recognises this String child and shows the empty-day layout for it.
                groupTitles.add("暂无事件");
                pendingItems.add("暂无事件");
                childLists.add(pendingItems);
            }

            // The ad group, when an activity covers this page's day, always goes after the event
            // or placeholder groups.
            ActivityInfo.ActivityData activityData = findActivityForDay(firstDayOfPage);
            if (activityData != null) {
                adItems.add(activityData);
            }
            if (adItems.size() > 0) {
                groupTitles.add("广告");
                childLists.add(adItems);
            }
        }

        @Override
        public Object getChild(int groupPosition,
                               int childPosition) {
            return childLists.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are derived from positions, which matches hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getCombinedChildId(groupPosition, childPosition);
        }

        class ExtendedChildViewHolder extends ChildViewHolder {
            View rightDivider;
            TextView finishButton;
            TextView deleteButton;
            TextView moreButton;
        }

        /**
         * Reuses the row view and its holder through the view tag, then picks one of three layouts
         * by the child's type: an event row, the empty-day layout for a null or String child, or
         * an ad banner.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(LayoutIds.calendar_event_item, parent, false);
            }

            ExtendedChildViewHolder holder = (ExtendedChildViewHolder) convertView.getTag();

            if (null == holder) {
                holder = new ExtendedChildViewHolder();
                holder.layout = (RelativeLayout) convertView.findViewById(IdRes.event_layout);
                holder.titleText = (TextView) convertView.findViewById(IdRes.event_title);
                holder.timeText = (TextView) convertView.findViewById(IdRes.event_time);
                holder.icon = (ImageView) convertView.findViewById(IdRes.event_icon);
                holder.actionLayout = (RelativeLayout) convertView.findViewById(IdRes.event_empty_layout);
                holder.adLayout = (LinearLayout) convertView.findViewById(IdRes.event_ad_layout);
                holder.adIcon = (ImageView) convertView.findViewById(IdRes.event_ad_image);
                holder.divider = convertView.findViewById(IdRes.event_divider);
                holder.rightDivider = convertView.findViewById(IdRes.event_right_divider);
                holder.finishButton = (TextView) convertView.findViewById(IdRes.event_finish_button);
                holder.deleteButton = (TextView) convertView.findViewById(IdRes.event_delete_button);
                holder.moreButton = (TextView) convertView.findViewById(IdRes.event_more_button);

                convertView.setTag(holder);
            }

            Object childData = getChild(groupPosition, childPosition);
            // The divider under a row is hidden only for the last child of its group.
            if(getChildrenCount(groupPosition) == childPosition + 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);

            }
            if (null != childData
                    && (childData instanceof EventInstance)) {
                final EventInstance event = (EventInstance) childData;
                holder.layout.setVisibility(View.VISIBLE);
                holder.layout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Entries from createSpecialEvent (status 5) stay on this screen; other
                        // entries record a readingSchedule action for the current account and then
                        // open EventViewActivity.
                        if (event.getEvent().getStatus() != 5) {
                            Account account = AccountUtils
                                    .getCurrentAccount(K9.app);
                            Mail189App.cloudManager.recordAction(account, "readingSchedule");
                            EventViewActivity.start(activity,event);
                        }

                    }
                });
                holder.actionLayout.setVisibility(View.GONE);
                holder.adLayout.setVisibility(View.GONE);
                String timeInfo = "";
                // hasAttachments() selects the all-day label and status 1 shows one time from
                // getEventId(). Otherwise, when getEndTime() and getOriginalId() differ, the page
                // day is matched against each to give a time with the ends text, the begins text
                // with a time, or begins and ends alone; when they are equal, the times from
                // getEventId() and getStartTime() are joined.
                if (event.getEvent().hasAttachments())
                {
                    timeInfo= "全天";
                }else {
                    if (event.getEvent().getStatus() == 1)
                    {
                        timeInfo= DateUtils.formatTime(event.getEventId());
                    }else {
                        if (event.getEndTime() != event.getOriginalId()) {
                            if (firstDayOfPage == event.getEndTime()) {
                                timeInfo= DateUtils.formatTime(event.getEventId()) +"-"+ activity.getResources().getString(StringRes.ends);
                            } else {
                                if (firstDayOfPage == event.getOriginalId()) {
                                    timeInfo= activity.getResources().getString(StringRes.begins) + "-"
                                            + DateUtils.formatTime(event.getStartTime());
                                } else {
                                    timeInfo= activity.getResources().getString(StringRes.begins) + "-" + activity.getResources().getString(StringRes.ends);
                                }
                            }
                        } else {
                            timeInfo= DateUtils.formatTime(event.getEventId())
                                    + "-" + DateUtils.formatTime(event.getStartTime());
                        }
                    }
                }
                holder.titleText.setText(event.getEvent().getDescription());
                holder.timeText.setText(timeInfo);
                if (event.getEvent().getStatus() == 5)
                {
                    holder.timeText.setVisibility(View.GONE);
                } else {
                    holder.timeText.setVisibility(View.VISIBLE);
                }
                holder.rightDivider.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                // Priority 0 rows show the complete action, the pending title colour and a 10dp
                // dot in the colour that getColorForCalendar finds for the item's sync key; other
                // rows show the return action, the finished colour and a fixed icon.
                if (event.getEvent().getPriority() == 0)
                {
                    holder.deleteButton.setText(activity.getResources().getString(StringRes.app_complete));
                    holder.titleText.setTextColor(activity.getResources().getColor(ColorRes.event_pending_title));
                    holder.icon.setImageBitmap(AvatarUtils.createSolidAvatar(activity,getColorForCalendar(event.getEvent().getSyncKey()), CommonUtils.dpToPx(activity, 10.0F)));
                }else{
                    holder.deleteButton.setText(activity.getResources().getString(StringRes.app_return));
                    holder.titleText.setTextColor(activity.getResources().getColor(ColorRes.event_finished_title));
                    holder.icon.setImageResource(DrawableRes.event_finished_icon);
                }
                String extra = event.getEvent().getColor();
                // The finish button is shown only when getColor() returns text that is neither
                // empty nor the literal "null".
                if (TextUtils.isEmpty(extra) || extra.equals("null"))
                {
                    holder.finishButton.setVisibility(View.GONE);
                }else {
                    holder.finishButton.setVisibility(View.VISIBLE);
                }

                final View itemView = convertView;
                // finishButton reports onEventDelete, deleteButton moves the entry between groups
                // through toggleFinished, and moreButton drops the row from this group before
                // reporting onEventClick. All listeners are set again on each bind, so a reused
                // row acts on the event it now shows.
                holder.finishButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onEventDelete(event);
                        }
                    }
                });

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFinished(event);
                    }
                });

                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeChild(groupPosition,event);
                        if (listener != null) {
                            listener.onEventClick(event);
                        }
                    }
                });

            } else if (childData == null || (childData instanceof String)) {
                // 暂无事件
                holder.layout.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.adLayout.setVisibility(View.GONE);
                holder.rightDivider.setVisibility(View.GONE);
            } else if (childData instanceof ActivityInfo.ActivityData) {
                // Ad rows load bgUrl into the banner image and, on tap, open url through
                // WebLinkHelper by its paraType; an empty url makes the tap do nothing.
                holder.adLayout.setVisibility(View.VISIBLE);
                holder.layout.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.GONE);
                holder.rightDivider.setVisibility(View.GONE);
                final ActivityInfo.ActivityData activityData = (ActivityInfo.ActivityData) childData;
                WebLinkHelper.loadImage(activity, activityData.bgUrl , holder.adIcon);
                holder.adLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(activityData.url)) {
                            WebLinkHelper.openUrlByType(activity, activityData.paraType, activityData.url, AccountUtils.getCurrentAccount(activity));
                        }
                    }
                });
            }

            return convertView;
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            return childLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return null == groupTitles ? 0 : groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return getCombinedGroupId(groupPosition);
        }

        /**
         * Only the finished group shows its divider and its header text in the finished colour;
         * for other groups the divider is hidden and no text is set here.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(LayoutIds.calendar_event_group, parent, false);
            }

            GroupViewHolder holder = (GroupViewHolder)convertView.getTag();

            if (null == holder) {
                holder = new GroupViewHolder();
                holder.headerDivider = convertView.findViewById(IdRes.group_divider);
                holder.headerText = (TextView) convertView.findViewById(IdRes.list_title);
                convertView.setTag(holder);
            }

            String group = (String)getGroup(groupPosition);

            if ("已完成".equals(group)) {
                holder.headerDivider.setVisibility(View.VISIBLE);
                holder.headerText.setText(group);
                holder.headerText.setTextColor(activity.getResources().getColor(ColorRes.event_finished_title));
            } else {
                holder.headerDivider.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Rows are not selectable as list items; taps are handled by the listeners on each row's
         * inner views.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Removes the event from the group at groupPosition under the childLists lock, then
         * redraws.
         */
        public void removeChild(int groupPosition,EventInstance event)
        {
            synchronized (childLists){
                childLists.get(groupPosition).remove(event);
            }

            notifyDataSetChanged();
        }

        /**
         * Moves the event between pendingItems and finishedItems, flips its priority between 0 and
         * 1, logs FinishCalendar or RecoveryCalendar, and rebuilds groupTitles and childLists in
         * setData's order (pending, finished, ad). Groups are then expanded and redrawn through
         * currentPage, and onEventFinished is sent after the lock is released.
         */
        public void toggleFinished(EventInstance event) {
            synchronized (childLists){
                CalendarItem calendarItem = event.getEvent();
                groupTitles.clear();
                childLists.clear();

                if (event.getEvent().getPriority() == 0) {
                    AppStatistic.trackEvent(activity, "FinishCalendar");
                    pendingItems.remove(event);
                    finishedItems.add(event);
                    calendarItem.setPriority(1);
                } else {
                    AppStatistic.trackEvent(activity, "RecoveryCalendar");
                    pendingItems.add(event);
                    finishedItems.remove(event);
                    calendarItem.setPriority(0);
                }
                event.setEvent(calendarItem);

                if (pendingItems.size() > 0) {
                    groupTitles.add("待办");
                    childLists.add(pendingItems);
                }
                if (finishedItems.size() > 0) {
                    groupTitles.add("已完成");
                    childLists.add(finishedItems);
                }
                if (adItems.size() > 0) {
                    groupTitles.add("广告");
                    childLists.add(adItems);
                }
                updater.expandAllGroups(currentPage);
            }

            if (listener != null) {
                listener.onEventFinished(event);
            }
        }
    }

    /**
     * 分组标题
     */
    class GroupViewHolder {
        /**
         * Cached header views of a group row, kept in the row's tag by getGroupView.
         */
        View headerDivider;
        TextView headerText;
    }


    /**
     * Key object the pager holds per page: isViewFromObject compares pageView, getItemPosition
     * reports position, and refreshPages uses julianDay to pick the day list.
     */
    public class PageItem {
        public int position;
        public long julianDay;
        public PageHolder holder;
        public View pageView;
    }



    /**
     * Views and adapter of one page, filled once by initPageViews.
     */
    class PageHolder {
        public SwipeExpandableListView listView;
        public TextView titleView;
        public EventExpandableAdapter adapter;
    }

    /**
     * Views of one list row, looked up once and kept in the row's tag; ExtendedChildViewHolder
     * adds the row's action buttons.
     */
    class ChildViewHolder {
        public RelativeLayout layout;
        public TextView titleText;
        public TextView timeText;
        public ImageView icon;
        public RelativeLayout actionLayout;

        public LinearLayout adLayout;
        public ImageView adIcon;
        public View divider;
    }
}
