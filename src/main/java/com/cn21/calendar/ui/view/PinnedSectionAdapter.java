/*
 * Adapts a flat list of ViewInfo rows into a list that mixes date headers and event rows. A row's
 * index picks its layout (1 for a header, any other value for an entry), and its time holds a
 * Julian day. That day is compared with today's Julian day, fixed at construction, and with an
 * event's start and end days. Header rows show the month and day and a weekday label. Entry rows
 * show an empty placeholder, an all-day marker, or start and end texts that change on the first,
 * middle and last day of a multi-day event.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.cache.DateUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;

import java.util.ArrayList;
import java.util.TimeZone;

public class PinnedSectionAdapter extends BaseAdapter implements com.cn21.calendar.ui.view.CalendarListAdapter {
	
	class EntryHolder {
		private LinearLayout rangeLayout;
		public TextView summaryView;
		public TextView emptyView;
		public TextView allDayView;
		public TextView startView;
		public TextView endView;
		private View dividerView;
	}
	
	public class DateHeaderHolder {
		public TextView titleView;
		public TextView subtitleView;
	}
	
	/**
	 * Public and filled outside this class; each element becomes one row, and since
	 * getViewTypeCount reports 2, index should stay 0 or 1 for view recycling.
	 */
	public ArrayList<ViewInfo> items = new ArrayList<ViewInfo>();
	private Context context;
	private Time currentTime = new Time();
	private long todayJulian;

	public PinnedSectionAdapter(Context context) {
		this.context = context;
		currentTime.timezone = TimeZone.getDefault().getID();
		currentTime.set(System.currentTimeMillis());
		// Computed once, so a list kept open past midnight still highlights the previous day's
		// header.
		todayJulian = Time.getJulianDay(currentTime.normalize(true), currentTime.gmtoff);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		final ViewInfo viewInfo = getItem(position);
		if (type == 1) {
			DateHeaderHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						LayoutIds.view_header_date, null);
				holder = new DateHeaderHolder();
				holder.titleView = (TextView) convertView
						.findViewById(IdRes.month_and_day_textview);
				holder.subtitleView = (TextView) convertView
						.findViewById(IdRes.day_textview);
				convertView.setTag(holder);
			} else {
				holder = (DateHeaderHolder) convertView.getTag();
			}
			// setJulianDay in UTC returns that day's midnight in milliseconds, which the DateUtils
			// formatters then turn into the month, day and weekday texts.
			Time time = new Time("UTC");
			int julianDay = (int) viewInfo.time;// 可能会丢失数据
			long dateLong = time.setJulianDay(julianDay);
			if (todayJulian == viewInfo.time) {
				holder.titleView.setTextColor(context.getResources().getColor(
						ColorRes.header_today_text_color));
				holder.subtitleView.setTextColor(context.getResources()
						.getColor(ColorRes.header_today_text_color));
			} else {
				holder.titleView
						.setTextColor(context.getResources().getColor(
								ColorRes.header_normal_text_color));
				holder.subtitleView
						.setTextColor(context.getResources().getColor(
								ColorRes.header_normal_text_color));
			}

			// Any formatting failure is only printed, leaving the header texts as they were on a
			// recycled view.
			try {
				holder.titleView.setText(DateUtils.formatMonth(dateLong)
						+ context.getResources().getString(StringRes.month)
						+ DateUtils.formatDay(dateLong)
						+ context.getResources().getString(StringRes.day));
				int dayofWeek = DateUtils.getDayOfWeek(DateUtils
						.formatDate(dateLong));
				holder.subtitleView.setText(context.getResources().getString(
						StringRes.week_normal)
						+ DateUtils.getChineseWeekday(dayofWeek));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			EntryHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						LayoutIds.view_entry, null);
				holder = new EntryHolder();
				holder.startView = (TextView) convertView
						.findViewById(IdRes.start);
				holder.endView = (TextView) convertView.findViewById(IdRes.end);
				holder.allDayView = (TextView) convertView
				        .findViewById(IdRes.entry_all_day);
				holder.emptyView = (TextView) convertView
				        .findViewById(IdRes.entry_empty);
				holder.summaryView = (TextView) convertView
						.findViewById(IdRes.summary);
				convertView.findViewById(IdRes.dot);
				holder.rangeLayout = (LinearLayout)convertView.findViewById(IdRes.range_layout);
				holder.dividerView = convertView.findViewById(IdRes.divider);
				convertView.setTag(holder);
			} else {
				holder = (EntryHolder) convertView.getTag();
			}
			// An entry without an owner is the placeholder for an empty day: only the empty text
			// shows, with the time range and divider hidden.
			if (viewInfo.owner == null) {
				holder.emptyView.setVisibility(View.VISIBLE);
				holder.rangeLayout.setVisibility(View.GONE);
				holder.dividerView.setVisibility(View.GONE);
			} else {
				holder.emptyView.setVisibility(View.GONE);
				holder.rangeLayout.setVisibility(View.VISIBLE);
				// The divider appears only when the next row is another real entry (index 0 with
				// an owner), so the last event before a header or a placeholder gets none.
				if (position < items.size() - 1) {
					ViewInfo nextViewInfo = getItem(position + 1);
					if (nextViewInfo.index == 0 && nextViewInfo.owner != null) {
						holder.dividerView.setVisibility(View.VISIBLE);
					} else {
						holder.dividerView.setVisibility(View.GONE);
					}
				}
				if (viewInfo.owner.getEvent().isAllDay()) {
					holder.allDayView.setVisibility(View.VISIBLE);
					holder.startView.setVisibility(View.GONE);
					holder.endView.setVisibility(View.GONE);
				} else {
					holder.allDayView.setVisibility(View.GONE);
					holder.startView.setVisibility(View.VISIBLE);
					holder.endView.setVisibility(View.VISIBLE);
					// Timed event spanning several days, e.g. Julian days 10 to 12: the day-10 row
					// shows the start time with the end label, day 11 shows both labels, and day
					// 12 shows the start label with the end time.
					if (viewInfo.owner.getStartDay() != viewInfo.owner.getEndDay()) {
						if (viewInfo.time == viewInfo.owner.getStartDay()) {
							holder.startView.setText(DateUtils.formatTime(viewInfo.owner.getStartTime()));
							holder.endView.setText(context.getResources().getString(StringRes.range_group_is_end));
						} else if (viewInfo.time == viewInfo.owner.getEndDay()) {
							holder.startView.setText(context.getResources().getString(StringRes.range_group_is_start));
							holder.endView.setText(DateUtils.formatTime(viewInfo.owner.getEndTime()));
						} else {
							holder.startView.setText(context.getResources().getString(StringRes.range_group_is_start));
							holder.endView.setText(context.getResources().getString(StringRes.range_group_is_end));
						}				
					} else {
						holder.startView.setText(DateUtils.formatTime(viewInfo.owner.getStartTime()));
						holder.endView.setText(DateUtils.formatTime(viewInfo.owner.getEndTime()));
					}
				}
				holder.summaryView.setText((viewInfo.owner.getEvent()).getTitle());
			}
		}
		return convertView;
	}

	@Override
	public ViewInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across changes to items.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
