// The app's own iCalendar extension property X-DEAL-STATUS (the deal status code), added beside iCal4j 1.0.7;
// written from the app's calls. A parsed calendar holds it as a plain XProperty of that name.
package net.fortuna.ical4j.model.property;

public class XDeaLStatus extends XProperty {
    public static final String NAME = "X-DEAL-STATUS";

    public XDeaLStatus(String value) {
        super(NAME, value);
    }
}
