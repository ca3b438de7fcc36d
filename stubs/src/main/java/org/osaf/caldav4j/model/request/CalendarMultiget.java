// Replacement of caldav4j's CalendarMultiget (org.osaf.caldav4j.model.request), written from the
// app's calls.
package org.osaf.caldav4j.model.request;

import java.util.ArrayList;
import java.util.List;

/** CALDAV:calendar-multiget for a list of hrefs. */
public class CalendarMultiget extends PropRequest {
    private List<String> hrefs = new ArrayList<String>();

    public CalendarMultiget(String caldavPrefix, String davPrefix) {
        super(caldavPrefix, davPrefix);
    }

    public void setHrefs(List<String> hrefs) {
        this.hrefs = new ArrayList<String>(hrefs);
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><");
        sb.append(caldavPrefix).append(":calendar-multiget").append(namespaces()).append('>');
        appendProp(sb);
        for (String href : hrefs) {
            sb.append('<').append(davPrefix).append(":href>").append(escape(href)).append("</").append(davPrefix).append(":href>");
        }
        return sb.append("</").append(caldavPrefix).append(":calendar-multiget>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
