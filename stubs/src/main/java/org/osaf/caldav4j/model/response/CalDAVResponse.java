// Replacement of caldav4j's CalDAVResponse (org.osaf.caldav4j.model.response), written from the
// app's calls.
package org.osaf.caldav4j.model.response;

import org.apache.webdav.lib.methods.XMLResponseMethodBase.ResponseEntity;
import org.osaf.caldav4j.CalDAVConstants;
import org.w3c.dom.Element;

/** One DAV:response of a REPORT: href, status, ETag and calendar data text. */
public class CalDAVResponse {
    private final ResponseEntity entity;

    public CalDAVResponse(ResponseEntity entity) {
        this.entity = entity;
    }

    public String getHref() {
        return entity.href;
    }

    public int getStatusCode() {
        return entity.getStatusCode();
    }

    /** The ETag without surrounding whitespace, or null. */
    public String getETag() {
        Element e = entity.findProperty(CalDAVConstants.NS_DAV, CalDAVConstants.PROP_GETETAG);
        return e != null ? e.getTextContent().trim() : null;
    }

    /** The iCalendar text of calendar-data, or null when the reply carries none. */
    public String getCalendarDataText() {
        Element e = entity.findProperty(CalDAVConstants.NS_CALDAV, "calendar-data");
        return e != null ? e.getTextContent() : null;
    }
}
