// Replacement of the mail engine's MimeUtility, written from the app's calls: header values, MIME types and text extraction.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import android.webkit.MimeTypeMap;

public class MimeUtility {
    public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";

    public static String unfold(String s) { return s == null ? null : s.replaceAll("\r|\n", ""); }
    public static String decode(String s) {
        if (s == null) return null;
        try { return javax.mail.internet.MimeUtility.decodeText(s); } catch (UnsupportedEncodingException e) { return s; }
    }
    public static String unfoldAndDecode(String s) { return decode(unfold(s)); }
    static String encodeText(String s) {
        try { return javax.mail.internet.MimeUtility.encodeText(s, "UTF-8", null); } catch (UnsupportedEncodingException e) { return s; }
    }

    /**
     * With a null name returns the value before the first ';'; otherwise the named parameter
     * (quotes removed, RFC 2231 values decoded), or null.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) return null;
        String[] parts = unfold(header).split(";");
        if (name == null) return parts[0].trim();
        String lname = name.toLowerCase(Locale.US);
        for (String p : parts) {
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String key = p.substring(0, eq).trim().toLowerCase(Locale.US);
            String v = p.substring(eq + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
            if (key.equals(lname)) return v;
            if (key.equals(lname + "*")) {
                int q = v.indexOf('\'', v.indexOf('\'') + 1);
                String cs = v.indexOf('\'') > 0 ? v.substring(0, v.indexOf('\'')) : "UTF-8";
                try { return java.net.URLDecoder.decode(v.substring(q + 1).replace("+", "%2B"), cs); } catch (Exception e) { return v; }
            }
        }
        return null;
    }

    /** The first part (depth first) whose MIME type matches, or null. */
    public static Part findFirstPartByMimeType(Part part, String mimeType) throws MessagingException {
        if (part.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) part.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                Part p = findFirstPartByMimeType(mp.getBodyPart(i), mimeType);
                if (p != null) return p;
            }
        } else if (mimeTypeMatches(part.getMimeType(), mimeType)) {
            return part;
        }
        return null;
    }

    /** Text of a text part, or null for other parts. */
    public static String getTextFromPart(Part part) {
        try {
            if (part == null || part.getBody() == null) return null;
            Body b = part.getBody();
            if (b instanceof TextBody) return ((TextBody) b).getText();
            if (!mimeTypeMatches(part.getMimeType(), "text/*")) return null;
            String cs = getHeaderParameter(part.getContentType(), "charset");
            InputStream in = b.getInputStream();
            try { return readToString(in, cs); } finally { in.close(); }
        } catch (Exception e) {
            return null;
        }
    }

    public static String readToString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        String cs = charset == null ? "UTF-8" : javax.mail.internet.MimeUtility.javaCharset(charset);
        try { return new String(out.toByteArray(), cs); } catch (UnsupportedEncodingException e) { return new String(out.toByteArray(), "UTF-8"); }
    }

    /** The charset to use for a part of the message: gb2312 and gbk are read as gb18030. */
    public static String fixupCharset(String charset, Message message) throws MessagingException {
        // The message argument is ignored and the charset keeps its case; the real method
        // lowercases the result and uses the message's sender to choose variants of Japanese
        // charsets.
        if (charset == null || "0".equals(charset)) charset = "US-ASCII";
        String c = charset.toLowerCase(Locale.US);
        if (c.equals("gb2312") || c.equals("gbk") || c.equals("x-gbk")) return "gb18030";
        if (c.equals("cp932")) return "shift_jis";
        return charset;
    }

    /** Sets the charset parameter of the part's Content-Type. */
    public static void setCharset(String charset, MimeBodyPart part) {
        String type = getHeaderParameter(part.getContentType(), null);
        part.setHeader("Content-Type", type + "; charset=" + charset);
    }

    /** A body holding the decoded stream; the encoding names the stream's transfer encoding (null: none). */
    public static Body decodeBody(InputStream in, String encoding) throws MessagingException, IOException {
        // An encoding that javax.mail does not know makes decode throw MessagingException here,
        // whereas the real method leaves the stream undecoded for any encoding but base64 and
        // quoted-printable.
        if (encoding != null) {
            try { in = javax.mail.internet.MimeUtility.decode(in, encoding); } catch (javax.mail.MessagingException e) { throw new MessagingException(e.getMessage(), e); }
        }
        BinaryTempFileBody b = new BinaryTempFileBody();
        OutputStream out = b.getOutputStream();
        try { copy(in, out); } finally { out.close(); in.close(); }
        return b;
    }

    /** Whether the MIME type matches a pattern such as "image/*". */
    public static boolean mimeTypeMatches(String mimeType, String pattern) {
        if (mimeType == null || pattern == null) return false;
        String rx = pattern.toLowerCase(Locale.US).replace(".", "\\.").replace("*", ".*");
        return mimeType.toLowerCase(Locale.US).matches(rx);
    }

    public static String getMimeTypeByExtension(String filename) {
        String type = null;
        if (filename != null && filename.lastIndexOf('.') >= 0) {
            String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type == null) type = java.net.URLConnection.guessContentTypeFromName("x." + ext);
        }
        return type == null ? DEFAULT_ATTACHMENT_MIME_TYPE : type;
    }

    /** A generic type is replaced by the one the file name suggests. */
    public static String getMimeTypeForViewing(String mimeType, String name) {
        if (mimeType == null || DEFAULT_ATTACHMENT_MIME_TYPE.equalsIgnoreCase(mimeType) || mimeType.toLowerCase(Locale.US).startsWith("application/x-")) {
            return getMimeTypeByExtension(name);
        }
        return mimeType;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
