// Replacement of the WebDAV client library's Property (org.apache.webdav.lib), written from the
// app's calls.
package org.apache.webdav.lib;

/** One property returned by a PROPFIND, with the status of the propstat that held it. */
public interface Property {
    String getNamespaceURI();

    String getLocalName();

    String getPropertyAsString();

    int getStatusCode();
}
