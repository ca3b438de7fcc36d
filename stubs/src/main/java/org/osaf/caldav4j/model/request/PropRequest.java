// Part of the replacement of caldav4j's request model (org.osaf.caldav4j.model.request), written
// from the app's calls: the DAV:prop list shared by the REPORT bodies.
package org.osaf.caldav4j.model.request;

import java.util.ArrayList;
import java.util.List;

abstract class PropRequest implements CalDAVReportRequest {
    protected final String caldavPrefix;
    protected final String davPrefix;
    private final List<String> properties = new ArrayList<String>();
    private CalendarData calendarData;

    PropRequest(String caldavPrefix, String davPrefix) {
        this.caldavPrefix = caldavPrefix;
        this.davPrefix = davPrefix;
    }

    /** Adds a DAV: property, by local name. */
    public void addProperty(String davProperty) {
        properties.add(davProperty);
    }

    public void setCalendarDataProp(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    protected String namespaces() {
        return " xmlns:" + davPrefix + "=\"DAV:\" xmlns:" + caldavPrefix + "=\"urn:ietf:params:xml:ns:caldav\"";
    }

    protected void appendProp(StringBuilder sb) {
        sb.append('<').append(davPrefix).append(":prop>");
        for (String p : properties) {
            sb.append('<').append(davPrefix).append(':').append(p).append("/>");
        }
        if (calendarData != null) {
            sb.append(calendarData.toXML());
        }
        sb.append("</").append(davPrefix).append(":prop>");
    }
}
