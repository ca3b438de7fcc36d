/*
 * Shows calendar items in a RecyclerView and keeps that list in step with a CalendarSyncManager.
 * Writes to events happen only inside synchronized blocks, and each change that touches the list
 * is followed by notifyDataSetChanged so the view redraws. The delete button removes an item
 * locally and then asks the manager to delete it. addOrUpdateEvent merges by row id, while
 * removeEventById and clear change only the local list. The view button opens EventViewActivity
 * with an EventInstance built from the item.
 */
package com.cyrovio.mailapp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.calendar.CalendarItem;
import app.calendar.CalendarSyncManager;
import app.calendar.EventInstance;
import app.calendar.cache.EventIntents;
import com.cn21.calendar.ui.activity.EventViewActivity;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.log.AppStatistic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {
	
	public class EventViewHolder extends RecyclerView.ViewHolder {
		
		View deleteButton;
		View viewButton;
		TextView titleView;
		TextView startTimeView;
		TextView descriptionView;
		TextView inviteesView;

		public EventViewHolder(View itemView) {
			super(itemView);
		}
		
	}
	
	/**
	 * Public, and read without the lock by onBindViewHolder and getItemCount; every writer here
	 * locks on this list object itself.
	 */
	public List<CalendarItem> events = new ArrayList<CalendarItem>();
	
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * May be null; each call on it is guarded, so the adapter then works as a plain list.
	 */
	private CalendarSyncManager listener;
	
	public EventListAdapter(Activity context, CalendarSyncManager listener) {
		this.activity = context;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	
	/**
	 * The manager receives the item after it has left the list, with null as the second argument.
	 */
	public void removeEvent(final CalendarItem calendarItem) {
		synchronized(events) {
			events.remove(calendarItem);
		}
		notifyDataSetChanged();
		if (listener != null) {
			listener.deleteEvent(calendarItem, null);
		}
	}
	
	@Override
	public int getItemCount() {
		return events == null ? 0 : events.size();
	}

	public void addOrUpdateEvent(CalendarItem event) {
		if (event == null) {
			return;
		}
		// Row id is the identity: a matching entry keeps its own object in the list and only the
		// copied fields change, so references held elsewhere see the update. Only an unknown id is
		// appended and counted in AppStatistic as "InsertCalendar".
		boolean add = true;
		synchronized(events) {
			for (CalendarItem l : events) {
				if (l.getRowId() == event.getRowId()) {
					add = false;
					l.setDescription(event.getDescription());
					l.setEtag(event.getEtag());
					l.setSynced(event.isSynced());
					l.setFolders(event.getFolders());
					l.setStartTime(event.getStartTime());
					l.setEndTime(event.getEndTime());
					// Stops at the first match, so if two entries shared an id only the earlier
					// one is updated.
					break;
				}
			}
			if (add) {
				AppStatistic.trackEvent(activity, "InsertCalendar");
				events.add(event);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = inflater.inflate(LayoutIds.event_list_item, parent, false);
		EventViewHolder holder = new EventViewHolder(rowView);
		holder.viewButton = rowView.findViewById(IdRes.event_item_view);
		holder.deleteButton = rowView.findViewById(IdRes.event_item_delete);
		holder.titleView = (TextView) rowView.findViewById(IdRes.event_item_title);
		holder.startTimeView = (TextView) rowView.findViewById(IdRes.event_item_time);
		holder.descriptionView = (TextView) rowView.findViewById(IdRes.event_item_description);
		holder.inviteesView = (TextView) rowView.findViewById(IdRes.event_item_invitees);
		return holder;
	}
	
	/**
	 * Returns the removed item's description, or "" when no entry has that id, and does not tell
	 * the manager. Removing inside the for-each loop works only because the break right after ends
	 * the iteration before the iterator is used again.
	 */
	public String removeEventById(long eventId) {
		String description = "";
		synchronized(events) {
			for (CalendarItem l : events) {
				if (l.getRowId() == eventId) {
					description = l.getDescription();
					events.remove(l);
					break;
				}
			}
		}
		notifyDataSetChanged();
		return description;
	}
	
	/** Empties the list without asking the listener to delete anything. */
	public void clear() {
		synchronized (events) {
			events.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Asks the manager to delete every listed item but leaves the list itself as it is and sends
	 * no redraw; clear can empty it afterwards.
	 */
	public void notifyEventsRemoved() {
		synchronized (events) {
			for (CalendarItem e : events) {
				if (listener != null) {
					listener.deleteEvent(e, null);
				}
			}
		}
	}
	
	@Override
	public void onBindViewHolder(EventViewHolder holder, int position) {
		final CalendarItem calendarItem = events.get(position);
		String description = calendarItem.getDescription();
		// A null description shows as empty title text.
		description = TextUtils.isEmpty(description) ? "" : description;
		holder.titleView.setText(description);
		String etag = calendarItem.getEtag();
		// The etag, when present, fills the second text line; an empty one hides that line.
		if (!TextUtils.isEmpty(etag)) {
			holder.descriptionView.setVisibility(View.VISIBLE);
			holder.descriptionView.setText(etag);
		} else {
			holder.descriptionView.setVisibility(View.GONE);
		}
		List folders = calendarItem.getFolders();
		if (folders != null && folders.size() > 0) {
			String summary = EventIntents.getAttendeeSummary(folders);
			holder.inviteesView.setText("邀请人：" + summary);
		} else {
			// With no folders the invitee line shows the same label followed by "无".
			holder.inviteesView.setText("邀请人：无");
		}
		long startMilis = calendarItem.getStartTime();
		long endMilis = calendarItem.getEndTime();
		// A new formatter on each bind, in the device's default time zone, showing year, month,
		// day and 24-hour time; start and end are joined with " - ".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		String startTime = sdf.format(startMilis);
		String endTime = sdf.format(endMilis);
		holder.startTimeView.setText(startTime + " - " + endTime);
		// Listeners are set again on every bind so a recycled holder acts on the item it now
		// shows, not the one it was created for.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				removeEvent(calendarItem);
			}
		});
		holder.viewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventInstance eventInstance = new EventInstance();
				eventInstance.setEvent(calendarItem);
				eventInstance.setEventId(calendarItem.getStartTime());
				eventInstance.setStartTime(calendarItem.getEndTime());
				eventInstance.setEndTime(calendarItem.getStartTime());
				eventInstance.setOriginalId(calendarItem.getEndTime());
				EventViewActivity.start(activity, eventInstance);
			}
		});
	}

}
