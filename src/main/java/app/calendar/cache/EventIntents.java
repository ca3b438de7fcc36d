/*
 * Moves calendar data across Intent extras. putEvent, putInstance, putReminder and putAttendees
 * write a CalendarItem, an EventInstance, one reminder and an attendee list under fixed string
 * keys, and the get...FromIntent methods read the same keys back into new objects. Each reader
 * depends on the key its writer used, so renaming a key on one side yields default values on the
 * other. putInstance writes the instance fields and then the whole event, which
 * getInstanceFromIntent reads back in turn. describeReminder and formatDuration build short
 * Chinese display strings, and getAttendeeSummary reduces an attendee list to one label.
 */
package app.calendar.cache;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import app.calendar.CalendarInfo;
import app.calendar.CalendarItem;
import app.calendar.EventInstance;
import app.calendar.SyncFolder;

import com.cn21.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventIntents {
	/**
	 * Only the first getAttendees entry is written as the reminder, and folders are written as a
	 * Bundle list only when non-empty.
	 */
	public static void putEvent(CalendarItem event, Intent intent) {
		intent.putExtra("id", event.getRowId());
		intent.putExtra("begin", event.getStartTime());
		intent.putExtra("end", event.getEndTime());
		intent.putExtra("duration", event.getTitle());
		intent.putExtra("timezone", event.getOrganizer());
		// lastEventDate is written only when present, so getEventFromIntent can tell absence from
		// zero via hasExtra.
		if (event.getLastModified() != null) {
			intent.putExtra("lastEventDate", event.getLastModified());
		}
		intent.putExtra("title", event.getDescription());
		intent.putExtra("rRule", event.getLocation());
		intent.putExtra("rDate", event.getUid());
		intent.putExtra("exRule", event.getServerId());
		intent.putExtra("exDate", event.getSummary());
		intent.putExtra("isAllDay", event.hasAttachments());
		intent.putExtra("resUrl", event.getTimeZone());
		intent.putExtra("etag", event.getRrule());
		intent.putExtra("uid", event.getExtra());
		
		List<CalendarInfo> attendees = event.getAttendees();
		if (attendees != null && !attendees.isEmpty()) {
			CalendarInfo reminder = attendees.get(0);
			EventIntents.putReminder(reminder, intent);
		}
		
		List<SyncFolder> folders = event.getFolders();
		if (folders != null && !folders.isEmpty()) {
			EventIntents.putAttendees(folders, intent);
		}
		intent.putExtra("hasReminder", event.isAllDay());
		intent.putExtra("hasAttendee", event.isSynced());
		intent.putExtra("organizer", event.getRecurrence());
		intent.putExtra("organizerName", event.getCategory());
		intent.putExtra("location", event.getSourceUrl());
		intent.putExtra("description", event.getEtag());
		intent.putExtra("labelid", event.getSyncKey());
		intent.putExtra("category", event.getStatus());
		intent.putExtra("dealStatus", event.getPriority());
		intent.putExtra("messageId", event.getColor());
	}
	
	public static List<SyncFolder> getAttendees(Intent intent) {
		return getAttendeesFromIntent(intent);
	}

	/**
	 * Returns null rather than an empty list when the extra is absent or empty; each Bundle
	 * becomes a SyncFolder built from its id and given its address, name, role and status.
	 */
	public static List<SyncFolder> getAttendeesFromIntent(Intent intent) {
		List<SyncFolder> attendees = null;
    	ArrayList<Bundle> extra = intent.getParcelableArrayListExtra("eventAttendees");
    	if (extra != null && !extra.isEmpty()) {
    		attendees = new ArrayList<SyncFolder>();
    		SyncFolder attendee;
    		for (Bundle b : extra) {
    			attendee = new SyncFolder((b.getLong("id")));
    			attendee.setPath(b.getString("address"));
    			attendee.setName(b.getString("name"));
    			attendee.setTotalCount(b.getInt("role"));
    			attendee.setItemCount(b.getInt("status"));
    			attendees.add(attendee);
    		}
    	}
    	return attendees;
	}
	
	/**
	 * Reads the instance fields with the same key pairing putInstance writes; a missing long reads
	 * as 0 and a missing int as -1. The event is then read from the same intent.
	 */
	public static EventInstance getInstanceFromIntent(Intent intent) {
		EventInstance instance = new EventInstance();
		instance.setEventId(intent.getLongExtra("instanceBegin", 0));
		instance.setStartTime(intent.getLongExtra("instanceEnd", 0));
		instance.setEndTime(intent.getLongExtra("startDay", 0));
		instance.setOriginalId(intent.getLongExtra("endDay", 0));
		instance.setStatus(intent.getIntExtra("startMinute", -1));
		instance.setFlags(intent.getIntExtra("endMinute", -1));
		
		CalendarItem event = new CalendarItem();
		instance.setEvent(getEventFromIntent(intent));
		return instance;
	}
	
	/**
	 * An intent without an action extra yields a reminder with a null name, which
	 * getEventFromIntent treats as no reminder.
	 */
	public static CalendarInfo getReminderFromIntent(Intent intent) {
		CalendarInfo reminder = new CalendarInfo();
		reminder.setName(intent.getStringExtra("action"));
		reminder.setLastSyncTime(intent.getLongExtra("triggerTime", 0));
		reminder.setStatus(intent.getIntExtra("triggerType", 0));
		reminder.setEmail(intent.getStringExtra("trigger"));
		return reminder;
	}
    
	/**
	 * Missing boolean extras read as true, so the all-day, reminder and attendee flags default to
	 * set; missing longs and ints read as 0 and strings as null.
	 */
	public static CalendarItem getEventFromIntent(Intent intent) {
		CalendarItem event = new CalendarItem();
		event.setRowId(intent.getLongExtra("id", 0));
		event.setStartTime(intent.getLongExtra("begin", 0));
		event.setEndTime(intent.getLongExtra("end", 0));
		event.setTitle(intent.getStringExtra("duration"));
		event.setOrganizer(intent.getStringExtra("timezone"));
		if (intent.hasExtra("lastEventDate")) {
			event.setLastModified(intent.getLongExtra("lastEventDate", 0));
		}
		event.setDescription(intent.getStringExtra("title"));
		event.setLocation(intent.getStringExtra("rRule"));
		event.setUid(intent.getStringExtra("rDate"));
		event.setServerId(intent.getStringExtra("exRule"));
		event.setSummary(intent.getStringExtra("exDate"));
		event.setHasAttachments(intent.getBooleanExtra("isAllDay", true));
		event.setTimeZone(intent.getStringExtra("resUrl"));
		event.setRrule(intent.getStringExtra("etag"));
		event.setExtra(intent.getStringExtra("uid"));
		
		CalendarInfo reminder = EventIntents.getReminderFromIntent(intent);
		if (reminder.getName() != null) {
			List<CalendarInfo> attendees = new ArrayList<CalendarInfo>();
			attendees.add(reminder);
			event.setAttendees(attendees);
		}
		
		// Folders are set only when at least one attendee Bundle was read.
		List<SyncFolder> folders = EventIntents.getAttendeesFromIntent(intent);
		if (folders != null && folders.size() > 0) {
			event.setFolders(folders);
		}
		
		event.setAllDay(intent.getBooleanExtra("hasReminder", true));
		event.setSynced(intent.getBooleanExtra("hasAttendee", true));
		event.setRecurrence(intent.getStringExtra("organizer"));
		event.setCategory(intent.getStringExtra("organizerName"));
		event.setSourceUrl(intent.getStringExtra("location"));
		event.setEtag(intent.getStringExtra("description"));
		event.setSyncKey(intent.getStringExtra("labelid"));
		event.setStatus(intent.getIntExtra("category", 0));
		event.setPriority(intent.getIntExtra("dealStatus", 0));
		event.setColor(intent.getStringExtra("messageId"));
		
		return event;
	}
	
	public static void putInstance(EventInstance instance, Intent intent) {
		intent.putExtra("instanceBegin", instance.getEventId());
		intent.putExtra("instanceEnd", instance.getStartTime());
		intent.putExtra("startDay", instance.getEndTime());
		intent.putExtra("endDay", instance.getOriginalId());
		intent.putExtra("startMinute", instance.getStatus());
		intent.putExtra("endMinute", instance.getFlags());
		EventIntents.putEvent(instance.getEvent(), intent);
	}
	
	public static void putReminder(CalendarInfo reminder, Intent intent) {
		intent.putExtra("action", reminder.getName());
		intent.putExtra("trigger", reminder.getEmail());
		intent.putExtra("triggerTime", reminder.getLastSyncTime());
		intent.putExtra("triggerType", reminder.getStatus());
	}
    
    /**
     * Writes nothing for a null or empty list, so getAttendeesFromIntent then returns null.
     */
    public static void putAttendees(List<SyncFolder> attendees, Intent intent) {
    	if (attendees != null && !attendees.isEmpty()) {
    		ArrayList<Bundle> parcelables = new ArrayList<Bundle>();
    		Bundle b;
    		for (SyncFolder attendee : attendees) {
    			b = new Bundle();
    			b.putString("address", attendee.getPath());
    			b.putString("name", attendee.getName());
    			b.putLong("id", attendee.getFolderId());
    			b.putInt("role", attendee.getTotalCount());
    			b.putInt("status", attendee.getItemCount());
    			parcelables.add(b);
    		}
    		intent.putParcelableArrayListExtra("eventAttendees", parcelables);
    	}
    }

	/**
	 * Uses the first entry's name, or the local part of its path when the name is empty, cut to 11
	 * characters; if both are empty, an empty string is returned. With more than one entry the
	 * total count is appended, so three entries whose first name has 15 characters show the first
	 * 11 followed by the count 3.
	 */
	public static String getAttendeeSummary(List<SyncFolder> folders) {
		if (folders == null || folders.isEmpty()) {
			return "";
		}

		SyncFolder folder = folders.get(0);
		String attendee = folder.getName();
		if (TextUtils.isEmpty(attendee)) {
			attendee = CommonUtils.getLocalPart(folder.getPath());
		}
		if (TextUtils.isEmpty(attendee)) {
			return "";
		}
		if (attendee.length() > 11) {
			attendee = attendee.substring(0, 11);
		}
		if (folders.size() == 1) {
			return attendee;
		}
		
		StringBuilder b = new StringBuilder(attendee);
		b.append(" 等").append(folders.size()).append("人");
		return b.toString();
	}

	public static String formatReminder(int reminderType, Time time, long millisecond) {
		return describeReminder(reminderType, time, millisecond);
	}

	/**
	 * Type 2 treats millisecond as an absolute time and compares its date with the reference day,
	 * which is time, or now when time is null. Other types treat millisecond as an offset from the
	 * start.
	 */
	public static String describeReminder(int reminderType, Time time, long millisecond) {
		StringBuilder sb = new StringBuilder();
		if (reminderType == 2) {
			Calendar today = Calendar.getInstance();
			if(time == null){
				today.setTimeInMillis(System.currentTimeMillis());
			}else{
				today.setTimeInMillis(time.toMillis(false));
			}
			
			int nowYear = today.get(Calendar.YEAR);
			int nowMonth = today.get(Calendar.MONTH);
			int nowDay = today.get(Calendar.DAY_OF_MONTH);
			
			today.setTimeInMillis(millisecond);
			int eventYear = today.get(Calendar.YEAR);
			int enenMonth = today.get(Calendar.MONTH);
			int eventDay = today.get(Calendar.DAY_OF_MONTH);
			// The same day shows only the DateUtils.formatTime text, another day of the same year
			// adds month and day, and another year adds the year as well.
			if(nowYear == eventYear){
				if(nowMonth == enenMonth && nowDay == eventDay){
				}else{				
					sb.append(today.get(Calendar.MONTH) + 1).append("月")
							.append(today.get(Calendar.DAY_OF_MONTH)).append("日");
				}
				sb.append(DateUtils.formatTime(millisecond));
			}else{
				sb.append(today.get(Calendar.YEAR)).append("年")
						.append(today.get(Calendar.MONTH) + 1).append("月")
						.append(today.get(Calendar.DAY_OF_MONTH)).append("日")
						.append(DateUtils.formatTime(millisecond));
			}
		} else {
			// Offsets under one minute either way, including zero, give the fixed at-time label;
			// negative offsets give a before-start prefix followed by the duration text.
			if (Math.abs(millisecond) < 60000L) {
				sb.append("到点提醒");
			} else if (millisecond < 0) {
				sb.append("提前").append(EventIntents.formatDuration(Math.abs(millisecond)));
			} else if (millisecond > 0) {
				// A positive offset without a start time is shown as a relative duration. With a
				// start time, the absolute moment time plus offset is shown, and the year appears
				// only when it differs from the current year.
				if(time == null){
					sb.append("开始后").append(EventIntents.formatDuration(millisecond));
				}else{
					Calendar today = Calendar.getInstance();
					today.setTimeInMillis(System.currentTimeMillis());
					
					int nowYaer = today.get(Calendar.YEAR);
					today.setTimeInMillis(time.toMillis(false) + millisecond);
					int eventYear = today.get(Calendar.YEAR);
					if(nowYaer == eventYear){
						sb.append(today.get(Calendar.MONTH) + 1).append("月")
						.append(today.get(Calendar.DAY_OF_MONTH)).append("日")
						.append(DateUtils.formatTime(time.toMillis(false) + millisecond));
					}else{
						sb.append(today.get(Calendar.YEAR)).append("年")
						.append(today.get(Calendar.MONTH) + 1).append("月")
						.append(today.get(Calendar.DAY_OF_MONTH)).append("日")
						.append(DateUtils.formatTime(time.toMillis(false) + millisecond));
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits into whole days, hours and minutes, drops the seconds and skips zero parts. For
	 * example, 90061000 ms is 1 day (86400000) with 3661000 left, which is 1 hour with 61000 left,
	 * which is 1 minute, giving 1天1小时1分钟. Anything under 60000 ms gives an empty string.
	 */
	public static String formatDuration(long mis){
		long one_day = 24*60*60*1000;
		long days = mis / one_day;
		long leftMis = mis - (days * one_day);
		
		long one_hour = 60*60*1000;
		long hours = leftMis / one_hour;
		leftMis = leftMis - (hours * one_hour);
		
		long minutes = leftMis / (60*1000);
		
		StringBuffer sb = new StringBuffer();
		if(days > 0){
			sb.append(days+"天");
		}
		if(hours > 0){
			sb.append(hours+"小时");
		}
		if(minutes > 0){
			sb.append(minutes+"分钟");
		}
		return sb.toString();
	}
}
