// Replacement of the mail engine's BinaryTempFileBody, written from the app's calls: binary content kept in a temporary file.
package com.fsck.k9.mail.internet;

import com.fsck.k9.K9;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryTempFileBody implements Body {
    private File file;

    public OutputStream getOutputStream() throws IOException {
        File dir = K9.app != null ? K9.app.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        file = File.createTempFile("body", null, dir);
        file.deleteOnExit();
        return new FileOutputStream(file);
    }
    public InputStream getInputStream() throws MessagingException {
        try { return file == null ? new java.io.ByteArrayInputStream(new byte[0]) : new FileInputStream(file); }
        catch (IOException e) { throw new MessagingException("Unable to open body", e); }
    }
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = getInputStream();
        try { MimeUtility.copy(in, out); } finally { in.close(); }
    }
    public long getSize() { return file == null ? 0 : file.length(); }
}
