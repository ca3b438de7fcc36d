// Replacement of caldav4j's ICalendarUtils (org.osaf.caldav4j.util), written from the app's calls.
package org.osaf.caldav4j.util;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

import org.osaf.caldav4j.exceptions.CalDAV4JException;

public class ICalendarUtils {
    /** The UID of the first component that has one. */
    public static String getUIDValue(Calendar calendar) throws CalDAV4JException {
        if (calendar != null) {
            for (Object o : calendar.getComponents()) {
                Property uid = ((Component) o).getProperty(Property.UID);
                if (uid != null) {
                    return uid.getValue();
                }
            }
        }
        throw new CalDAV4JException("No UID in calendar.");
    }
}
