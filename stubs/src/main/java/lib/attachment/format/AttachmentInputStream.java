// Replacement of the app's TNEF ("winmail.dat") input stream, written from the app's calls;
// it is JTNEF's reader (Maven: net.freeutils:jtnef).
package lib.attachment.format;

import java.io.IOException;
import java.io.InputStream;

import net.freeutils.tnef.TNEFInputStream;

/**
 * Reads a TNEF stream; fails at once when the stream does not start with the TNEF signature.
 */
public class AttachmentInputStream extends TNEFInputStream {
	public AttachmentInputStream(InputStream in) throws IOException {
		super(in);
	}
}
