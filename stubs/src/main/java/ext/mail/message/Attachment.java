// Replacement of the app's TNEF ("winmail.dat") attachment model, written from the app's calls;
// it reads through JTNEF (Maven: net.freeutils:jtnef).
package ext.mail.message;

import java.io.IOException;
import java.io.OutputStream;

import net.freeutils.tnef.MAPIProp;
import net.freeutils.tnef.MAPIProps;

/**
 * One attachment of a TNEF message: a file with content, or a nested message.
 */
public class Attachment {
	private final net.freeutils.tnef.Attachment mAttachment;

	Attachment(net.freeutils.tnef.Attachment attachment) {
		mAttachment = attachment;
	}

	/**
	 * The long file name when the attachment carries one, else the short name; null if none.
	 */
	public String getFilename() {
		try {
			MAPIProps props = mAttachment.getMAPIProps();
			Object longName = props != null ? props.getPropValue(MAPIProp.PR_ATTACH_LONG_FILENAME) : null;
			if (longName instanceof String && ((String) longName).length() > 0) {
				return (String) longName;
			}
		} catch (IOException e) {
			// fall back to the short name
		}
		return mAttachment.getFilename();
	}

	public Message getNestedMessage() {
		net.freeutils.tnef.Message nested = mAttachment.getNestedMessage();
		return nested != null ? new Message(nested) : null;
	}

	public void writeTo(OutputStream out) throws IOException {
		mAttachment.writeTo(out);
	}
}
