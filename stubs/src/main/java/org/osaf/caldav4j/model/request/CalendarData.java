// Replacement of caldav4j's CalendarData (org.osaf.caldav4j.model.request), written from the app's
// calls.
package org.osaf.caldav4j.model.request;

/** The CALDAV:calendar-data property, asking for the whole calendar object. */
public class CalendarData {
    private final String caldavPrefix;

    public CalendarData(String caldavPrefix) {
        this.caldavPrefix = caldavPrefix;
    }

    public String toXML() {
        return "<" + caldavPrefix + ":calendar-data/>";
    }
}
