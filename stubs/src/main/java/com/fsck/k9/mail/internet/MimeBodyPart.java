// Replacement of the mail engine's MimeBodyPart, written from the app's calls.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;

import java.io.IOException;
import java.io.OutputStream;

public class MimeBodyPart extends BodyPart {
    final MimeHeader header = new MimeHeader();
    Body body;
    private int size;

    public MimeBodyPart() { }
    public MimeBodyPart(Body body) { this(body, null); }
    public MimeBodyPart(Body body, String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("multipart/")) setHeader("Content-Type", mimeType);
            else if (body instanceof TextBody && !mimeType.contains("charset")) setHeader("Content-Type", mimeType + "; charset=utf-8");
            else setHeader("Content-Type", mimeType);
        }
        setBody(body);
    }

    public Body getBody() { return body; }
    /**
     * A TextBody changes no header here, while the real class sets Content-Type with charset=utf-8
     * and Content-Transfer-Encoding quoted-printable; here the charset comes only from the
     * constructor and the encoding from MimeConvert when the part is written.
     */
    public void setBody(Body body) {
        this.body = body;
        if (body instanceof Multipart) {
            ((Multipart) body).setParent(this);
            setHeader("Content-Type", ((Multipart) body).getContentType());
        }
    }
    public String[] getHeader(String name) throws MessagingException { return header.get(name); }
    public String getFirstHeader(String name) { return header.getFirst(name); }
    public void setHeader(String name, String value) { header.set(name, value); }
    public void addHeader(String name, String value) { header.add(name, value); }
    public void removeHeader(String name) { header.remove(name); }
    public java.util.Set<String> getHeaderNames() { return header.getNames(); }
    public String getContentType() { String ct = header.getFirst("Content-Type"); return ct == null ? "text/plain" : ct; }
    public String getDisposition() { return header.getFirst("Content-Disposition"); }
    public String getContentId() {
        String id = header.getFirst("Content-ID");
        if (id == null) return null;
        int lt = id.indexOf('<'), gt = id.lastIndexOf('>');
        return lt >= 0 && gt > lt ? id.substring(lt + 1, gt) : id;
    }
    public String getMimeType() { return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(); }
    public boolean isMimeType(String mimeType) { return getMimeType().equals(mimeType); }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public void writeTo(OutputStream out) throws IOException, MessagingException { MimeConvert.writeTo(this, out); }
}
