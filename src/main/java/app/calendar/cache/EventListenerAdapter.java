package app.calendar.cache;

import app.calendar.CalendarCallback;
import app.calendar.CalendarItem;
import app.calendar.exception.CalendarException;

/**
 * An adapter class for {@link CalendarCallback}. 
 * Extend this class to listen to only a few calendar events.
 */
public class EventListenerAdapter implements CalendarCallback {

    /**
     * Every method is empty, so a subclass overrides only the events it handles and the rest do
     * nothing.
     */
    @Override
    public void onItemAdded(CalendarItem item, CalendarException exception) {
    }

    @Override
    public void onItemUpdated(CalendarItem item, CalendarException exception) {
    }

    @Override
    public void onItemDeleted(CalendarItem item, CalendarException exception) {
    }

    @Override
    public void onSyncFailed(CalendarItem item, CalendarException exception) {
    }

}
