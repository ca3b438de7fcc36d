// Replacement of the WebDAV client library's PropFindMethod (org.apache.webdav.lib.methods),
// written from the app's calls.
package org.apache.webdav.lib.methods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.properties.PropertyFactory;
import org.w3c.dom.Element;

/**
 * PROPFIND with a Depth header. Type 0 asks for the names given to setPropertyNames; any other type
 * asks for all properties.
 */
public class PropFindMethod extends XMLResponseMethodBase {
    private final int type;
    private List<PropertyName> propertyNames = new ArrayList<PropertyName>();

    public PropFindMethod(String path, int depth, int type) {
        super(path);
        this.type = type;
        addRequestHeader("Depth", depth < 0 ? "infinity" : String.valueOf(depth));
    }

    @Override
    public String getName() {
        return "PROPFIND";
    }

    public void setPropertyNames(Enumeration<PropertyName> names) {
        propertyNames = Collections.list(names);
    }

    @Override
    protected String generateRequestBody() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><D:propfind xmlns:D=\"DAV:\">");
        // In the WebDAV library, type 2 sends DAV:propname to ask only for property names. Here
        // every nonzero type, including 2, sends DAV:allprop.
        if (type != 0) {
            sb.append("<D:allprop/>");
        } else {
            sb.append("<D:prop>");
            int i = 0;
            for (PropertyName name : propertyNames) {
                if ("DAV:".equals(name.getNamespaceURI())) {
                    sb.append("<D:").append(name.getLocalName()).append("/>");
                } else {
                    sb.append("<x").append(i).append(':').append(name.getLocalName()).append(" xmlns:x").append(i)
                            .append("=\"").append(name.getNamespaceURI()).append("\"/>");
                }
                i++;
            }
            sb.append("</D:prop>");
        }
        return sb.append("</D:propfind>").toString();
    }

    /** The properties found (2xx) for the resource at href, or null when the reply has no such resource. */
    public Enumeration<Property> getResponseProperties(String href) {
        for (ResponseEntity entity : getResponseEntities()) {
            if (entity.href != null && sameHref(entity.href, href)) {
                List<Property> props = new ArrayList<Property>();
                for (PropStat ps : entity.propStats) {
                    if (ps.status / 100 == 2) {
                        for (Element e : ps.properties) {
                            props.add(PropertyFactory.create(e, ps.status));
                        }
                    }
                }
                return Collections.enumeration(props);
            }
        }
        return null;
    }
}
