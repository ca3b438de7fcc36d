// Replacement of the mail engine's MimeMessage, written from the app's calls: headers and body of an RFC 5322 message.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javax.mail.internet.MailDateFormat;

public class MimeMessage extends Message {
    public static final String HEADER_SIGNET_ID = "SIGNET_SIGN";
    public static final String HEADER_LABELS = "X-Label-List";
    public static final String HEADER_SUBJECT_LABEL = "X-Subject-Label";

    final MimeHeader header = new MimeHeader();
    Body body;
    protected int mSize;

    public MimeMessage() { }
    public MimeMessage(InputStream in) throws MessagingException { parse(in); }

    /** Replaces headers and body with the parsed content of a raw message. */
    public void parse(InputStream in) throws MessagingException {
        header.getFields().clear();
        body = null;
        MimeConvert.parse(in, this);
    }

    // ---- headers ----
    public String[] getHeader(String name) { return header.get(name); }
    public String getFirstHeader(String name) { return header.getFirst(name); }
    public void setHeader(String name, String value) { header.set(name, value); }
    public void addHeader(String name, String value) { header.add(name, value); }
    public void removeHeader(String name) { header.remove(name); }
    public Set<String> getHeaderNames() { return header.getNames(); }
    private String decoded(String name) { String v = header.getFirst(name); return v == null ? null : MimeUtility.unfoldAndDecode(v); }

    public String getSubject() { return decoded("Subject"); }
    public void setSubject(String subject) { setHeader("Subject", subject == null ? null : MimeUtility.encodeText(subject)); }
    public Date getSentDate() {
        String d = header.getFirst("Date");
        if (d == null) return null;
        try { return new MailDateFormat().parse(MimeUtility.unfold(d)); } catch (ParseException e) { return null; }
    }
    public void setSentDate(Date date) { setHeader("Date", date == null ? null : new MailDateFormat().format(date)); }
    /** Sets the Date header when the message has none. */
    public void addSentDate(Date date) { if (header.getFirst("Date") == null) setSentDate(date); }

    private static String headerOf(RecipientType type) { return type == RecipientType.TO ? "To" : type == RecipientType.CC ? "CC" : "BCC"; }
    public Address[] getRecipients(RecipientType type) { return Address.parse(MimeUtility.unfold(join(header.get(headerOf(type))))); }
    public void setRecipients(RecipientType type, Address[] addresses) {
        setHeader(headerOf(type), addresses == null || addresses.length == 0 ? null : Address.toEncodedString(addresses));
    }
    public Address[] getFrom() { Address[] a = Address.parse(MimeUtility.unfold(join(header.get("From")))); return a.length == 0 ? Address.parse(MimeUtility.unfold(join(header.get("Sender")))) : a; }
    public void setFrom(Address from) { setHeader("From", from == null ? null : from.toEncodedString()); }
    public void setFrom(Address[] from) { setHeader("From", from == null || from.length == 0 ? null : Address.toEncodedString(from)); }
    public Address[] getReplyTo() { return Address.parse(MimeUtility.unfold(join(header.get("Reply-To")))); }
    public void setReplyTo(Address[] replyTo) { setHeader("Reply-To", replyTo == null || replyTo.length == 0 ? null : Address.toEncodedString(replyTo)); }
    private static String join(String[] v) { if (v == null) return null; StringBuilder sb = new StringBuilder(); for (String s : v) { if (sb.length() > 0) sb.append(", "); sb.append(s); } return sb.toString(); }

    /**
     * Without a Message-ID header this returns null; the real method generates an ID, stores it as
     * the header and returns it.
     */
    public String getMessageId() throws MessagingException { String id = header.getFirst("Message-ID"); return id == null ? null : id.trim(); }
    public void setMessageId(String id) { setHeader("Message-ID", id); }
    /** Gives the message a new unique Message-ID. */
    public void generateMessageId(String domain) { setMessageId("<" + UUID.randomUUID() + "@" + (domain == null ? "localhost" : domain) + ">"); }
    public void setInReplyTo(String inReplyTo) { setHeader("In-Reply-To", inReplyTo); }
    public String[] getReferences() { String r = header.getFirst("References"); return r == null ? null : MimeUtility.unfold(r).trim().split("\\s+"); }
    public void setReferences(String references) { setHeader("References", references); }
    public String getLabelList() { return decoded(HEADER_LABELS); }
    public String getSignetId() { return header.getFirst(HEADER_SIGNET_ID); }
    public void setSignetId(String id) { setHeader(HEADER_SIGNET_ID, id); }
    public String getXSubjectLabel() { return decoded(HEADER_SUBJECT_LABEL); }

    // ---- part ----
    public Body getBody() { return body; }
    /**
     * MIME-Version is set here only for a Multipart, and a TextBody sets Content-Type only when
     * none exists and sets no transfer encoding; the real class sets MIME-Version for every body
     * and, for a TextBody, always sets charset=utf-8 and quoted-printable.
     */
    public void setBody(Body body) {
        this.body = body;
        if (body instanceof Multipart) {
            ((Multipart) body).setParent(this);
            setHeader("Content-Type", ((Multipart) body).getContentType());
            setHeader("MIME-Version", "1.0");
        } else if (body instanceof TextBody && header.getFirst("Content-Type") == null) {
            setHeader("Content-Type", "text/plain; charset=utf-8");
        }
    }
    public String getContentType() { String ct = header.getFirst("Content-Type"); return ct == null ? "text/plain" : ct; }
    public String getDisposition() { return header.getFirst("Content-Disposition"); }
    public String getContentId() { return null; }
    public String getMimeType() { return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(); }
    public int getSize() { return mSize; }
    public void setSize(int size) { mSize = size; }
    public void writeTo(OutputStream out) throws IOException, MessagingException { MimeConvert.writeTo(this, out); }
}
