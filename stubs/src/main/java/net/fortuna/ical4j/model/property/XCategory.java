// The app's own iCalendar extension property X-CATEGORY (the category code), added beside iCal4j 1.0.7;
// written from the app's calls. A parsed calendar holds it as a plain XProperty of that name.
package net.fortuna.ical4j.model.property;

public class XCategory extends XProperty {
    public static final String NAME = "X-CATEGORY";

    public XCategory(String value) {
        super(NAME, value);
    }
}
