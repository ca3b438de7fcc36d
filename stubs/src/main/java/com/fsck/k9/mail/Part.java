// Replacement of the mail engine's Part, written from the app's calls: a MIME entity with headers and a body.
package com.fsck.k9.mail;

import java.io.IOException;
import java.io.OutputStream;

public interface Part {
    Body getBody();
    void setBody(Body body) throws MessagingException;
    String[] getHeader(String name) throws MessagingException;
    void setHeader(String name, String value) throws MessagingException;
    void addHeader(String name, String value) throws MessagingException;
    void removeHeader(String name) throws MessagingException;
    String getContentType() throws MessagingException;
    String getDisposition() throws MessagingException;
    String getContentId() throws MessagingException;
    String getMimeType() throws MessagingException;
    int getSize();
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
