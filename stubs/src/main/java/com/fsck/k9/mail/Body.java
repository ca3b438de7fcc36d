// Replacement of the mail engine's Body, written from the app's calls: the decoded content of a part.
package com.fsck.k9.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Body {
    InputStream getInputStream() throws MessagingException;
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
