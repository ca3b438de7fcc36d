/*
 * Forwards each overridden HttpURLConnection method one-for-one to the wrapped connection. Request
 * setup, connecting, streams, response codes and headers therefore all act on that connection. No
 * recording happens here. State inherited from the superclass, such as its connected flag, keeps
 * its initial value because no overridden method touches it. Callers use the wrapper exactly as
 * they would the wrapped connection and in the same order: set properties and flags before connect
 * or getOutputStream, then read the response.
 */
package com.cn21.ued.apm.instrumentation;

import java.net.HttpURLConnection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that passes every call to the connection it wraps (HttpInstrumentation
 * hands these out in place of the app's connections).
 */
public class HttpConnectionWrapper extends HttpURLConnection {
    /**
     * The real connection, which does the network work and holds all request and response state.
     */
    private final HttpURLConnection c;

    public HttpConnectionWrapper(HttpURLConnection connection) {
        // The superclass needs a URL, but this one only seeds the inherited field; getURL below
        // reads from the wrapped connection instead.
        super(connection.getURL());
        c = connection;
    }

    /**
     * Failures such as an unknown host or a timeout come straight through from the wrapped
     * connection unchanged.
     */
    @Override public void connect() throws IOException { c.connect(); }
    @Override public void disconnect() { c.disconnect(); }
    @Override public boolean usingProxy() { return c.usingProxy(); }
    /**
     * These are the wrapped connection's own streams, so reading or closing them affects it
     * directly. Nothing here counts bytes.
     */
    @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
    @Override public InputStream getErrorStream() { return c.getErrorStream(); }
    /**
     * As on the wrapped connection, this call may itself connect and send the request if that has
     * not happened yet.
     */
    @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
    @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
    @Override public String getRequestMethod() { return c.getRequestMethod(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
    @Override public void setChunkedStreamingMode(int chunkLength) { c.setChunkedStreamingMode(chunkLength); }
    /**
     * Both the int and long overloads are forwarded separately, so each length reaches the
     * matching method of the wrapped connection.
     */
    @Override public void setFixedLengthStreamingMode(int contentLength) { c.setFixedLengthStreamingMode(contentLength); }
    @Override public void setFixedLengthStreamingMode(long contentLength) { c.setFixedLengthStreamingMode(contentLength); }
    @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
    /**
     * Lookups by name and by index both read the wrapped connection's response headers.
     */
    @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
    @Override public long getHeaderFieldDate(String name, long defaultValue) { return c.getHeaderFieldDate(name, defaultValue); }
    @Override public int getHeaderFieldInt(String name, int defaultValue) { return c.getHeaderFieldInt(name, defaultValue); }
    @Override public int getContentLength() { return c.getContentLength(); }
    @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
    @Override public String getContentType() { return c.getContentType(); }
    @Override public String getContentEncoding() { return c.getContentEncoding(); }
    @Override public long getDate() { return c.getDate(); }
    @Override public long getExpiration() { return c.getExpiration(); }
    @Override public long getLastModified() { return c.getLastModified(); }
    @Override public Object getContent() throws IOException { return c.getContent(); }
    /**
     * Returns the wrapped connection's current URL, not the one captured by the constructor.
     */
    @Override public URL getURL() { return c.getURL(); }
    @Override public Permission getPermission() throws IOException { return c.getPermission(); }
    /**
     * Timeouts live only on the wrapped connection, so set them before connect, just as on it.
     */
    @Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return c.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return c.getReadTimeout(); }
    /**
     * The input and output flags are read and set on the wrapped connection. A POST body therefore
     * needs setDoOutput(true) here before getOutputStream, as it would on the wrapped connection.
     */
    @Override public void setDoInput(boolean doInput) { c.setDoInput(doInput); }
    @Override public boolean getDoInput() { return c.getDoInput(); }
    @Override public void setDoOutput(boolean doOutput) { c.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return c.getDoOutput(); }
    @Override public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return c.getUseCaches(); }
    @Override public void setDefaultUseCaches(boolean useCaches) { c.setDefaultUseCaches(useCaches); }
    @Override public boolean getDefaultUseCaches() { return c.getDefaultUseCaches(); }
    @Override public void setIfModifiedSince(long ifModifiedSince) { c.setIfModifiedSince(ifModifiedSince); }
    @Override public long getIfModifiedSince() { return c.getIfModifiedSince(); }
    @Override public void setAllowUserInteraction(boolean allow) { c.setAllowUserInteraction(allow); }
    @Override public boolean getAllowUserInteraction() { return c.getAllowUserInteraction(); }
    /**
     * Prints the wrapped connection's text, so logs show it rather than the wrapper.
     */
    @Override public String toString() { return c.toString(); }
}
