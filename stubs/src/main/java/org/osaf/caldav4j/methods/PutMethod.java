// Replacement of caldav4j's PutMethod (org.osaf.caldav4j.methods), written from the app's calls.
package org.osaf.caldav4j.methods;

import net.fortuna.ical4j.model.Calendar;

import org.apache.webdav.lib.methods.HttpMethod;

/**
 * PUT of one iCalendar object. The caller's If-Match or If-None-Match header decides the condition;
 * with setAllEtags(true) and no such header, "If-None-Match: *" is sent so nothing is overwritten.
 */
public class PutMethod extends HttpMethod {
    private Calendar calendar;
    private boolean allEtags;
    private boolean conditional;

    @Override
    public String getName() {
        return "PUT";
    }

    @Override
    public void addRequestHeader(String name, String value) {
        if ("If-Match".equalsIgnoreCase(name) || "If-None-Match".equalsIgnoreCase(name)) {
            conditional = true;
        }
        super.addRequestHeader(name, value);
    }

    public void setAllEtags(boolean allEtags) {
        this.allEtags = allEtags;
    }

    public void setRequestBody(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    protected String generateRequestBody() {
        if (allEtags && !conditional) {
            addRequestHeader("If-None-Match", "*");
        }
        return calendar != null ? calendar.toString() : null;
    }

    @Override
    protected String getContentType() {
        return "text/calendar; charset=UTF-8";
    }
}
