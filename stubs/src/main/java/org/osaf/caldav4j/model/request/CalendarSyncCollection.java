// Replacement of caldav4j's sync-collection request (org.osaf.caldav4j.model.request), written
// from the app's calls (RFC 6578).
package org.osaf.caldav4j.model.request;

/** DAV:sync-collection from a sync token, depth 1. */
public class CalendarSyncCollection extends PropRequest {
    private String syncToken;

    public CalendarSyncCollection(String caldavPrefix, String davPrefix) {
        super(caldavPrefix, davPrefix);
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><");
        sb.append(davPrefix).append(":sync-collection").append(namespaces()).append('>');
        sb.append('<').append(davPrefix).append(":sync-token>")
                .append(syncToken != null ? CalendarMultiget.escape(syncToken) : "")
                .append("</").append(davPrefix).append(":sync-token>");
        sb.append('<').append(davPrefix).append(":sync-level>1</").append(davPrefix).append(":sync-level>");
        appendProp(sb);
        return sb.append("</").append(davPrefix).append(":sync-collection>").toString();
    }
}
