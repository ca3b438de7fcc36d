// Replacement of caldav4j's GenerateQuery (org.osaf.caldav4j.util), written from the app's calls.
package org.osaf.caldav4j.util;

import net.fortuna.ical4j.model.DateTime;

import org.osaf.caldav4j.CalDAVConstants;
import org.osaf.caldav4j.exceptions.CalDAV4JException;
import org.osaf.caldav4j.model.request.CalendarData;
import org.osaf.caldav4j.model.request.CalendarQuery;

/**
 * Builds a calendar-query from a filter of the form "VEVENT [start;end]", where start and end are
 * iCalendar date-times (local unless they end in Z) and either may be empty. The query asks for
 * ETags and, unless turned off, calendar data.
 */
public class GenerateQuery {
    private String filter = "VEVENT";
    private boolean noCalendarData;
    private boolean allProp;

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setNoCalendarData(boolean noCalendarData) {
        this.noCalendarData = noCalendarData;
    }

    public void setAllProp(boolean allProp) {
        this.allProp = allProp;
    }

    public CalendarQuery generate() throws CalDAV4JException {
        String component = filter.trim();
        DateTime start = null;
        DateTime end = null;
        int open = component.indexOf('[');
        if (open >= 0) {
            int close = component.indexOf(']', open);
            if (close < 0) {
                throw new CalDAV4JException("Bad filter: " + filter);
            }
            String[] range = component.substring(open + 1, close).split(";", -1);
            if (range.length != 2) {
                throw new CalDAV4JException("Bad time range: " + filter);
            }
            start = parse(range[0]);
            end = parse(range[1]);
            component = component.substring(0, open).trim();
        }
        CalendarQuery query = new CalendarQuery("C", "D", component);
        query.setAllProp(allProp);
        query.addProperty(CalDAVConstants.PROP_GETETAG);
        if (!noCalendarData) {
            query.setCalendarDataProp(new CalendarData("C"));
        }
        query.setTimeRange(start, end);
        return query;
    }

    private static DateTime parse(String value) throws CalDAV4JException {
        value = value.trim();
        if (value.length() == 0) {
            return null;
        }
        try {
            DateTime dt = new DateTime(value);
            dt.setUtc(true);
            return dt;
        } catch (java.text.ParseException e) {
            throw new CalDAV4JException("Bad date-time: " + value, e);
        }
    }
}
