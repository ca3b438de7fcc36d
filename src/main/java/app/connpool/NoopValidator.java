/*
 * Keeps idle IMAP connections in a timed pool and treats a connection as usable only when a NOOP
 * command on it succeeds.
 */
package app.connpool;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.store.ImapStore;

import java.io.IOException;

public class NoopValidator extends TimedObjectPool<ImapStore.ImapConnection>{

	@Override
	public boolean check(ImapStore.ImapConnection session) {
		if(session == null)
			return false;

		try{
			// Any exception from the NOOP closes the connection before it is reported unusable, so
			// a failed check does not leave it open.
			session.executeSimpleCommand("NOOP");
			return true;
		}catch(MessagingException e){
			session.close();
			return false;
		}catch(IOException e){
			session.close();
			return false;
		}catch(Exception e){
			session.close();
			return false;
		}
	}

	@Override
	public boolean validate(ImapStore.ImapConnection session) {
		return super.validate(session);
	}

	@Override
	public void discard(ImapStore.ImapConnection session) {
		// The parent cancels any pending idle timeout first; only then is the connection closed.
		super.discard(session);
		session.close();
	}
}
