// The app's own iCalendar extension property X-LABEL-ID (the label id), added beside iCal4j 1.0.7;
// written from the app's calls. A parsed calendar holds it as a plain XProperty of that name.
package net.fortuna.ical4j.model.property;

public class XLabelId extends XProperty {
    public static final String NAME = "X-LABEL-ID";

    public XLabelId(String value) {
        super(NAME, value);
    }
}
