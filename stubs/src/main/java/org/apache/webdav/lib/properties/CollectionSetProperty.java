// Replacement of the WebDAV client library's CollectionSetProperty (org.apache.webdav.lib.properties),
// written from the app's calls.
package org.apache.webdav.lib.properties;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A property holding a set of collection hrefs (such as calendar-home-set). */
public class CollectionSetProperty extends BaseProperty {
    public CollectionSetProperty(Element element, int statusCode) {
        super(element, statusCode);
    }

    public List<String> getHrefs() {
        List<String> hrefs = new ArrayList<String>();
        NodeList list = element.getElementsByTagNameNS("DAV:", "href");
        for (int i = 0; i < list.getLength(); i++) {
            hrefs.add(list.item(i).getTextContent().trim());
        }
        return hrefs;
    }

    @Override
    public String getPropertyAsString() {
        List<String> hrefs = getHrefs();
        return hrefs.isEmpty() ? super.getPropertyAsString() : hrefs.get(0);
    }
}
