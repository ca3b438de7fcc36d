// Replacement of the mail engine's MimeMultipart, written from the app's calls.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MimeMultipart extends Multipart {
    private String subType = "mixed";
    private final String boundary = "----=_Part_" + Long.toHexString(System.nanoTime()) + "_" + Integer.toHexString((int) (Math.random() * 0x7fffffff));

    public MimeMultipart() { }
    public void setSubType(String subType) { this.subType = subType; }
    public String getSubType() { return subType; }
    public String getContentType() { return "multipart/" + subType + "; boundary=\"" + boundary + "\""; }
    public String getBoundary() { return boundary; }

    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { writeTo(out); } catch (IOException e) { throw new MessagingException("Unable to write multipart", e); }
        return new ByteArrayInputStream(out.toByteArray());
    }
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        try { MimeConvert.toJavax(this).writeTo(out); } catch (javax.mail.MessagingException e) { throw new MessagingException(e.getMessage(), e); }
    }
}
