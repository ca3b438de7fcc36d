// Replacement of caldav4j's DeleteMethod (org.osaf.caldav4j.methods), written from the app's calls.
package org.osaf.caldav4j.methods;

import org.apache.webdav.lib.methods.HttpMethod;

/** DELETE of one resource path. */
public class DeleteMethod extends HttpMethod {
    public DeleteMethod(String path) {
        super(path);
    }

    @Override
    public String getName() {
        return "DELETE";
    }
}
