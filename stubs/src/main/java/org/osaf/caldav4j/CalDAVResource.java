// Replacement of caldav4j's CalDAVResource (org.osaf.caldav4j), written from the app's calls.
package org.osaf.caldav4j;

import java.io.StringReader;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

import org.osaf.caldav4j.exceptions.CalDAV4JException;
import org.osaf.caldav4j.model.response.CalDAVResponse;

/** A calendar resource: its metadata and, when the reply carried it, its parsed calendar. */
public class CalDAVResource {
    private final ResourceMetadata metadata = new ResourceMetadata();
    private final Calendar calendar;

    public CalDAVResource(Calendar calendar, String etag, String href) {
        this.calendar = calendar;
        metadata.setETag(etag);
        metadata.setHref(href);
    }

    /** Parses the calendar data of the response, if any. */
    public CalDAVResource(CalDAVResponse response) throws CalDAV4JException {
        metadata.setHref(response.getHref());
        metadata.setETag(response.getETag());
        String text = response.getCalendarDataText();
        if (text == null || text.trim().length() == 0) {
            calendar = null;
        } else {
            try {
                calendar = new CalendarBuilder().build(new StringReader(text));
            } catch (Exception e) {
                throw new CalDAV4JException("Bad calendar data at " + response.getHref(), e);
            }
        }
    }

    public ResourceMetadata getResourceMetadata() {
        return metadata;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
