// Replacement of caldav4j's CalDAVReportRequest (org.osaf.caldav4j.model.request), written from the
// app's calls.
package org.osaf.caldav4j.model.request;

/** The XML body of a REPORT request. */
public interface CalDAVReportRequest {
    String toXML();
}
