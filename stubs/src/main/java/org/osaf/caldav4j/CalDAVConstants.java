// Replacement of caldav4j's CalDAVConstants (org.osaf.caldav4j), written from the app's calls.
package org.osaf.caldav4j;

/** Namespaces and the property names the app asks for. */
public interface CalDAVConstants {
    String NS_DAV = "DAV:";
    String NS_CALDAV = "urn:ietf:params:xml:ns:caldav";
    /** DAV:getetag */
    String PROP_GETETAG = "getetag";
}
