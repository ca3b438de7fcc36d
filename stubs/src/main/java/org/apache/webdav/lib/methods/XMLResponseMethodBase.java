// Replacement of the WebDAV client library's XMLResponseMethodBase (org.apache.webdav.lib.methods),
// written from the app's calls: it reads a 207 multistatus reply.
package org.apache.webdav.lib.methods;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A method whose reply is a DAV:multistatus; each DAV:response becomes a ResponseEntity. */
public abstract class XMLResponseMethodBase extends HttpMethod {
    private final List<ResponseEntity> responses = new ArrayList<ResponseEntity>();
    private String syncToken;

    protected XMLResponseMethodBase() {
    }

    protected XMLResponseMethodBase(String path) {
        super(path);
    }

    /** One propstat: its status and the property elements under its DAV:prop. */
    public static class PropStat {
        public int status;
        public final List<Element> properties = new ArrayList<Element>();
    }

    /** One DAV:response: its href, its own status (0 when absent) and its propstats. */
    public static class ResponseEntity {
        public String href;
        public int status;
        public final List<PropStat> propStats = new ArrayList<PropStat>();

        /** The first property with this name in a 2xx propstat, or null. */
        public Element findProperty(String namespaceURI, String localName) {
            for (PropStat ps : propStats) {
                if (ps.status / 100 != 2) {
                    continue;
                }
                for (Element e : ps.properties) {
                    if (localName.equals(e.getLocalName()) && namespaceURI.equals(e.getNamespaceURI())) {
                        return e;
                    }
                }
            }
            return null;
        }

        /** The response status, or else that of its first propstat. */
        public int getStatusCode() {
            if (status != 0 || propStats.isEmpty()) {
                return status;
            }
            return propStats.get(0).status;
        }
    }

    protected List<ResponseEntity> getResponseEntities() {
        return responses;
    }

    /** The DAV:sync-token of the multistatus, or null. */
    public String getSyncToken() {
        return syncToken;
    }

    @Override
    protected void parseResponse(String body) throws Exception {
        responses.clear();
        syncToken = null;
        if (getStatusCode() != 207) {
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!isDav(n, "response") && !isDav(n, "sync-token")) {
                continue;
            }
            if (isDav(n, "sync-token")) {
                syncToken = n.getTextContent().trim();
                continue;
            }
            ResponseEntity entity = new ResponseEntity();
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (isDav(c, "href")) {
                    entity.href = c.getTextContent().trim();
                } else if (isDav(c, "status")) {
                    entity.status = parseStatus(c.getTextContent());
                } else if (isDav(c, "propstat")) {
                    PropStat ps = new PropStat();
                    for (Node p = c.getFirstChild(); p != null; p = p.getNextSibling()) {
                        if (isDav(p, "status")) {
                            ps.status = parseStatus(p.getTextContent());
                        } else if (isDav(p, "prop")) {
                            for (Node e = p.getFirstChild(); e != null; e = e.getNextSibling()) {
                                if (e instanceof Element) {
                                    ps.properties.add((Element) e);
                                }
                            }
                        }
                    }
                    entity.propStats.add(ps);
                }
            }
            responses.add(entity);
        }
    }

    /** Compares two hrefs as decoded paths, ignoring a host part and a trailing slash. */
    protected static boolean sameHref(String a, String b) {
        return normalize(a).equals(normalize(b));
    }

    private static String normalize(String href) {
        try {
            if (href.startsWith("http://") || href.startsWith("https://")) {
                href = new java.net.URI(href).getRawPath();
            }
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // compared as given
        }
        return href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
    }

    private static boolean isDav(Node n, String localName) {
        return n instanceof Element && "DAV:".equals(n.getNamespaceURI()) && localName.equals(n.getLocalName());
    }

    /** "HTTP/1.1 404 Not Found" gives 404. */
    private static int parseStatus(String line) {
        String[] parts = line.trim().split(" ");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
