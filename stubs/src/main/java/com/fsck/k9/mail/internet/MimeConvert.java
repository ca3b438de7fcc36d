// Replacement of the mail engine's MIME serialisation, written for the app's calls: converts the engine's parts to and from javax.mail parts, which parse and write the wire format.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.Session;

public final class MimeConvert {
    private MimeConvert() { }
    public static final Session SESSION = Session.getInstance(new Properties());

    /** A javax message that keeps the Message-ID it was given. */
    static class KeepIdMessage extends javax.mail.internet.MimeMessage {
        KeepIdMessage() { super(SESSION); }
        @Override protected void updateMessageID() throws javax.mail.MessagingException {
            if (getHeader("Message-ID") == null) super.updateMessageID();
        }
    }

    public static javax.mail.internet.MimeMessage toJavax(MimeMessage m) throws MessagingException {
        try {
            KeepIdMessage jm = new KeepIdMessage();
            fill(m, jm);
            jm.saveChanges();
            return jm;
        } catch (javax.mail.MessagingException e) { throw new MessagingException("Unable to build message: " + e.getMessage(), e); }
    }

    public static javax.mail.internet.MimeMultipart toJavax(final MimeMultipart mp) throws javax.mail.MessagingException, MessagingException {
        javax.mail.internet.MimeMultipart jmp = new javax.mail.internet.MimeMultipart(mp.getSubType()) {
            { contentType = mp.getContentType(); }
        };
        for (int i = 0; i < mp.getCount(); i++) {
            javax.mail.internet.MimeBodyPart jp = new javax.mail.internet.MimeBodyPart();
            fill(mp.getBodyPart(i), jp);
            jmp.addBodyPart(jp);
        }
        return jmp;
    }

    private static void fill(Part p, javax.mail.internet.MimePart jp) throws javax.mail.MessagingException, MessagingException {
        Body body = p.getBody();
        for (String[] f : headers(p).getFields()) {
            if (body instanceof Multipart && f[0].equalsIgnoreCase("Content-Type")) continue;
            jp.addHeader(f[0], f[1]);
        }
        if (body instanceof MimeMultipart) {
            jp.setContent(toJavax((MimeMultipart) body));
            jp.setHeader("Content-Type", ((MimeMultipart) body).getContentType());
        } else if (body instanceof TextBody) {
            String ct = p.getContentType();
            if (ct == null) ct = "text/plain";
            String cs = MimeUtility.getHeaderParameter(ct, "charset");
            if (cs == null) { cs = "UTF-8"; ct = ct + "; charset=UTF-8"; jp.setHeader("Content-Type", ct); }
            byte[] bytes;
            try { bytes = ((TextBody) body).getText().getBytes(javax.mail.internet.MimeUtility.javaCharset(cs)); }
            catch (java.io.UnsupportedEncodingException e) { bytes = ((TextBody) body).getText().getBytes(java.nio.charset.StandardCharsets.UTF_8); }
            jp.setDataHandler(new DataHandler(new BytesSource(bytes, ct)));
            if (jp.getHeader("Content-Transfer-Encoding") == null) jp.setHeader("Content-Transfer-Encoding", "quoted-printable");
        } else if (body != null) {
            String ct = p.getContentType() == null ? "application/octet-stream" : p.getContentType();
            jp.setDataHandler(new DataHandler(new BodySource(body, ct)));
            if (jp.getHeader("Content-Transfer-Encoding") == null) jp.setHeader("Content-Transfer-Encoding", "base64");
        } else {
            jp.setDataHandler(new DataHandler(new BytesSource(new byte[0], p.getContentType() == null ? "text/plain" : p.getContentType())));
        }
    }

    static MimeHeader headers(Part p) {
        if (p instanceof MimeMessage) return ((MimeMessage) p).header;
        if (p instanceof MimeBodyPart) return ((MimeBodyPart) p).header;
        return new MimeHeader();
    }

    public static void writeTo(Part p, OutputStream out) throws IOException, MessagingException {
        try {
            if (p instanceof MimeMessage) { toJavax((MimeMessage) p).writeTo(out); return; }
            javax.mail.internet.MimeBodyPart jp = new javax.mail.internet.MimeBodyPart();
            fill(p, jp);
            jp.writeTo(out);
        } catch (javax.mail.MessagingException e) { throw new MessagingException(e.getMessage(), e); }
    }

    /** Parses a raw message into the engine's model; bodies are kept decoded. */
    public static void parse(InputStream in, MimeMessage target) throws MessagingException {
        try {
            javax.mail.internet.MimeMessage jm = new javax.mail.internet.MimeMessage(SESSION, in);
            read(jm, target);
        } catch (javax.mail.MessagingException e) { throw new MessagingException("Unable to parse message: " + e.getMessage(), e); }
        catch (IOException e) { throw new MessagingException("Unable to read message", e); }
    }

    public static void read(javax.mail.Part jp, Part target) throws javax.mail.MessagingException, IOException, MessagingException {
        MimeHeader h = headers(target);
        for (Enumeration<?> e = jp.getAllHeaders(); e.hasMoreElements(); ) {
            Header hd = (Header) e.nextElement();
            h.add(hd.getName(), MimeUtility.unfold(hd.getValue()));
        }
        if (jp.isMimeType("multipart/*")) {
            Object c = jp.getContent();
            if (c instanceof javax.mail.Multipart) {
                javax.mail.Multipart jmp = (javax.mail.Multipart) c;
                MimeMultipart mp = new MimeMultipart();
                String sub = new javax.mail.internet.ContentType(jp.getContentType()).getSubType();
                mp.setSubType(sub);
                for (int i = 0; i < jmp.getCount(); i++) {
                    MimeBodyPart bp = new MimeBodyPart();
                    read(jmp.getBodyPart(i), bp);
                    mp.addBodyPart(bp);
                }
                setBody(target, mp);
                target.setHeader("Content-Type", mp.getContentType());
                return;
            }
        }
        String disp = jp.getDisposition();
        // Text parts that are not attachments become a TextBody here, whereas the real parser
        // stores every leaf body, text included, as a BinaryTempFileBody.
        if (jp.isMimeType("text/*") && !javax.mail.Part.ATTACHMENT.equalsIgnoreCase(disp)) {
            String cs = MimeUtility.getHeaderParameter(jp.getContentType(), "charset");
            byte[] raw = readAll(jp.getInputStream());
            String text;
            try { text = new String(raw, cs == null ? "US-ASCII" : javax.mail.internet.MimeUtility.javaCharset(cs)); }
            catch (java.io.UnsupportedEncodingException ex) { text = new String(raw, java.nio.charset.StandardCharsets.UTF_8); }
            setBody(target, new TextBody(text));
        } else {
            BinaryTempFileBody b = new BinaryTempFileBody();
            OutputStream out = b.getOutputStream();
            InputStream in = jp.getInputStream();
            try { MimeUtility.copy(in, out); } finally { out.close(); in.close(); }
            setBody(target, b);
        }
    }

    private static void setBody(Part p, Body b) {
        if (p instanceof MimeMessage) ((MimeMessage) p).body = b;
        else if (p instanceof MimeBodyPart) ((MimeBodyPart) p).body = b;
        if (b instanceof Multipart) ((Multipart) b).setParent(p);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { MimeUtility.copy(in, out); } finally { in.close(); }
        return out.toByteArray();
    }

    static final class BytesSource implements DataSource {
        private final byte[] bytes; private final String type;
        BytesSource(byte[] b, String t) { bytes = b; type = t; }
        public InputStream getInputStream() { return new java.io.ByteArrayInputStream(bytes); }
        public OutputStream getOutputStream() throws IOException { throw new IOException("read only"); }
        public String getContentType() { return type; }
        public String getName() { return "bytes"; }
    }

    static final class BodySource implements DataSource {
        private final Body body; private final String type;
        BodySource(Body b, String t) { body = b; type = t; }
        public InputStream getInputStream() throws IOException {
            try { return body.getInputStream(); } catch (MessagingException e) { throw new IOException(e.getMessage(), e); }
        }
        public OutputStream getOutputStream() throws IOException { throw new IOException("read only"); }
        public String getContentType() { return type; }
        public String getName() { return "body"; }
    }
}
