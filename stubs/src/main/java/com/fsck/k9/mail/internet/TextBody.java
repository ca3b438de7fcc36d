// Replacement of the mail engine's TextBody, written from the app's calls: text content kept as a string.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextBody implements Body {
    private final String text;
    private int composedMessageLength, composedMessageOffset;

    public TextBody(String text) { this.text = text == null ? "" : text; }
    public String getText() { return text; }
    public InputStream getInputStream() { return new ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    public void writeTo(OutputStream out) throws IOException { out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    /** Length of the text the user wrote, before quoted text. */
    public void setComposedMessageLength(int l) { composedMessageLength = l; }
    public int getComposedMessageLength() { return composedMessageLength; }
    /** Offset of the user's text within the body. */
    public void setComposedMessageOffset(int o) { composedMessageOffset = o; }
    public int getComposedMessageOffset() { return composedMessageOffset; }
}
