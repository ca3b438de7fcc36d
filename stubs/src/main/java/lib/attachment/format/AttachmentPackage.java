// Replacement of the app's TNEF ("winmail.dat") package reader, written from the app's calls;
// it reads through JTNEF (Maven: net.freeutils:jtnef).
package lib.attachment.format;

import java.io.IOException;

import ext.mail.message.Message;
import net.freeutils.tnef.TNEFInputStream;

/**
 * The whole message of a TNEF file, read at construction.
 */
public class AttachmentPackage extends Message {
	public AttachmentPackage(TNEFInputStream in) throws IOException {
		super(new net.freeutils.tnef.Message(in));
	}
}
