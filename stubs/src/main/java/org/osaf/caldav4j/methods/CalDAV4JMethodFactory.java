// Replacement of caldav4j's CalDAV4JMethodFactory (org.osaf.caldav4j.methods), written from the
// app's calls.
package org.osaf.caldav4j.methods;

/** Creates the methods the client sends. */
public class CalDAV4JMethodFactory {
    public CalDAVReportMethod createCalDAVReportMethod() {
        return new CalDAVReportMethod();
    }

    public PutMethod createPutMethod() {
        return new PutMethod();
    }
}
