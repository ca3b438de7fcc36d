// Replacement of the app's TNEF ("winmail.dat") message model, written from the app's calls;
// it reads through JTNEF (Maven: net.freeutils:jtnef).
package ext.mail.message;

import java.util.ArrayList;
import java.util.List;

/**
 * A message read from a TNEF stream: its attachments, each a file or a nested message.
 */
public class Message {
	private final net.freeutils.tnef.Message mMessage;

	protected Message(net.freeutils.tnef.Message message) {
		mMessage = message;
	}

	public List<Attachment> getAttachments() {
		List<?> raw = mMessage.getAttachments();
		List<Attachment> list = new ArrayList<Attachment>(raw.size());
		for (Object a : raw) {
			list.add(new Attachment((net.freeutils.tnef.Attachment) a));
		}
		return list;
	}
}
