/*
 * Reads and rewrites the time, repeat and reminder fields of one wrapped CalendarItem, and it
 * repurposes several of that item's generic fields to do so. getOrganizer holds a time-zone id,
 * getTitle an ical4j duration string, and getLocation a repeat rule. hasAttachments is the all-day
 * flag that getBeginTime and getEndTime act on, and getAttendees plus isAllDay hold the reminder
 * list and its flag. The setters keep these fields consistent; for example, setRepeatDuration
 * zeroes the end time so getEndTime later derives it from the duration string. syncAttendees
 * merges an edited attendee list into getFolders and keeps existing entries so their role and
 * status survive.
 */
package app.calendar.cache;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import app.calendar.CalendarInfo;
import app.calendar.CalendarItem;
import app.calendar.CalendarManager;
import app.calendar.SyncFolder;
import app.calendar.parser.RDateParser;
import app.calendar.parser.RRuleParser;
import app.calendar.exception.ParseException2;

import com.cyrovio.mailapp.StringRes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.property.Trigger;

public class EventHelper {
	/**
	 * The item every method reads and mutates; it is set in the constructor and never reassigned.
	 */
	private CalendarItem event;
	
	public EventHelper(CalendarItem calendarItem) {
		event = calendarItem;
	}
	
	/**
	 * Returns null unless the reminder flag (isAllDay) is set; otherwise it returns the first
	 * entry whose name equals DISPLAY ignoring case, or null when none matches.
	 */
	public CalendarInfo getDisplayReminder() {
		if (!event.isAllDay()) {
			return null;
		}
		List<CalendarInfo> reminders = event.getAttendees();
		if (reminders == null) {
			return null;
		}
		
		CalendarInfo reminder = null;
		for (CalendarInfo r : reminders) {
			if ("DISPLAY".equalsIgnoreCase(r.getName())) {
				reminder = r;
				break;
			}
		}
		return reminder;
	}
	
	/**
	 * Empties the list returned by getAttendees and clears the reminder flag, so
	 * getDisplayReminder returns null afterwards.
	 */
	public void clearReminders() {
		List<CalendarInfo> reminders = event.getAttendees();
		if (reminders != null) {
			reminders.clear();
		}
		event.setAllDay(false);
	}
	
	/**
	 * An empty repeat rule, or a freq outside 4 to 7, gives the no-repeat string; freq 6 picks the
	 * every-workday string when isEveryWorkday holds and the weekly string otherwise.
	 */
	public String getRepeatDescription(Context context) {
		String description = "";
		if (TextUtils.isEmpty(event.getLocation())) {
			description = context.getResources().getString(StringRes.cal_no_repeat);
			return description;
		}
		
		RRuleParser p = new RRuleParser();
		p.parse(event.getLocation());

		switch (p.freq) {
		case 4:
			description = context.getResources().getString(StringRes.cal_dailyrepeat);
			break;
		case 5:
			description = context.getResources().getString(StringRes.cal_monthlyrepeat);
			break;
		case 6:
			if (p.isEveryWorkday()) {
				description = context.getResources().getString(StringRes.cal_everyworkday);
			} else {
				description = context.getResources().getString(StringRes.cal_weeklyrepeat);
			}
			break;
		case 7:
			description = context.getResources().getString(StringRes.cal_yearlyrepeat);
			break;
		default:
			description = context.getResources().getString(StringRes.cal_no_repeat);
			break;
		}
		return description;
	}
	
	public Time getEndTime(boolean local) {
        long end = event.getEndTime();
		String timezone = event.getOrganizer();
		// All-day items are read in UTC; timed items use the stored zone id, or the device default
		// when it is null.
		if (event.hasAttachments()) {
			timezone = Time.TIMEZONE_UTC;
		} else {
			if (timezone == null) {
				timezone = TimeZone.getDefault().getID();
			}
		}
		Time time = new Time(timezone);
		
		String duration = event.getTitle();
		// A stored end of zero or less is derived first from the duration string via RDateParser
		// against the start time. If that string is empty, fails to parse or still yields no
		// positive end, the end defaults to one day (86400000 ms) after start for all-day items
		// and one second after start otherwise.
		if (end <= 0) {
			if (!TextUtils.isEmpty(duration)) {
				RDateParser p = new RDateParser();
				try {
					p.parse(duration);
					end = p.computeEnd(event.getStartTime());
				} catch (ParseException2 e) {
					// fall back to the default end below
				}
			}
			if (end <= 0) {
				end = event.hasAttachments() ?
						event.getStartTime() + 86400000L :
						event.getStartTime() + 1000L;
			}
		}
		time.set(end);
		// All-day results are cut to midnight and flagged; with local set, only the zone label
		// changes, so the calendar date is kept rather than shifted.
		if (event.hasAttachments()) {
			time.hour = 0;
			time.minute = 0;
			time.second = 0;
			time.allDay = true;
			if (local) {
				time.timezone = TimeZone.getDefault().getID();
			}
		} else {
			// Timed results are converted with switchTimezone so the fields show the same instant
			// in the device zone; the equal-zone check skips a needless conversion.
			if (local) {
				String timezone2 = TimeZone.getDefault().getID();
				if (!timezone.equals(timezone2)) {
					time.switchTimezone(timezone2);
				}
			}
		}
		return time;
	}
	
	public void setReminder(int triggerType, long trigger) {
		Time begin = new Time(Time.TIMEZONE_UTC);
		Property reminder;
		// Type 2 builds an absolute trigger from the epoch time; any other type builds a relative
		// Dur between two dates that both start at zero.
		if (2 == triggerType) {
			DateTime date = new DateTime(trigger);
			reminder = new Trigger(date);
		} else {
			Date begin2 = new Date(0);
			Date end2 = new Date(0);
            // A non-negative trigger moves the end date and a negative one moves the start, so the
            // Dur sign follows the trigger: -900000 gives begin 900000 and end 0, a negative
            // 15-minute duration.
            if (trigger >= 0) {
                end2.setTime(trigger);
            } else {
                begin2.setTime(-trigger);
            }
			Dur dur = new Dur(begin2, end2);
			reminder = new Trigger(dur);
		}
		// The single new entry replaces any existing ones, and its fields are later written out by
		// EventIntents.putReminder. The trimmed Trigger text goes into email, the type into status
		// and the raw trigger into lastSyncTime. When getAttendees returns null, a one-slot list
		// is created and attached, and setting the flag last lets getDisplayReminder find the
		// entry.
		List<CalendarInfo> reminders = event.getAttendees();
		CalendarInfo displayReminder = new CalendarInfo();
		displayReminder.setName("DISPLAY");
		displayReminder.setEmail(reminder.toString().trim());
		displayReminder.setStatus(triggerType);
		displayReminder.setLastSyncTime(trigger);
		if (reminders != null) {
			reminders.clear();
		} else {
			reminders = new ArrayList<CalendarInfo>(1);
			event.setAttendees(reminders);
		}
		reminders.add(displayReminder);
		event.setAllDay(true);
	}

    /**
     * Makes the item a one-off timed event by clearing the repeat-related string fields and the
     * duration string. It marks the item not all-day and stamps the device zone id so getBeginTime
     * and getEndTime read the times in that zone.
     */
    public void setTimeRange(long start, long end) {
        event.setLocation(null);
        event.setUid(null);
        event.setServerId(null);
        event.setSummary(null);
        event.setTitle((String) null);

        event.setStartTime(start);
        event.setEndTime(end);
        event.setHasAttachments(false);
        event.setOrganizer(TimeZone.getDefault().getID());
    }
	
    /**
     * Stores the length as an ical4j duration string (3600000 ms gives a one-hour Dur) and zeroes
     * the end, so getEndTime computes the end as start plus this duration.
     */
    public void setRepeatDuration(long start, long duration, String location) {
        event.setStartTime(start);
        event.setTitle(new Dur(new Date(0), new Date(duration)).toString());
        event.setEndTime(0);
        event.setLocation(location);
        event.setHasAttachments(false);
        event.setOrganizer(TimeZone.getDefault().getID());
    }

    /**
     * Stores the start as UTC midnight of the begin date and marks the item all-day.
     */
    public void setAllDayTime(Time begin, Time end, String repeat) {
        Time beginUtc = new Time(begin);
        beginUtc.timezone = Time.TIMEZONE_UTC;
        beginUtc.hour = beginUtc.minute = beginUtc.second = 0;
        beginUtc.allDay = true;
        event.setHasAttachments(true);
        event.setStartTime(beginUtc.normalize(false));

        // With a repeat rule, the end stays zero and a one-day Dur (1 day, 0 hours, 0 minutes, 0
        // seconds) is stored instead.
        if (!TextUtils.isEmpty(repeat)) {
            event.setEndTime(0L);
            Dur dur = new Dur(1, 0, 0, 0);
            event.setTitle(dur.toString());
        } else {
            // Without a repeat, the stored end is exclusive: midnight after the end date, or after
            // the begin date when end is null, so a single day D gives start D and end D+1.
            // normalize folds a monthDay overflow into the next month.
            if (end == null) {
                end = new Time(beginUtc);
                end.monthDay++;
                event.setEndTime(end.normalize(false));
                event.setTitle(null);
            } else {
                Time endUtc = new Time(end);
                endUtc.timezone = Time.TIMEZONE_UTC;
                endUtc.hour = endUtc.minute = endUtc.second = 0;
                beginUtc.allDay = true;
                endUtc.monthDay++;
                event.setEndTime(endUtc.normalize(false));
                event.setTitle(null);
            }
        }

        event.setOrganizer(Time.TIMEZONE_UTC);
        event.setLocation(repeat);
        event.setUid(null);
        event.setServerId(null);
        event.setSummary(null);
    }
	
	public Time getBeginTime(boolean convert) {
        long begin = event.getStartTime();
        String timezone = event.getOrganizer();
		// A null zone is read as UTC here, whereas getEndTime falls back to the device zone.
		if (timezone == null) {
			timezone = Time.TIMEZONE_UTC;
		}
		Time time = new Time(timezone);
		time.set(begin);
		String timezone2 = TimeZone.getDefault().getID();
		// For all-day items with convert set, the zone label is swapped without shifting the
		// fields, so the stored date is kept in the device zone; normalize then recomputes the
		// derived fields after midnight is forced.
		if (event.hasAttachments()) {
			if (convert) {
				time.timezone = timezone2;
			}

			time.hour = 0;
			time.minute = 0;
			time.second = 0;
			time.allDay = true;

            time.normalize(false);
		} else {
            if (convert && !timezone.equals(timezone2)) {
                time.switchTimezone(timezone2);
            }
		}
		return time;
	}
	
    /**
     * Returns a new entry carrying the given entry's path and name, with role stored in totalCount
     * and status in itemCount.
     */
    SyncFolder copyAttendee(SyncFolder attendee, int role, int status) {
        SyncFolder p = new SyncFolder();
        String address = attendee.getPath();
        String name = attendee.getName();
        p.setPath(address);
        p.setName(name);
        p.setTotalCount(role);
        p.setItemCount(status);
        return p;
    }
    
    /**
     * A null or empty updated list clears the attendees, the synced flag, and the recurrence and
     * category fields. Otherwise each updated entry is matched by path against current: a match
     * keeps the stored object with its role and status, and no match adds a copy with role and
     * status 0. Current entries absent from updated are dropped, so current [a, b] and updated [b,
     * c] give [b as stored, copy of c].
     */
    public void syncAttendees(List<SyncFolder> current, List<SyncFolder> updated) {
    	List<SyncFolder> finalAttendees = new ArrayList<SyncFolder>();
    	if (updated == null || updated.size() <= 0) {
    		event.setSynced(false);
    		event.setFolders(new ArrayList<SyncFolder>());
    		event.setCategory(null);
    		event.setRecurrence(null);
    		return;
    	}
    	
    	for (SyncFolder attendee : updated) {
    		if (current == null || current.size() <= 0) {
    			// 当前的所有联系人都作为与会者
    			finalAttendees.add(copyAttendee(attendee, 0, 0));
    		} else {
    			for (int j = 0; j < current.size(); j++) {
    				// 更新后的联系人不在当前联系人中
    				// 新增的一个与会者
    				SyncFolder p = current.get(j);
    				if (attendee.getPath().equals(p.getPath())) {
	    				// 更新后的联系人已在当前联系人中
	    				finalAttendees.add(p);
	    				break;
	    			} else if (j == current.size() - 1) {
	    				finalAttendees.add(copyAttendee(attendee, 0, 0));
	    			}
    			}
    		}
			
    	}
		event.setSynced(true);
		event.setFolders(finalAttendees);
		// The active account's email goes into the recurrence field, which EventIntents writes
		// under the organizer key.
		event.setRecurrence(CalendarManager.getInstance().getActiveAccount().getEmail());
		event.setCategory(null);
    }
}
