// Replacement of the WebDAV client library's BaseProperty (org.apache.webdav.lib.properties),
// written from the app's calls.
package org.apache.webdav.lib.properties;

import org.apache.webdav.lib.Property;
import org.w3c.dom.Element;

/** A property read from its XML element; its string value is the element's text. */
public class BaseProperty implements Property {
    protected final Element element;
    private final int statusCode;

    public BaseProperty(Element element, int statusCode) {
        this.element = element;
        this.statusCode = statusCode;
    }

    public String getNamespaceURI() {
        return element.getNamespaceURI();
    }

    public String getLocalName() {
        return element.getLocalName();
    }

    public String getPropertyAsString() {
        return element.getTextContent().trim();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
