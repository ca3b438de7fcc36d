package app.calendar.core.cache;

import app.calendar.cache.EventListenerAdapter;

/** The event edit screen's name for EventListenerAdapter. */
public class EventListener extends EventListenerAdapter {
}
