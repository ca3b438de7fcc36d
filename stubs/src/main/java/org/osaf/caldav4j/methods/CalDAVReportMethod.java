// Replacement of caldav4j's CalDAVReportMethod (org.osaf.caldav4j.methods), written from the app's
// calls.
package org.osaf.caldav4j.methods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.osaf.caldav4j.model.request.CalDAVReportRequest;
import org.osaf.caldav4j.model.request.CalendarSyncCollection;
import org.osaf.caldav4j.model.response.CalDAVResponse;

/** REPORT with a calendar-query, calendar-multiget or sync-collection body. */
public class CalDAVReportMethod extends XMLResponseMethodBase {
    private CalDAVReportRequest reportRequest;

    @Override
    public String getName() {
        return "REPORT";
    }

    /** Query and multiget reports look one level down (Depth 1); sync-collection sends no Depth. */
    public void setReportRequest(CalDAVReportRequest reportRequest) {
        this.reportRequest = reportRequest;
        if (!(reportRequest instanceof CalendarSyncCollection)) {
            addRequestHeader("Depth", "1");
        }
    }

    @Override
    protected String generateRequestBody() {
        return reportRequest != null ? reportRequest.toXML() : null;
    }

    public Enumeration<CalDAVResponse> getResponses() {
        List<CalDAVResponse> list = new ArrayList<CalDAVResponse>();
        for (ResponseEntity entity : getResponseEntities()) {
            list.add(new CalDAVResponse(entity));
        }
        return Collections.enumeration(list);
    }
}
