/*
 * Provides a ViewPager adapter with one page per Julian day, from firstDay to lastDay inclusive.
 * Each page holds an expandable list of that day's events, grouped into to-do, done and ad
 * entries. The day range comes from static fields on MonthlyCalendarFragment, or else from a
 * default built from CalendarDataManager or the current month. EventCache fills a map of events
 * keyed by day, locking on that map. bindPage and PageRefresher.reloadEvents read the map, put a
 * generated title event first when the day has a title, and pass the list to the page's own
 * DayEventAdapter. instantiateItem, destroyItem and setPrimaryItem keep references to the
 * previous, current and next pages, and PageRefresher updates only those three pages.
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

import com.cn21.android.sharabletask.ActivityInfoLoader;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.BitmapUtils;
import com.cn21.calendar.CalendarDataManager;
import com.cn21.calendar.CalendarInfo;
import com.cn21.calendar.EventInfo;
import com.cn21.calendar.EventInstance;
import com.cn21.calendar.ui.fragment.MonthlyCalendarFragment;
import com.cn21.calendar.util.CalendarTimeUtils;
import com.cn21.calendar.util.DayTitleUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.image.ImageLoadHelper;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.swipeexpandablelistview.SwipeExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fortuna.ical4j.model.TimeZone;

/**
 * Position p stands for Julian day firstDay + p, so the pager holds one page per day of the range.
 */
public class DialogUtils extends PagerAdapter {
	
	Activity mActivity;
	private LayoutInflater mInflater;

	/**
	 * Inclusive Julian-day bounds, set only by setJulianRange; for example, bounds 100 and 130
	 * give 31 pages.
	 */
	private int firstDay;
	private int lastDay;
    /**
     * Julian day of the page last made primary in setPrimaryItem; it is 0 before that, which
     * getPositionOf clamps to position 0.
     */
    private long selectedDay;

	/**
	 * Object that instantiateItem returns as the pager's key for a page; isViewFromObject matches
	 * it to its inflated view.
	 */
	public class PageItem {
		public View view;
		public DayViewHolder holder;//day的listView与adapter
		public long day;
		public int position;//在整个adapter中的位置
	}

	/**
	 * The three cached pages around the pager's current item; any of them can be null until it is
	 * instantiated or after destroyItem clears it.
	 */
	private PageItem currentPage = null;
	private PageItem previousPage = null;
	private PageItem nextPage = null;
	private Time nowTime=new Time();

	public interface EventActionListener{
		public void onEventEdited(EventInstance cevent);
		public void onEventStatusChanged(EventInstance cevent);//从待办到已办等
		public void onEventRemoved(EventInstance cevent);
	}

	EventActionListener listener;
	/**
	 * The listener may stay null; toggleDone checks for null before calling it.
	 */
	public void setListener(EventActionListener l) {
		listener = l;
	}

	private final PageRefresher pageRefresher;
	//刷新day下的view
	public class PageRefresher{

		/**
		 * Redraws the cached pages from the data their adapters already hold, without reading the
		 * cache again; nothing happens while there is no current page.
		 */
		public void refreshAdapters(){
			if(currentPage == null){
				return;
			}
			currentPage.holder.adapter.notifyDataSetChanged();
			if(previousPage != null){
				previousPage.holder.adapter.notifyDataSetChanged();
			}
			if(nextPage != null){
				nextPage.holder.adapter.notifyDataSetChanged();
			}
		}
		//从缓存的事件中重新加载当前及前后页面的数据
		public void reloadEvents() {
			if(currentPage == null){
				return;
			}
			synchronized (eventsByDay) {
				List<EventInstance> currentDayList= eventsByDay.get(currentPage.day);
				// When the day has a stored list, the title goes in at index 0 of that same list,
				// so the map entry keeps it. The type-5 scan stops a later reload from adding a
				// second one. If no list is stored, a new list holding only the title is used and
				// is not put back into the map.
				EventInstance titleEvent = createTitleEvent(currentPage.day);
				if(titleEvent!=null)
				{
					if(currentDayList==null){
						currentDayList=new ArrayList<EventInstance>();
					}
					boolean isContainsTitle=false;
					for(EventInstance e:currentDayList){
						if(e.getEventInfo().getType()==5)
						{
							isContainsTitle=true;
							break;
						}
					}
					if(!isContainsTitle){
						currentDayList.add(0,titleEvent);
					}
				}
				//设置当前页及前后页adapter的数据
				currentPage.holder.adapter.setEvents(currentDayList);
				if(previousPage != null){
					List<EventInstance> previousDayList = eventsByDay.get(previousPage.day);//前一天
					previousPage.holder.adapter.setEvents(previousDayList);
				}
				if(nextPage != null){
					List<EventInstance> nextDayList = eventsByDay.get(nextPage.day);//后一天
					nextPage.holder.adapter.setEvents(nextDayList);
				}
			}
			//展开全部父条目
			expandAll(currentPage);
			if(previousPage != null){
				expandAll(previousPage);
			}
			if(nextPage != null){
				expandAll(nextPage);
			}
		}

		/**
		 * Expands every group so that no header shows collapsed, then notifies the adapter so the
		 * list redraws. The page must have a holder, which instantiateItem always sets before
		 * binding.
		 */
		private void expandAll(PageItem page){
			for(int i = 0; i < page.holder.adapter.getGroupCount(); i++){
				page.holder.eventList.expandGroup(i);
			}
			page.holder.adapter.notifyDataSetChanged();
		}

		/**
		 * Time.month is zero-based after setJulianDay, hence the +1, and the month day is passed
		 * as a string. For a Julian day falling on March 5, the arguments are 3, "5" and that
		 * weekday's name.
		 */
		private void updateDateLabel(PageItem page){
			Time pageTime = new Time(TimeZone.getDefault().getID());
			pageTime.setJulianDay((int)page.day);//用page对应的Julian day设置时间
			page.holder.titleText.setText(mActivity.getResources().getString(R.string.monthly_month_day,
					pageTime.month + 1, pageTime.monthDay + "", CalendarTimeUtils.getWeekDayName(pageTime.weekDay)));
		}
	}

	public PageRefresher getPageRefresher(){
		return pageRefresher;
	}

	public EventCache getEventCache(){
		return eventCache;
	}

	/**
	 * Maps a Julian day to that day's events. EventCache and PageRefresher both synchronize on
	 * this map before reading or writing it.
	 */
	private Map<Long, List<EventInstance>> eventsByDay=new HashMap<Long, List<EventInstance>>();
	private final EventCache eventCache;

	//按天缓存的事件及日历列表
	public class EventCache {
		/**
		 * Replaces the whole map rather than merging into it. Pages already on screen keep their
		 * old lists until reloadEvents or a new bindPage runs.
		 */
		public void onEventDataSetChanged(Map<Long, List<EventInstance>> events) {
			synchronized (eventsByDay) {
				eventsByDay.clear();
				eventsByDay.putAll(events);
			}
		}

		//从data中取出list对应的天数的数据
		List<EventInstance> getEventsForDay(long day) {
			List<EventInstance> list=null;
			synchronized (eventsByDay) {
				list=eventsByDay.get(day);
			}
			return list;
		}

		public void clearCalendars() {
			if (calendars == null) {
				return;
			}
			synchronized (calendars) {
				calendars.clear();
			}
		}

		/**
		 * A null or empty input is ignored and the previous calendars stay; use clearCalendars to
		 * empty the list.
		 */
		public void setCalendars(List<CalendarInfo> datas) {
			if (datas == null || datas.isEmpty()) {
				return;
			}
			synchronized (calendars) {
				calendars.clear();
				calendars.addAll(datas);
			}
		}
	}

	/**
	 * Read by getCalendarColor, which copies it under this list's own lock before scanning it.
	 */
	private List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();

	/**
	 * The range must be set before the pager asks for getCount, so initRange runs in the
	 * constructor before the cache and refresher are created.
	 */
	public DialogUtils(Activity activity) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(this.mActivity);
        nowTime.timezone= TimeZone.getDefault().getID();
        nowTime.set(System.currentTimeMillis());
		initRange();

		eventCache = new EventCache();
		pageRefresher = new PageRefresher();
	}

	/**
	 * Prefers the range held in MonthlyCalendarFragment's static fields, so this pager covers the
	 * same days; otherwise it computes a default and stores it there. If called again later, the
	 * pager needs notifyDataSetChanged to pick up a changed page count.
	 */
	public void initRange() {
		if (MonthlyCalendarFragment.rangeStart != null && MonthlyCalendarFragment.rangeEnd != null) {
			rangeStart = MonthlyCalendarFragment.rangeStart;
			rangeEnd = MonthlyCalendarFragment.rangeEnd;
		} else {
			loadDefaultRange();
		}
		setJulianRange(rangeStart, rangeEnd);
	}

	/**
	 * With a data-manager range, both ends are cut to midnight in the default time zone. Without
	 * one, the range starts on the first of the current month. Both results are written back to
	 * MonthlyCalendarFragment for later instances to reuse.
	 */
	private void loadDefaultRange() {
		if (CalendarDataManager.getInstance().getDateRange() != null) {
			long rstartTime = CalendarDataManager.getInstance().getDateRange().getStartMillis();//设置下默认时间
			rangeStart = new Time();
			rangeStart.timezone = TimeZone.getDefault().getID();
			rangeStart.set(rstartTime);
			rangeStart.hour = 0;
			rangeStart.minute = 0;
			rangeStart.second = 0;
			rangeStart.normalize(false);
			MonthlyCalendarFragment.rangeStart = rangeStart;
			long rendTime = CalendarDataManager.getInstance().getDateRange().getEndMillis();
			rangeEnd = new Time();
			rangeEnd.timezone = TimeZone.getDefault().getID();
			rangeEnd.set(rendTime);
			rangeEnd.hour = 0;
			rangeEnd.minute = 0;
			rangeEnd.second = 0;
			rangeEnd.normalize(false);
			MonthlyCalendarFragment.rangeEnd = rangeEnd;
		} else {
			rangeStart = new Time();
			rangeStart.timezone = TimeZone.getDefault().getID();
			rangeStart.set(System.currentTimeMillis());
			rangeStart.monthDay = 1;
			rangeStart.hour = 0;
			rangeStart.minute = 0;
			rangeStart.second = 0;
			rangeStart.normalize(false);
			MonthlyCalendarFragment.rangeStart = rangeStart;
			rangeEnd = new Time();
			rangeEnd.timezone = TimeZone.getDefault().getID();
			rangeEnd.set(System.currentTimeMillis());
			// Raising the month and lowering monthDay before normalize gives the day before this
			// same date next month; for example, on 15 May the range ends on 14 June.
			rangeEnd.month++;
			rangeEnd.monthDay--;
			rangeEnd.hour = 0;
			rangeEnd.minute = 0;
			rangeEnd.second = 0;
			rangeEnd.normalize(false);
			MonthlyCalendarFragment.rangeEnd = rangeEnd;
		}
	}

	
	private Time rangeStart;
	private Time rangeEnd;

	/**
	 * normalize(true) returns UTC millis, and adding gmtoff inside getJulianDay turns them into
	 * the local Julian day. A local midnight therefore maps to that calendar date.
	 */
	private void setJulianRange(Time s1, Time e1) {
		this.firstDay = Time.getJulianDay(s1.normalize(true), s1.gmtoff);
		this.lastDay = Time.getJulianDay(e1.normalize(true), e1.gmtoff);
	}

	/**
	 * Runs before setPrimaryItem reports a new position, so selectedDay still holds the previous
	 * primary day. If the pager's current item is one past that day's position, the cached pages
	 * shift back one slot and the new page becomes next; one before, they shift the other way. A
	 * gap of two fills current or the far slot, depending on the position being built. Any other
	 * case, including the first layout, assigns the page by its offset from the current item.
	 * Example: selected position 10, current item 11 and position 12 gives previous = old current,
	 * current = old next, next = new page.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		long day=getDayAt(position);
		getPositionOf((int)this.selectedDay);
		View view = mInflater.inflate(R.layout.monthly_event_viewpager_item, null);
		PageItem page=new PageItem();
		DayViewHolder holder=new DayViewHolder();
		Long day2 = Long.valueOf(day);
		if(container instanceof ViewPager){
			int currentPosition=((ViewPager)container).getCurrentItem();
			int selectPosition = getPositionOf((int) selectedDay);

			//根据当前位置与选中日期的位置，移动缓存的前一页、当前页和后一页
			if(currentPosition==selectPosition+1)
			{
				previousPage=currentPage;
				currentPage=nextPage;
				nextPage=page;
			}else if(currentPosition==selectPosition+2){
				if(position==currentPosition)
				{
					previousPage=nextPage;
					currentPage=page;
				}else{
					nextPage=page;
				}
			}else if(currentPosition==selectPosition-1){
				nextPage=currentPage;
				currentPage=previousPage;
				previousPage=page;
			}else if(currentPosition==selectPosition-2){
				if(position==currentPosition)
				{
					nextPage=previousPage;
					currentPage=page;
				}else{
					previousPage=page;
				}
			}else{
				if(position==currentPosition){
					currentPage=page;
				}else if(position==currentPosition-1){
					previousPage=page;
				}else if(position==currentPosition+1){
					nextPage=page;
				}
			}
		}

		// bindPage reads page.day and page.holder, so the holder is built and the fields are set
		// before binding.
		initPageViews(view,holder,day2.longValue());
		container.addView(view);
		page.holder=holder;
		page.day=day2;
		page.view=view;
		page.position=position;
		bindPage(page);
		return page;
	}




	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		PageItem page=(PageItem)object;
		container.removeView(page.view);
		if(page==currentPage){
			currentPage=null;
		}else if(page==previousPage){
			previousPage=null;
		}else if(page==nextPage){
			nextPage=null;
		}
	}

	@Override
	public int getCount() {
		return lastDay - firstDay + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		PageItem page=(PageItem)object;
		return view==page.view;
	}

	@Override
	public int getItemPosition(Object object) {
		return ((PageItem)object).position;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if(object==null){
			return;
		}
		long newDay=getDayAt(position);
		if(newDay!=selectedDay||currentPage==null){
			selectedDay=newDay;
			currentPage=(PageItem)object;
			currentPage.position=position;
			currentPage.day=newDay;
		}
	}
	
	//返回的是每一天的day Julian
	public long getDayAt(int position) {
		long day;
		if (position < 0) {
			day = firstDay;
		} else if (position < getCount()) {
			day = firstDay + position;
		} else {
			day = lastDay;
		}

		return day;
	}

	
	/**
	 * Inverse of getDayAt with the same clamping. With bounds 100 and 130, day 140 gives 30 and
	 * day 0 gives 0.
	 */
	public int getPositionOf(int day){
		int position=0;
		if(day<firstDay)
		{
			position=0;
		}
		else if(day>lastDay){
			position=lastDay-firstDay;
		}else{
			position=day-firstDay;
		}
		return position;
	}

	/**
	 * Applies the same title merge as reloadEvents to one page. A day with no cached list gets a
	 * new list holding only the title, and without a title the cached list or null goes to the
	 * adapter as is.
	 */
	private void bindPage(PageItem page) {
		pageRefresher.updateDateLabel(page);
		long day=page.day;
		List<EventInstance> dayEvents = eventCache.getEventsForDay(day);//在data中取对应的数据
		EventInstance titleEvent=createTitleEvent(day);
		boolean isContainsTitle=false;
		if (titleEvent!=null) {
			if (dayEvents == null) {
				dayEvents = new ArrayList<EventInstance>();
			}
			if (dayEvents.size() != 0) {
				for (EventInstance event : dayEvents) {
					if (event.getEventInfo().getType() == 5) {
						isContainsTitle = true;
						break;
					}
				}
				if (!isContainsTitle) {
					dayEvents.add(0, titleEvent);
				}
			} else {
				dayEvents.add(0, titleEvent);
			}
		}
		page.holder.adapter.setEvents(dayEvents);
		pageRefresher.expandAll(page);
		
	}

	/***
	 * 当这一天有标题时，创建一个标题事件，否则返回null
	 * @param day
	 * @return
	 */
	private EventInstance createTitleEvent(long day) {
		EventInstance titleEvent=null;
		String title = DayTitleUtils.getDayTitle(day);
		if(!TextUtils.isEmpty(title)){
			titleEvent=new EventInstance();
			new SimpleDateFormat("yyyyMMddhhmm");
			EventInfo eventInfo = new EventInfo();
			eventInfo.setType(5);
			eventInfo.setUid(UUID.randomUUID().toString());
			eventInfo.setTitle(title);
			eventInfo.setId(-1L);
			titleEvent.setEventInfo(eventInfo);
		}
		return titleEvent;
	}

	/**
	 * Kept as the row view's tag by getChildView, so recycled rows reuse the views they already
	 * found.
	 */
	class SwipeEventItemHolder extends EventItemHolder {
		View swipeActionLayout;//该view被隐藏，滑出来后显示
		TextView swipeMsgText;
		TextView swipeTypeText;
		TextView swipeDeleteText;
	}

	class GroupHolder {
		View titleLayout;
		TextView monthDayText;
	}

	class EventItemHolder {
		public RelativeLayout itemLayout;
		public TextView titleText;
		public TextView timeText;
		public RelativeLayout tipLayout;
		public LinearLayout adLayout;
		public ImageView adImage;
		public ImageView icon;
		public View divider;
	}

	class DayViewHolder {
		public SwipeExpandableListView eventList;
		public DayEventAdapter adapter;
		public TextView titleText;
	}

	/**
	 * Each page gets its own adapter, tied to the page's Julian day. getChildView uses that day
	 * for cross-day time labels, and findAdForDay uses it to match ads.
	 */
	private void initPageViews(View page, DayViewHolder holder,final long day) {
		holder.eventList=(SwipeExpandableListView) page.findViewById(R.id.monthly_day_event_list);
		holder.titleText=(TextView) page.findViewById(R.id.monthly_month_and_day);
		holder.adapter=new DayEventAdapter((int)day);//每个day的view下，建了一个新的适配器
		holder.eventList.setAdapter(holder.adapter);
	}

	/**
	 * Returns the first ad from the loader's marketing list that has positive start and end times,
	 * a background URL, and a Julian-day span that includes day, both ends inclusive. An ad from
	 * day 100 to 102 matches 100, 101 and 102. Returns null when the list is null, empty or has no
	 * match.
	 */
	public ActivityInfo.ActivityData findAdForDay(final int day) {
		String key = "CalendarAdListInfo_";
		ArrayList<ActivityInfo.ActivityData> adList=ActivityInfoLoader.getActivityList(key, "MarketingActivity", false, "");
		if (adList != null && adList.size() > 0)
		{
			for (ActivityInfo.ActivityData adItem : adList)
			{
				if (adItem.startTime > 0 && adItem.endTime > 0  && !TextUtils.isEmpty(adItem.bgUrl))
				{
					long startDay = CalendarTimeUtils.toJulianDay(adItem.startTime);
					long endDay = CalendarTimeUtils.toJulianDay(adItem.endTime);
					if (day >= startDay && day <= endDay)
					{
						return adItem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * groupTitles and childEvents are parallel lists: index i of one always pairs with index i of
	 * the other. Groups are added in a fixed order: to-do, done, ad.
	 */
	protected class DayEventAdapter extends BaseExpandableListAdapter {
        private int julianDay;

		public DayEventAdapter(int day)
		{
			julianDay = day;
		}

		/**
		 * Raw list, because it holds EventInstance objects or, for a day with no events, one
		 * placeholder string that getChildView shows as the tip row.
		 */
		public List todoEvents = new ArrayList<Object>();
		public List<EventInstance> doneEvents = new ArrayList<EventInstance>();
		public List<ActivityInfo.ActivityData> adEvents = new ArrayList<ActivityInfo.ActivityData>();
		public ArrayList<String> groupTitles= new ArrayList<String>();
		public List<List> childEvents = new ArrayList<List>();


		/**
		 * Rebuilds every list from scratch: status 0 goes to to-do and any other status to done. A
		 * null or empty input gives one placeholder group, and the ad group is added after either
		 * case, so an empty day with an ad has two groups. Nothing is notified here; callers
		 * follow with expandAll, which notifies.
		 */
		public void setEvents(List<EventInstance> dayEvents) {
			todoEvents.clear();
			doneEvents.clear();
			adEvents.clear();
			groupTitles.clear();
			childEvents.clear();
			if(dayEvents != null && dayEvents.size() > 0){
				for(EventInstance event: dayEvents){
					if(event.getEventInfo().getStatus() == 0){
						todoEvents.add(event);
					}else{
						doneEvents.add(event);
					}
				}
				if(todoEvents.size() > 0){
					groupTitles.add("待办");
					childEvents.add(todoEvents);
				}
				if(doneEvents.size() > 0){
					groupTitles.add("已完成");
					childEvents.add(doneEvents);
				}
			}else{//暂无事件
				groupTitles.add("暂无事件");
				todoEvents.add("暂无事件");
				childEvents.add(todoEvents);
			}

			ActivityInfo.ActivityData ad = findAdForDay(julianDay);
			if(ad != null){
				adEvents.add(ad);
			}

			if(adEvents.size()>0){
				groupTitles.add("广告");
				childEvents.add(adEvents);
			}

		}

		@Override
		public int getGroupCount() {
			return groupTitles != null ? groupTitles.size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childEvents.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupTitles.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			return childEvents.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return getCombinedGroupId(groupPosition);// 返回组ID
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return getCombinedChildId(groupPosition, childPosition);// 返回子ID
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Only the done group shows a header row; the other groups set theirs to GONE, so
			// their children appear without a title.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.monthly_event_group_item, parent, false);
			}
			GroupHolder titleHolder = (GroupHolder) convertView.getTag();
			if (titleHolder == null) {
				titleHolder = new GroupHolder();
				titleHolder.titleLayout = convertView.findViewById(R.id.monthly_day_title_ll);
				titleHolder.monthDayText = (TextView) convertView.findViewById(R.id.monthly_month_and_day);
				convertView.setTag(titleHolder);
			}

			String groupName = (String) getGroup(groupPosition);
			if("已完成".equals(groupName)){
				titleHolder.titleLayout.setVisibility(View.VISIBLE);
				titleHolder.monthDayText.setText(groupName);
				titleHolder.monthDayText.setTextColor(mActivity.getResources().getColor(R.color.secondary_text_color));
			}else{
				titleHolder.titleLayout.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		/**
		 * Each row shows one of three sections: an event, an ad banner, or the empty-day tip. Rows
		 * are recycled, so each branch sets the visibility of every section.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.calendar_eventinstance_child_item,
						parent, false);
			}
			SwipeEventItemHolder holder = (SwipeEventItemHolder) convertView.getTag();
			if (holder == null) {
				holder = new SwipeEventItemHolder();
				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.calendar_event_item_layout);
				holder.titleText = (TextView) convertView.findViewById(R.id.calendar_event_item_name_tv);
				holder.timeText = (TextView) convertView.findViewById(R.id.calendar_event_item_time_tv);
				holder.icon = (ImageView) convertView.findViewById(R.id.calendar_event_item_iv);
				holder.tipLayout = (RelativeLayout) convertView.findViewById(R.id.calendar_event_item_tip);
				holder.adLayout = (LinearLayout) convertView.findViewById(R.id.calendar_event_item_ad_layout);
				holder.adImage = (ImageView) convertView.findViewById(R.id.calendar_event_item_ad_img);
				holder.divider = (View) convertView.findViewById(R.id.event_item_divider);

				holder.swipeActionLayout = convertView.findViewById(R.id.swipe_event_action_layout);
				holder.swipeMsgText = (TextView) convertView.findViewById(R.id.item_swipe_view_msg_tv);
				holder.swipeTypeText = (TextView) convertView.findViewById(R.id.item_swipe_event_type_tv);
				holder.swipeDeleteText = (TextView) convertView.findViewById(R.id.item_swipe_event_delete_tv);
				
				convertView.setTag(holder);
			}
			
			Object obj = getChild(groupPosition, childPosition);
			
			// Hides the divider under the last child; with three children, position 2 hides it.
			if(getChildrenCount(groupPosition) == childPosition+1){
				holder.divider.setVisibility(View.GONE);
			}else{
				holder.divider.setVisibility(View.VISIBLE);
			}

			if(obj != null && obj instanceof EventInstance){
				final EventInstance event = (EventInstance) obj;
				holder.itemLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setOnClickListener(new EventItemClickListener(this, event));

				holder.tipLayout.setVisibility(View.GONE);
				holder.adLayout.setVisibility(View.GONE);

				// All-day comes first, then type 1, which shows only the start time. Other events
				// that span several days show start-to-marker on their first day, marker-to-end on
				// their last, and both markers on the days between. Single-day events show
				// start-end.
				String timeInfo = null;
				if(event.getEventInfo().isAllDay()){
					timeInfo = "全天";
				}else if (event.getEventInfo().getType() == 1)
				{
					timeInfo = CalendarTimeUtils.formatTime(event.getStartTime());
				}else{
					if(event.getStartDay() != event.getEndDay()){
						if(julianDay == event.getStartDay()){
							timeInfo = CalendarTimeUtils.formatTime(event.getStartTime()) + "-"
									+ mActivity.getResources().getString(R.string.calendar_across_day_endtime);
						}else if(julianDay == event.getEndDay()){
							timeInfo = mActivity.getResources().getString(R.string.calendar_across_day_starttime)
									+ "-" + CalendarTimeUtils.formatTime(event.getEndTime());
						}else{
							timeInfo = mActivity.getResources().getString(R.string.calendar_across_day_starttime)
									+ "-" + mActivity.getResources().getString(R.string.calendar_across_day_endtime);
						}
					}else{
						timeInfo = CalendarTimeUtils.formatTime(event.getStartTime()) + "-"
								+ CalendarTimeUtils.formatTime(event.getEndTime());
					}
				}
				
				holder.titleText.setText(event.getEventInfo().getTitle());
				holder.timeText.setText(timeInfo);
				
				// Title rows (type 5) show only their title text.
				if(event.getEventInfo().getType() == 5){
					holder.timeText.setVisibility(View.GONE);
				}else{
					holder.timeText.setVisibility(View.VISIBLE);
				}
				
				holder.swipeActionLayout.setVisibility(View.VISIBLE);
				holder.swipeTypeText.setVisibility(View.VISIBLE);
				// Status 0 rows offer the done action and a 10dp dot in the calendar's color;
				// other rows offer recover and the finished icon.
				if(event.getEventInfo().getStatus() == 0){
					holder.swipeTypeText.setText(mActivity.getResources().getString(R.string.done_action));
					holder.titleText.setTextColor(mActivity.getResources().getColor(R.color.main_text_color));
					holder.icon.setImageBitmap(BitmapUtils.createColorBitmap(mActivity, getCalendarColor(event.getEventInfo().getCalendarId()),  AppUtils.dipToPx(mActivity, 10.0F)));
				}else{
					holder.swipeTypeText.setText(mActivity.getResources().getString(R.string.recover_action));
					holder.titleText.setTextColor(mActivity.getResources().getColor(R.color.secondary_text_color));
					holder.icon.setImageResource(R.drawable.icon_event_status_finish);
				}
				
				// The message action shows only for a non-empty id that is not the literal text
				// "null".
				String eventId = event.getEventInfo().getMessageId();
				if(!TextUtils.isEmpty(eventId) && !eventId.equals("null")){
					holder.swipeMsgText.setVisibility(View.VISIBLE);
				}else{
					holder.swipeMsgText.setVisibility(View.GONE);
				}
				
				// New listeners are set on every bind, so a recycled row always acts on the event
				// it currently shows.
				holder.swipeMsgText.setOnClickListener(new EventMessageClickListener(this, convertView, event));

				holder.swipeTypeText.setOnClickListener(new EventStatusClickListener(this, event));

				holder.swipeDeleteText.setOnClickListener(new EventDeleteClickListener(this, groupPosition, event));
				
			}else if(obj != null && !(obj instanceof String)){
				if(obj != null && obj instanceof ActivityInfo.ActivityData){
					holder.adLayout.setVisibility(View.VISIBLE);

					holder.itemLayout.setVisibility(View.GONE);
					holder.tipLayout.setVisibility(View.GONE);
					holder.swipeActionLayout.setVisibility(View.GONE);
					
					final ActivityInfo.ActivityData adItem = (ActivityInfo.ActivityData) obj;
					ImageLoadHelper.loadImage(mActivity, adItem.bgUrl, holder.adImage);
					holder.adLayout.setOnClickListener(new AdItemClickListener(this, adItem));
				}
				
				
			}else{

				// Reached for the placeholder string, which shows only the tip section.
				holder.itemLayout.setVisibility(View.GONE);
				holder.tipLayout.setVisibility(View.VISIBLE);
				holder.adLayout.setVisibility(View.GONE);
				holder.swipeActionLayout.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Clicks are handled by listeners on the inner layouts instead of the list's child
			// selection.
			return false;
		}
		
		/**
		 * 在界面中移除
		 * @param groupPosition
		 * @param event
		 */
		public void removeEvent(int groupPosition, EventInstance event){
			synchronized (childEvents) {
				childEvents.get(groupPosition).remove(event);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Flips status between 0 and 1, moves the event between the to-do and done lists, and logs
		 * an analytics event. It then rebuilds the groups in to-do, done, ad order and redraws
		 * through expandAll on currentPage. Example: two to-do and no done become one of each,
		 * giving to-do and done groups. The listener is called after the lock is released.
		 */
		public void toggleDone(EventInstance event){
			synchronized (childEvents) {
				EventInfo evt = event.getEventInfo();
				groupTitles.clear();
				childEvents.clear();
				if(event.getEventInfo().getStatus() == 0){
                    AnalyticsLogger.onEvent(mActivity, "FinishCalendar");
					todoEvents.remove(event);
					doneEvents.add(event);
					evt.setStatus(1);
				}else{
                    AnalyticsLogger.onEvent(mActivity, "RecoveryCalendar");
					todoEvents.add(event);
					doneEvents.remove(event);
					evt.setStatus(0);
				}
				event.setEventInfo(evt);
				if(todoEvents.size() > 0){
					groupTitles.add("待办");
					childEvents.add(todoEvents);
				}
				if(doneEvents.size() > 0){
					groupTitles.add("已完成");
					childEvents.add(doneEvents);
				}
				if(adEvents.size() > 0){
					groupTitles.add("广告");
					childEvents.add(adEvents);
				}

				pageRefresher.expandAll(currentPage);
			}
			if(listener != null) listener.onEventStatusChanged(event);
		}
		
	}

	//获取日历颜色
	public int getCalendarColor(String calendarId)
	{
		List<CalendarInfo> datas = new ArrayList<CalendarInfo>();
		synchronized (calendars) {
			datas.addAll(calendars);
		}

		int color = Color.parseColor("#ffffff");
		int myColor = Color.parseColor("#ffffff");
		
		for (int i = 0, len = datas.size(); i < len; i++)
		{
			CalendarInfo cinfo = (CalendarInfo) datas.get(i);
			if (cinfo.id.equals("-1"))
			{
				try
				{
					color = Color.parseColor(cinfo.color);
				} catch (Exception ex)
				{
					color = Color.parseColor("#ffffff");
				}
			}
			if (cinfo.id.equals(calendarId))
			{
				try
				{
					myColor = Color.parseColor(cinfo.color);
				} catch (Exception ex)
				{
					myColor = Color.parseColor("#ffffff");
				}
				break;
			}
			else
			{
				if (i == len - 1)
					myColor = color;
			}
		}

		return myColor;
	}
}
