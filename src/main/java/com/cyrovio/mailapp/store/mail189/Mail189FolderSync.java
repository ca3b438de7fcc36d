package com.cyrovio.mailapp.store.mail189;

import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;

/** Pieces of the sync of a folder kept on the 189 mail server. */
public class Mail189FolderSync {

    /**
     * An attachment part whose size is the one the server announced (setSize), before or without
     * its body being downloaded.
     */
    public static class SizedBodyPart extends MimeBodyPart {
    }

    /** A message built from the server's answer, whose flags are set in memory only. */
    public static class FlaggableMessage extends MimeMessage {
        public void setFlagInternal(Flag flag, boolean set) {
            try {
                super.setFlag(flag, set);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }
}
