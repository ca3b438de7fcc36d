// Replacement of caldav4j's CalendarQuery (org.osaf.caldav4j.model.request), written from the app's
// calls.
package org.osaf.caldav4j.model.request;

import net.fortuna.ical4j.model.DateTime;

/**
 * CALDAV:calendar-query for one component type inside VCALENDAR, optionally limited to a time
 * range (sent in UTC).
 */
public class CalendarQuery extends PropRequest {
    private final String component;
    private DateTime start;
    private DateTime end;
    private boolean allProp;

    public CalendarQuery(String caldavPrefix, String davPrefix, String component) {
        super(caldavPrefix, davPrefix);
        this.component = component;
    }

    public void setTimeRange(DateTime start, DateTime end) {
        this.start = start;
        this.end = end;
    }

    public void setAllProp(boolean allProp) {
        this.allProp = allProp;
    }

    public String toXML() {
        String c = caldavPrefix;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><");
        sb.append(c).append(":calendar-query").append(namespaces()).append('>');
        if (allProp) {
            sb.append('<').append(davPrefix).append(":allprop/>");
        } else {
            appendProp(sb);
        }
        sb.append('<').append(c).append(":filter><").append(c).append(":comp-filter name=\"VCALENDAR\"><")
                .append(c).append(":comp-filter name=\"").append(component).append("\">");
        if (start != null || end != null) {
            sb.append('<').append(c).append(":time-range");
            if (start != null) {
                sb.append(" start=\"").append(start).append('"');
            }
            if (end != null) {
                sb.append(" end=\"").append(end).append('"');
            }
            sb.append("/>");
        }
        sb.append("</").append(c).append(":comp-filter></").append(c).append(":comp-filter></").append(c)
                .append(":filter>");
        return sb.append("</").append(c).append(":calendar-query>").toString();
    }
}
