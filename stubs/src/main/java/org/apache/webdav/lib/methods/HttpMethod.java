// Replacement of the WebDAV client library's HTTP method base (org.apache.webdav.lib), written from
// the app's calls; it runs each method over Apache HttpClient 4.0.1.
package org.apache.webdav.lib.methods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * One request: a method name, a path, request headers and an optional body. execute sends it and
 * keeps the status, the response headers and the response body.
 */
public abstract class HttpMethod {
    private String path;
    private final List<Header> requestHeaders = new ArrayList<Header>();
    private int statusCode;
    private Header[] responseHeaders = new Header[0];
    private String responseBody;

    protected HttpMethod() {
    }

    protected HttpMethod(String path) {
        this.path = path;
    }

    public abstract String getName();

    /** The body sent with the request, or null for none. */
    protected String generateRequestBody() throws Exception {
        return null;
    }

    /** Called with the response body after a request completes. */
    protected void parseResponse(String body) throws Exception {
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void addRequestHeader(String name, String value) {
        requestHeaders.add(new org.apache.http.message.BasicHeader(name, value));
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Header getResponseHeader(String name) {
        for (Header h : responseHeaders) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    public String getResponseBodyAsString() {
        return responseBody;
    }

    public int execute(HttpClient client, HttpHost host) throws Exception {
        final String name = getName();
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return name;
            }
        };
        request.setURI(java.net.URI.create(path));
        // The body is built first, since building it may add a header.
        String body = generateRequestBody();
        for (Header h : requestHeaders) {
            request.addHeader(h);
        }
        if (body != null) {
            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType(getContentType());
            request.setEntity(entity);
        }
        HttpResponse response = client.execute(host, request);
        statusCode = response.getStatusLine().getStatusCode();
        responseHeaders = response.getAllHeaders();
        try {
            responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
        } catch (IOException e) {
            responseBody = null;
            throw e;
        }
        if (responseBody != null && responseBody.length() > 0) {
            parseResponse(responseBody);
        }
        return statusCode;
    }

    protected String getContentType() {
        return "text/xml; charset=UTF-8";
    }
}
