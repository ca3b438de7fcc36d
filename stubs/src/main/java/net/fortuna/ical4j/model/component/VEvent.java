// Replacement of iCal4j 1.0.7's VEvent, written from the app's calls and the library's API: the
// event component with its alarms, plus the readers of the app's X-properties (X-LABEL-ID,
// X-CATEGORY, X-DEAL-STATUS, X-MESSAGE-ID). It shadows the library's class on the class path.
package net.fortuna.ical4j.model.component;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.Validator;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XCategory;
import net.fortuna.ical4j.model.property.XDeaLStatus;
import net.fortuna.ical4j.model.property.XLabelId;
import net.fortuna.ical4j.model.property.XMessageID;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.util.PropertyValidator;

public class VEvent extends CalendarComponent {
    private ComponentList alarms;

    /** A new event, stamped now (DTSTAMP). */
    public VEvent() {
        super(VEVENT);
        alarms = new ComponentList();
        getProperties().add(new DtStamp());
    }

    public VEvent(PropertyList properties) {
        this(properties, new ComponentList());
    }

    public VEvent(PropertyList properties, ComponentList alarms) {
        super(VEVENT, properties);
        this.alarms = alarms;
    }

    public final ComponentList getAlarms() {
        return alarms;
    }

    public final DtStart getStartDate() {
        return (DtStart) getProperty(Property.DTSTART);
    }

    public final DtEnd getEndDate() {
        return (DtEnd) getProperty(Property.DTEND);
    }

    public final Duration getDuration() {
        return (Duration) getProperty(Property.DURATION);
    }

    public final Uid getUid() {
        return (Uid) getProperty(Property.UID);
    }

    public final Summary getSummary() {
        return (Summary) getProperty(Property.SUMMARY);
    }

    public final Location getLocation() {
        return (Location) getProperty(Property.LOCATION);
    }

    public final Description getDescription() {
        return (Description) getProperty(Property.DESCRIPTION);
    }

    public final XProperty getXlabel() {
        return (XProperty) getProperty(XLabelId.NAME);
    }

    public final XProperty getXcategory() {
        return (XProperty) getProperty(XCategory.NAME);
    }

    public final XProperty getXdealStatus() {
        return (XProperty) getProperty(XDeaLStatus.NAME);
    }

    public final XProperty getXmessageID() {
        return (XProperty) getProperty(XMessageID.NAME);
    }

    /** Properties first, then the alarms, inside BEGIN/END:VEVENT. */
    public final String toString() {
        return BEGIN + ':' + getName() + "\r\n" + getProperties() + getAlarms() + END + ':' + getName() + "\r\n";
    }

    /** Single-valued properties at most once, DTEND and DURATION not both, alarms valid. */
    public final void validate(boolean recurse) throws ValidationException {
        for (String name : new String[] {Property.CLASS, Property.CREATED, Property.DESCRIPTION, Property.DTSTART,
                Property.GEO, Property.LAST_MODIFIED, Property.LOCATION, Property.ORGANIZER, Property.PRIORITY,
                Property.DTSTAMP, Property.SEQUENCE, Property.STATUS, Property.SUMMARY, Property.TRANSP, Property.UID,
                Property.URL, Property.RECURRENCE_ID, Property.DTEND, Property.DURATION}) {
            PropertyValidator.getInstance().assertOneOrLess(name, getProperties());
        }
        // Unlike iCal4j's VEvent, this validate does not check that STATUS is one of TENTATIVE,
        // CONFIRMED or CANCELLED, so an event with any other status value passes here.
        if (getEndDate() != null && getDuration() != null) {
            throw new ValidationException("Property [" + Property.DTEND + "] must not occur with [" + Property.DURATION + "]");
        }
        for (Object alarm : alarms) {
            ((VAlarm) alarm).validate(recurse);
        }
        if (recurse) {
            validateProperties();
        }
    }

    /** No iTIP method-specific rules in this replacement. */
    protected Validator getValidator(Method method) {
        return EMPTY_VALIDATOR;
    }

    public boolean equals(Object arg0) {
        return arg0 instanceof VEvent && super.equals(arg0) && alarms.equals(((VEvent) arg0).getAlarms());
    }

    public int hashCode() {
        return 31 * super.hashCode() + alarms.hashCode();
    }
}
