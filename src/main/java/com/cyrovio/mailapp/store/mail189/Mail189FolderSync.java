package com.cyrovio.mailapp.store.mail189;

import com.fsck.k9.mail.internet.MimeBodyPart;

/** Pieces of the sync of a folder kept on the 189 mail server. */
public class Mail189FolderSync {

    /**
     * An attachment part whose size is the one the server announced (setSize), before or without
     * its body being downloaded.
     */
    public static class SizedBodyPart extends MimeBodyPart {
    }
}
