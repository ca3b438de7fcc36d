// Replacement of caldav4j's CalDAV4JException (org.osaf.caldav4j.exceptions), written from the
// app's calls.
package org.osaf.caldav4j.exceptions;

public class CalDAV4JException extends Exception {
    public CalDAV4JException(String message) {
        super(message);
    }

    public CalDAV4JException(String message, Throwable cause) {
        super(message, cause);
    }
}
