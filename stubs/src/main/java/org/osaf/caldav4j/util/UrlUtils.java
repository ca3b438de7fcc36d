// Replacement of caldav4j's UrlUtils (org.osaf.caldav4j.util), written from the app's calls.
package org.osaf.caldav4j.util;

import org.apache.http.Header;
import org.apache.webdav.lib.methods.HttpMethod;

public class UrlUtils {
    /** The trimmed value of a response header, or null when the reply had none. */
    public static String getHeaderPrettyValue(HttpMethod method, String headerName) {
        Header h = method.getResponseHeader(headerName);
        return h != null && h.getValue() != null ? h.getValue().trim() : null;
    }
}
