// The app's own iCalendar extension property X-MESSAGE-ID (the id of the mail the event came from), added beside iCal4j 1.0.7;
// written from the app's calls. A parsed calendar holds it as a plain XProperty of that name.
package net.fortuna.ical4j.model.property;

public class XMessageID extends XProperty {
    public static final String NAME = "X-MESSAGE-ID";

    public XMessageID(String value) {
        super(NAME, value);
    }
}
