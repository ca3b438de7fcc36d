/*
 * Holds the calendar invites attached to a message being composed and renders each as a card with
 * title, optional remark, attendee line and time range. Callers add or update invites through
 * upsertEvent, which matches by id, and remove them with removeEvent, removeEventById or the
 * card's cancel button; list changes happen under a lock on items and are followed by
 * notifyDataSetChanged. The CalendarEventHandler given to the constructor is asked to delete
 * events by removeEvent, the cancel button and removeAllEvents, and receives card taps through
 * onEventClicked. removeEventById drops a row without telling the handler, while removeAllEvents
 * tells the handler but leaves the rows in place.
 */
package com.cyrovio.mailapp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.calendar.CalendarEvent;
import com.cn21.calendar.CalendarEventHandler;
import com.cn21.calendar.util.AttendeeUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 写信日程邀请
 */
public class ComposeCalInviteRecyclerAdapter extends RecyclerView.Adapter {
    private LayoutInflater mInflater;
    Activity activity;
    public List<CalendarEvent> items = new ArrayList<CalendarEvent>();
    /**
     * May be null; every call on it is guarded, so deletion requests and tap forwarding are then
     * skipped.
     */
    private CalendarEventHandler calendarListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView remarkView;
        TextView attendeeView;
        View cancelView;
        View layoutView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public ComposeCalInviteRecyclerAdapter(Activity activity, CalendarEventHandler calendarListener) {
        this.activity = activity;
        mInflater = LayoutInflater.from(activity);
        this.calendarListener = calendarListener;
    }

    public void upsertEvent(CalendarEvent event) {
        if (event == null) {
            return;
        }
        // Ids are compared with ==; on a match the stored instance is updated field by field
        // rather than replaced, so any reference already held to it sees the new values.
        synchronized (items) {
            boolean isNew = true;
            for (CalendarEvent item: items) {
                if (item.getId() == event.getId()) {
                    isNew = false;
                    item.setTitle(event.getTitle());
                    item.setDescription(event.getDescription());
                    item.setLocation(event.getLocation());
                    item.setAttendees(event.getAttendees());
                    item.setStartTime(event.getStartTime());
                    item.setEndTime(event.getEndTime());
                    break;
                }
            }
            // Only events with an id not yet present are logged to analytics and appended; an
            // update never changes the list size or order.
            if (isNew) {
                AnalyticsLogger.onEvent(activity, "InsertCalendar");
                items.add(event);
            }
        }
        notifyDataSetChanged();
    }

    public void removeEvent(CalendarEvent event) {
        synchronized (items) {
            // Removal uses the list's equals-based lookup on the given object, not the id, and the
            // handler is asked to delete the event after the row is gone even if no row matched.
            items.remove(event);
        }
        notifyDataSetChanged();
        if (null != calendarListener) {
            calendarListener.deleteEvent(event, null);
        }
    }

    public String removeEventById(long eventId) {
        // Returns the removed event's title, or an empty string when no event has that id; only
        // the first match is removed, and unlike removeEvent the handler is not told.
        String title = "";
        synchronized (items) {
            for (CalendarEvent item: items) {
                if (item.getId() == eventId) {
                    title = item.getTitle();
                    // The break right after the removal means the for-each iterator is not
                    // advanced once the list has changed.
                    items.remove(item);
                    break;
                }
            }
        }
        notifyDataSetChanged();
        return title;
    }

    public void removeAllEvents() {
        synchronized (items) {
            // Each event is passed to the handler for deletion, but items itself is neither
            // cleared nor refreshed here.
            for (CalendarEvent item: items) {
                if (null != calendarListener) {
                    calendarListener.deleteEvent(item, null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder)holder, position);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.message_compose_cal_invite_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.layoutView = view.findViewById(R.id.cal_layout);
        holder.cancelView = view.findViewById(R.id.cal_cancel);
        holder.titleView = (TextView)view.findViewById(R.id.cal_title);
        holder.timeView = (TextView)view.findViewById(R.id.cal_time);
        holder.remarkView = (TextView)view.findViewById(R.id.cal_remark);
        holder.attendeeView = (TextView) view.findViewById(R.id.cal_attendee);
        return holder;
    }

    public void bindViewHolder(final ViewHolder holder, int position) {
        final CalendarEvent item = items.get(position);
        String title = item.getTitle();
        // A null or empty title shows as an empty string.
        holder.titleView.setText(TextUtils.isEmpty(title) ? "" : title);
        String description = item.getDescription();
        if (!TextUtils.isEmpty(description)) {
            holder.remarkView.setVisibility(View.VISIBLE);
            holder.remarkView.setText(description);
        } else {
            holder.remarkView.setVisibility(View.GONE);
        }
        // The attendee line is always shown: the fixed label followed by the formatted attendees,
        // or by the word for none when the list is null or empty.
        List attendees = item.getAttendees();
        if (null != attendees && attendees.size() > 0) {
            String attendeeStr = AttendeeUtils.formatAttendees(attendees);
            holder.attendeeView.setText("邀请人：" + attendeeStr);
        } else {
            holder.attendeeView.setText("邀请人：无");
        }
        long beginTime = item.getStartTime();
        long endTime = item.getEndTime();
        // Both ends use one pattern, four-digit year, two-digit month and day with Chinese unit
        // characters, then 24-hour hours and minutes, joined by " - "; a new formatter is built on
        // each bind and uses the default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        String beginText = df.format(beginTime);
        String endText = df.format(endTime);
        holder.timeView.setText(beginText + " - " + endText);
        // Both listeners capture this bind's item, not its position, so a tap acts on that event
        // until the row is bound again.
        holder.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeEvent(item);
            }
        });
        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != calendarListener) {
                    calendarListener.onEventClicked(activity, item);
                }
            }
        });
    }

}
