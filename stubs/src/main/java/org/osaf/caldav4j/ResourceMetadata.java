// Replacement of caldav4j's ResourceMetadata (org.osaf.caldav4j), written from the app's calls.
package org.osaf.caldav4j;

/** Href and ETag of one calendar resource. */
public class ResourceMetadata {
    private String href;
    private String etag;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getETag() {
        return etag;
    }

    public void setETag(String etag) {
        this.etag = etag;
    }
}
