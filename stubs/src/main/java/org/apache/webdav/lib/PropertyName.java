// Replacement of the WebDAV client library's PropertyName (org.apache.webdav.lib), written from the
// app's calls.
package org.apache.webdav.lib;

/** A WebDAV property name: namespace URI and local name. */
public class PropertyName {
    private final String namespaceURI;
    private final String localName;

    public PropertyName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }
}
