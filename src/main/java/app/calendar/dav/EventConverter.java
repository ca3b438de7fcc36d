/*
 * Converts one VEVENT between an ical4j Calendar and Android ContentValues rows keyed by
 * column-like names. Three readers each take the first VEVENT of the calendar and fill a map or
 * list, creating it when null: eventToValues for the event row, alarmsToValues for alarm rows and
 * attendeesToValues for attendee rows. toCalendar goes the other way and rebuilds a single VEVENT
 * from an event row plus optional alarm and attendee rows. The integer codes for attendee role,
 * participation status and alarm trigger type are written by the readers and read back by
 * toCalendar and its two code-to-parameter helpers, so both sides must change together. Failures
 * inside the conversion blocks surface as CalendarException, with other exceptions wrapped as the
 * cause.
 */
package app.calendar.dav;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XCategory;
import net.fortuna.ical4j.model.property.XDeaLStatus;
import net.fortuna.ical4j.model.property.XLabelId;
import net.fortuna.ical4j.model.property.XMessageID;
import net.fortuna.ical4j.model.property.XProperty;
import app.calendar.data.mapping.Mapper;
import app.calendar.exception.CalendarException;

/**
 * Holds only static conversion methods and keeps no state between calls, so they can be called in
 * any order.
 */
public class EventConverter {

    /**
     * Fills values from the first VEVENT of oc and returns it; with no VEVENT the map comes back
     * untouched. A DTSTART is required. Recurring events (RRULE or RDATE present) store a duration
     * and a null dtend, while single events store dtend in epoch milliseconds and a null duration,
     * which is the pair toCalendar reads back.
     */
    public static ContentValues eventToValues(Calendar oc, ContentValues values)
            throws CalendarException {
        if (values == null) {
            values = new ContentValues();
        }
        try {
            // getComponent yields the first matching component, so any further VEVENTs in the
            // calendar are ignored.
            VEvent event = (VEvent) oc.getComponent(Component.VEVENT);
            if (event != null) {
                DateProperty dstart = event.getStartDate();
                if (dstart == null) {
                    throw new CalendarException("No dtstart value.");
                }

                Date startDate = dstart.getDate();
                // A floating or date-only start carries no time zone, so the device default zone
                // ID is stored instead.
                TimeZone tz = dstart.getTimeZone();
                String startTz = tz != null ? tz.getID() : TimeZone.getDefault().getID();
                values.put("eventTimezone", startTz);
                values.put("dtstart", startDate.getTime());

                DateProperty dend = event.getEndDate();
                Duration duration = event.getDuration();
                // A plain ical4j Date rather than a DateTime marks an all-day event: a date-only
                // DTSTART gives allDay 1 and a date-time one gives 0.
                boolean isAllDay = !(startDate instanceof DateTime);
                values.put("allDay", isAllDay ? 1 : 0);

                // Both flags are set to 0 here even when the event has alarms or attendees.
                // toCalendar only writes alarms and attendees when these flags are non-zero, so
                // any code that converts them must raise the flags itself.
                values.put("hasAlarm", 0);
                values.put("hasAttendee", 0);

                Uid uid = event.getUid();
                // A missing UID is written as an explicit null, so the key is always present in
                // the map.
                values.put("uid", uid != null ? uid.getValue() : null);

                // summary
                Summary summary = event.getSummary();
                // Title, location, description and the extension fields are put only when present,
                // so a reused map keeps its earlier value for an absent one.
                if (summary != null) {
                    values.put("title", summary.getValue());
                }

                PropertyList props = event.getProperties();
                // organizer
                Organizer organizer = (Organizer) props.getProperty(Property.ORGANIZER);
                values.put("organizer",
                        organizer != null ? organizer.getCalAddress().getSchemeSpecificPart() : null);
                Content organizerName = organizer != null ? organizer.getParameter(Parameter.CN) : null;
                values.put("organizerName",
                        organizerName != null ? organizerName.getValue() : null);

                // loc
                Location location = event.getLocation();
                if (location != null) {
                    values.put("location", location.getValue());
                }

                // desc
                Description desc = event.getDescription();
                if (desc != null) {
                    values.put("description", desc.getValue());
                }

                // extensions
                XProperty label = event.getXlabel();
                if (label != null) {
                    values.put("labelId", label.getValue());
                }
                XProperty category = event.getXcategory();
                if (category != null) {
                    // The X-property text must be a decimal integer. Any other text throws
                    // NumberFormatException, which the catch below wraps in a CalendarException.
                    values.put("extCategory",
                            Integer.valueOf(Integer.valueOf(category.getValue())));
                }
                XProperty dealStatus = event.getXdealStatus();
                if (dealStatus != null) {
                    values.put("extDealStatus",
                            Integer.valueOf(Integer.valueOf(dealStatus.getValue())));
                }
                XProperty messageId = event.getXmessageID();
                if (messageId != null) {
                    values.put("extMessageId", messageId.getValue());
                }

                // recur
                RRule rrule = (RRule) props.getProperty("RRULE");
                values.put("rrule", rrule != null ? rrule.getValue() : null);
                RDate rdate = (RDate)props.getProperty("RDATE");
                values.put("rdate", rdate != null ? rdate.getValue() : null);
                ExRule exrule = (ExRule) props.getProperty("EXRULE");
                values.put("exrule", exrule != null ? exrule.getValue() : null);
                ExDate exdate = (ExDate) props.getProperty("EXDATE");
                values.put("exdate", exdate != null ? exdate.getValue() : null);

                // end
                if (rrule != null || rdate != null) {
                    if (duration == null) {
                        if (dend != null) {
                            duration = new Duration(startDate, dend.getDate());
                        }
                        else {
                            duration = new Duration(new Dur(1, 0, 0, 0));
                        }
                    }
                    values.put("duration", duration.getValue());
                    // dtend is nulled explicitly so the row carries only one of dtend and
                    // duration.
                    values.putNull("dtend");
                }
                else {
                    // For single events a missing DTEND is computed from DURATION, keeping the
                    // date-only or date-time kind of the start. When neither is given, it is set
                    // one day after the start.
                    if (dend == null) {
                        if (duration != null) {
                            Date endMillis = duration.getDuration().getTime(startDate);
                            net.fortuna.ical4j.model.Date date = isAllDay ? new net.fortuna.ical4j.model.Date(endMillis) : new DateTime(endMillis);
                            dend = new DtEnd(date);
                        }
                        else {
                            net.fortuna.ical4j.model.Date date = new net.fortuna.ical4j.model.Date(new Dur(1, 0, 0, 0).getTime(startDate));
                            dend = new DtEnd(date);
                        }
                    }
                    // dtend is the end instant in epoch milliseconds.
                    values.put("dtend", dend.getDate().getTime());
                    values.putNull("duration");
                }

                // The finished map is handed to Mapper.map as both arguments, after every field
                // above has been set.
                Mapper.map(values, values);
            }
        }
        catch (Exception e) {
            // A CalendarException is rethrown unchanged; any other exception is wrapped together
            // with its cause.
            if (!(e instanceof CalendarException)) {
                throw new CalendarException("Failed to convert data", e);
            }
            else {
                throw (CalendarException) e;
            }
        }
        return values;
    }

    /**
     * Appends one row for each DISPLAY alarm of the first VEVENT to list and returns it. Alarms
     * with any other action are skipped, as are absolute triggers with no date-time. Each row
     * holds action, triggerType, triggerTime and the trimmed TRIGGER text.
     */
    public static List<ContentValues> alarmsToValues(Calendar oc, List<ContentValues> list)
            throws CalendarException {
        if (list == null) {
            list = new ArrayList<ContentValues>();
        }
        try {
            VEvent event = (VEvent) oc.getComponent(Component.VEVENT);
            if (event != null) {
                // An event without DTSTART makes this call throw, which fails the whole alarm
                // conversion with a CalendarException.
                event.getStartDate().getDate().getTime();
                ArrayList alarms = event.getAlarms();
                if (alarms != null) {
                    int size = alarms.size();
                    for (int i = 0; i < size; i++) {
                        VAlarm alarm = (VAlarm) alarms.get(i);
                        ContentValues alarmValues = new ContentValues(3);

                        // action
                        if (alarm.getAction().getValue().equalsIgnoreCase("DISPLAY")) {
                            alarmValues.put("action",
                                    alarm.getAction().getValue());
                            Trigger trigger = alarm.getTrigger();

                            // trigger
                            Dur dur = trigger.getDuration();
                            if (dur != null) {
                                // relative offset in milliseconds
                                long time = 0;
                                time += dur.getSeconds() * DateUtils.SECOND_IN_MILLIS;
                                time += dur.getMinutes() * DateUtils.MINUTE_IN_MILLIS;
                                time += dur.getHours() * DateUtils.HOUR_IN_MILLIS;
                                time += dur.getDays() * DateUtils.DAY_IN_MILLIS;
                                time += dur.getWeeks() * DateUtils.WEEK_IN_MILLIS;
                                // triggerType 0 marks an offset relative to the event; toCalendar
                                // treats every value other than 2 the same way.
                                alarmValues.put("triggerType", 0);
                                if (dur.isNegative()) {
                                    time = -time;
                                }
                                alarmValues.put("triggerTime", time);

                            }
                            else {
                                // absolute time
                                Date absDuration = trigger.getDateTime();
                                // A trigger with neither a duration nor a date-time produces no
                                // row.
                                if (absDuration == null) {
                                    continue;
                                }
                                alarmValues.put("triggerTime",
                                        absDuration.getTime());
                                // triggerType 2 marks an absolute trigger, and triggerTime holds
                                // its instant in epoch milliseconds.
                                alarmValues.put("triggerType", 2);
                            }
                            alarmValues.put("trigger",
                                    trigger.getValue().trim());
                            list.add(alarmValues);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            if (!(e instanceof CalendarException)) {
                throw new CalendarException("Failed to convert data", e);
            }
            else {
                throw (CalendarException) e;
            }
        }
        return list;
    }

    /**
     * Appends one row for each ATTENDEE property of the first VEVENT to attendeesValues and
     * returns it. Each row holds the address, an optional name, and the integer role and status
     * codes produced by the two helpers below.
     */
    public static List<ContentValues> attendeesToValues(Calendar oc, List<ContentValues> attendeesValues)
            throws CalendarException {
        if (attendeesValues == null) {
            attendeesValues = new ArrayList<ContentValues>();
        }
        try {
            VEvent event = (VEvent) oc.getComponent(Component.VEVENT);
            if (event != null) {
                ArrayList attendees = event.getProperties(Property.ATTENDEE);
                if (attendees != null) {
                    int size = attendees.size();
                    for (int i = 0; i < size; i++) {
                        Attendee attendee = (Attendee) attendees.get(i);

                        ContentValues attendeeValues = new ContentValues();
                        // As for the organizer, only the scheme-specific part of the address is
                        // stored.
                        attendeeValues.put("attendeeAddress",
                                attendee.getCalAddress().getSchemeSpecificPart());

                        // name
                        Content name = attendee.getParameter(Parameter.CN);
                        if (name != null) {
                            String nameValue = name.getValue();
                            // An empty CN is left out rather than stored as an empty string.
                            if (!TextUtils.isEmpty(nameValue)) {
                                attendeeValues.put("attendeeName", nameValue);
                            }
                        }

                        // role
                        attendeeValues.put("attendeeRole", getAttendeeRole(attendee));

                        // status
                        attendeeValues.put("attendeeStatus", getAttendeeStatus(attendee));
                        attendeesValues.add(attendeeValues);
                    }
                }
            }
        }
        catch (Exception e) {
            if (!(e instanceof CalendarException)) {
                throw new CalendarException("Failed to convert data", e);
            }
            else {
                throw (CalendarException) e;
            }
        }
        return attendeesValues;
    }

    /**
     * Maps PARTSTAT to 0 needs-action, 1 accepted, 2 declined, 3 delegated and 4 tentative.
     * Matching is case-sensitive, and a missing, empty or other value such as COMPLETED gives 0.
     * attendeeStatusFromCode is its inverse.
     */
    private static int getAttendeeStatus(Attendee attendee) {
        int attendeeStatus = 0;

        Content fb = attendee.getParameter(Parameter.PARTSTAT);
        if (fb != null) {
            String fbStr = fb.getValue();
            if (!TextUtils.isEmpty(fbStr)) {
                if (fbStr.equals(PartStat.NEEDS_ACTION.getValue())) {
                    attendeeStatus = 0;
                }
                else if (fbStr.equals(PartStat.ACCEPTED.getValue())) {
                    attendeeStatus = 1;
                }
                else if (fbStr.equals(PartStat.DECLINED.getValue())) {
                    attendeeStatus = 2;
                }
                else if (fbStr.equals(PartStat.DELEGATED.getValue())) {
                    attendeeStatus = 3;
                }
                else if (fbStr.equals(PartStat.TENTATIVE.getValue())) {
                    attendeeStatus = 4;
                }
            }
        }
        return attendeeStatus;
    }

    /**
     * Maps ROLE to 0 required, 1 optional, 2 non-participant and 3 chair. A missing, empty or
     * unknown value also gives 0, the same code as REQ-PARTICIPANT. attendeeRoleFromCode is its
     * inverse.
     */
    private static int getAttendeeRole(Attendee attendee) {
        int attendeeRole = 0;

        Content role = attendee.getParameter(Parameter.ROLE);
        if (role != null) {
            String roleStr = role.getValue();
            if (!TextUtils.isEmpty(roleStr)) {
                if (roleStr.equals(Role.REQ_PARTICIPANT.getValue())) {
                    attendeeRole = 0;
                }
                else if (roleStr.equals(Role.OPT_PARTICIPANT.getValue())) {
                    attendeeRole = 1;
                }
                else if (roleStr.equals(Role.NON_PARTICIPANT.getValue())) {
                    attendeeRole = 2;
                }
                else if (roleStr.equals(Role.CHAIR.getValue())) {
                    attendeeRole = 3;
                }
            }
        }
        return attendeeRole;
    }

    /**
     * Builds a new Calendar holding one VEVENT from an event row. Alarm and attendee rows are used
     * only when the row's hasAlarm or hasAttendee flag is non-zero. eventValues must contain
     * allDay, dtstart, hasAttendee and hasAlarm because each is unboxed. Timed events also need a
     * positive dtend or a duration string.
     */
    public static Calendar toCalendar(ContentValues eventValues, List<ContentValues> alarmsValues,
                                      List<ContentValues> attendeesValues)
            throws CalendarException {

        Calendar calendar = new Calendar();
        VEvent event = new VEvent();
        calendar.getComponents().add(event);

        // Any non-zero allDay value means all-day.
        boolean allday = eventValues.getAsLong("allDay") != 0;

        PropertyList props = event.getProperties();

        String timezone = eventValues.getAsString("eventTimezone");
        if (TextUtils.isEmpty(timezone)) {
            timezone = "UTC";
        }

        // All-day events are read in UTC whatever zone is stored, so their day comes from the UTC
        // fields of the stored milliseconds.
        if (allday) {
            timezone = "UTC";
        }

        // Time converts epoch milliseconds into wall-clock fields in the chosen zone. The same
        // object is reused for the end, so DTEND is formatted in the same zone as DTSTART.
        Time time = new Time(timezone);
        time.set(eventValues.getAsLong("dtstart"));
        time.allDay = allday;

        try {
            if (!allday) {
                DtStart start = new DtStart(time.format2445());
                props.add(start);
                Long endTime = eventValues.getAsLong("dtend");
                String duration = eventValues.getAsString("duration");
                // An end in milliseconds wins over a duration string, and a zero or negative dtend
                // counts as absent. With no duration either, the event is rejected.
                if (endTime != null && endTime > 0) {
                    time.set(endTime);
                    DtEnd end = new DtEnd(time.format2445());
                    props.add(end);
                }
                else if (!TextUtils.isEmpty(duration)) {
                    // The duration text must be a value Dur can parse, such as PT1H. A bad value
                    // fails inside the try block and is wrapped.
                    props.add(new Duration(new Dur(duration)));
                }
                else {
                    throw new CalendarException("Invalid event.");
                }
            }
            else {
                // normalize(false) returns the epoch milliseconds of the UTC fields, which become
                // a date-only value. For all-day rows the duration is never read, and no DTEND is
                // written when dtend is missing or not positive.
                net.fortuna.ical4j.model.Date startDate = new net.fortuna.ical4j.model.Date(time.normalize(false));
                props.add(new DtStart(startDate));
                Long endTime = eventValues.getAsLong("dtend");
                if (endTime != null && endTime > 0) {
                    time.set(endTime);
                    net.fortuna.ical4j.model.Date endDate = new net.fortuna.ical4j.model.Date(time.normalize(false));
                    props.add(new DtEnd(endDate));
                }
            }

            // Title and UID are copied whenever they are non-null, so an empty string still
            // produces a property.
            String summary = eventValues.getAsString("title");
            if (summary != null) {
                props.add(new Summary(summary));
            }

            String uid = eventValues.getAsString("uid");
            if(uid != null) {
                props.add(new Uid(uid));
            }

            // recurring
            String rrule = eventValues.getAsString("rrule");
            // Recurrence strings are the raw values stored by eventToValues and are written back
            // only when non-empty.
            if (!TextUtils.isEmpty(rrule)) {
                props.add(new RRule(rrule));
            }
            String rdate = eventValues.getAsString("rdate");
            if(!TextUtils.isEmpty(rdate)) {
                RDate rda = new RDate();
                rda.setValue(rdate);
                props.add(rda);
            }
            String exrule = eventValues.getAsString("exrule");
            if (!TextUtils.isEmpty(exrule)) {
                ExRule erd = new ExRule();
                erd.setValue(exrule);
                props.add(erd);
            }
            String exdate = eventValues.getAsString("exdate");
            if (!TextUtils.isEmpty(exdate)) {
                ExDate ed = new ExDate();
                ed.setValue(exdate);
                props.add(ed);
            }


            String organizer = eventValues.getAsString("organizer");
            String organizerName = eventValues.getAsString("organizerName");
            // mailto: is prepended to the bare address stored by eventToValues. A name without an
            // address is dropped.
            if (!TextUtils.isEmpty(organizer)) {
                Organizer org = new Organizer();
                org.setValue("mailto:" + organizer);
                if (!TextUtils.isEmpty(organizerName)) {
                    org.getParameters().add(new Cn(organizerName));
                }
                props.add(org);
            }

            String loc = eventValues.getAsString("location");
            if (loc != null) {
                props.add(new Location(loc));
            }

            String desc = eventValues.getAsString("description");
            if (desc != null) {
                props.add(new Description(desc));
            }

            // extensions
            String label = eventValues.getAsString("labelId");
            if (label != null) {
                props.add(new XLabelId(label));
            }
            // Unlike the other extensions, category and deal status are written even when absent,
            // defaulting to 0.
            Integer category = eventValues.getAsInteger("extCategory");
            if (category == null) {
                category = new Integer(0);
            }
            props.add(new XCategory(String.valueOf(category)));
            Integer dealStatus = eventValues.getAsInteger("extDealStatus");
            if (dealStatus == null) {
                dealStatus = new Integer(0);
            }
            props.add(new XDeaLStatus(String.valueOf(dealStatus)));
            String messageId = eventValues.getAsString("extMessageId");
            if (messageId != null) {
                props.add(new XMessageID(messageId));
            }

            // attendees
            boolean hasAttendee = eventValues.getAsLong("hasAttendee") != 0;
            // Attendee rows are used only when hasAttendee is non-zero, and rows with an empty
            // address are skipped.
            if (hasAttendee && attendeesValues != null) {
                for (ContentValues attendee : attendeesValues) {
                    String address = attendee.getAsString("attendeeAddress");
                    if (TextUtils.isEmpty(address)) {
                        continue;
                    }
                    Attendee p = new Attendee("mailto:" + address);
                    String name = attendee.getAsString("attendeeName");
                    if (!TextUtils.isEmpty(name)) {
                        p.getParameters().add(new Cn(name));
                    }

                    // attendeeStatus and attendeeRole must be present in every attendee row, since
                    // both are unboxed to int.
                    int status = attendee.getAsInteger("attendeeStatus");
                    p.getParameters().add(attendeeStatusFromCode(status));

                    int role = attendee.getAsInteger("attendeeRole");
                    p.getParameters().add(attendeeRoleFromCode(role));

                    props.add(p);
                }
            }

            // reminders
            boolean hasAlarm = eventValues.getAsLong("hasAlarm") != 0;
            // Alarm rows are used only when hasAlarm is non-zero. Each row becomes a VALARM
            // carrying its stored action.
            if (hasAlarm && alarmsValues != null) {
                ComponentList alarms = event.getAlarms();
                for (ContentValues alarmValues : alarmsValues) {
                    VAlarm alarm = null;
                    Integer triggerType = alarmValues.getAsInteger("triggerType");
                    // triggerType 2 rebuilds an absolute date-time trigger; any other or missing
                    // type is read as a relative offset.
                    if (triggerType != null && triggerType == 2) {
                        DateTime date = new DateTime(alarmValues.getAsLong("triggerTime"));
                        alarm = new VAlarm(date);
                    }
                    else {
                        // Dur(sub, add) spans from sub to add, so the sign of triggerTime decides
                        // which Date moves. For example, -900000 sets sub to 900000 ms and leaves
                        // add at 0, giving a negative 15-minute offset, while 900000 gives a
                        // positive one.
                        Date sub = new Date(0);
                        Date add = new Date(0);
                        long trigger = alarmValues.getAsLong("triggerTime");
                        if (trigger >= 0) {
                            add.setTime(trigger);
                        }
                        else {
                            sub.setTime(-trigger);
                        }
                        alarm = new VAlarm(new Dur(sub, add));
                    }
                    // The action text stored by alarmsToValues is copied unchanged.
                    Action action = new Action(alarmValues.getAsString("action"));
                    alarm.getProperties().add(action);
                    alarms.add(alarm);
                }
            }
        }
        catch (Exception e) {
            if (!(e instanceof CalendarException)) {
                throw new CalendarException("Failed to convert data", e);
            }
            else {
                throw (CalendarException) e;
            }
        }
        return calendar;
    }

    /**
     * Inverse of getAttendeeStatus. Codes outside 0 to 4 fall back to NEEDS-ACTION.
     */
    private static Parameter attendeeStatusFromCode(int status) {
        PartStat partStat = PartStat.NEEDS_ACTION;
        switch (status) {
            case 0:
                partStat = PartStat.NEEDS_ACTION;
                break;
            case 1:
                partStat = PartStat.ACCEPTED;
                break;
            case 2:
                partStat = PartStat.DECLINED;
                break;
            case 4:
                partStat = PartStat.TENTATIVE;
                break;
            case 3:
                partStat = PartStat.DELEGATED;
                break;
        }
        return partStat;
    }

    /**
     * Inverse of getAttendeeRole. Codes outside 0 to 3 fall back to REQ-PARTICIPANT.
     */
    private static Parameter attendeeRoleFromCode(int role) {
        Role partRole = Role.REQ_PARTICIPANT;
        switch (role) {
            case 0:
                partRole = Role.REQ_PARTICIPANT;
                break;
            case 1:
                partRole = Role.OPT_PARTICIPANT;
                break;
            case 2:
                partRole = Role.NON_PARTICIPANT;
                break;
            case 3:
                partRole = Role.CHAIR;
                break;
        }
        return partRole;
    }
}
