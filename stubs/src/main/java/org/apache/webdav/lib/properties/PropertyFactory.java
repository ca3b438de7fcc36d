// Replacement of the WebDAV client library's PropertyFactory (org.apache.webdav.lib.properties),
// written from the app's calls.
package org.apache.webdav.lib.properties;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.webdav.lib.Property;
import org.w3c.dom.Element;

/** Maps a property name to the class that reads it; unregistered names become BaseProperty. */
public class PropertyFactory {
    private static final Map<String, Class<? extends BaseProperty>> classes = new HashMap<String, Class<? extends BaseProperty>>();

    public static synchronized void register(String namespaceURI, String localName,
            Class<? extends BaseProperty> cls) throws Exception {
        // The class must take (Element, int), as create calls it.
        cls.getConstructor(Element.class, int.class);
        classes.put(namespaceURI + " " + localName, cls);
    }

    public static synchronized Property create(Element element, int statusCode) {
        Class<? extends BaseProperty> cls = classes.get(element.getNamespaceURI() + " " + element.getLocalName());
        if (cls != null) {
            try {
                Constructor<? extends BaseProperty> c = cls.getConstructor(Element.class, int.class);
                return c.newInstance(element, statusCode);
            } catch (Exception e) {
                // falls back to a plain property
            }
        }
        return new BaseProperty(element, statusCode);
    }
}
