package common.lib.app.transfer;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOExceptionWithCause;

/**
 * One transfer task run by TransferManager. mTaskID identifies the work (the manager refuses a
 * second task with the same id); doTransfer does the work and ends with CancellationException once
 * cancel() was called. A killed task never runs again.
 */
public abstract class DialogUtils {
	protected String mTaskID;
	protected volatile boolean mbCancelled = false;
	private volatile boolean mbKilled = false;

	public final String getTaskID() {
		return mTaskID;
	}

	public abstract String getName();

	public abstract AppContext getTaskContext();

	protected abstract void doTransfer() throws CancellationException, IOException, IOExceptionWithCause;

	/**
	 * Readies the context for a run; false when the task was killed.
	 */
	public boolean prepare() throws IOException {
		if (mbKilled) {
			return false;
		}
		getTaskContext().prepare();
		return true;
	}

	public void cancel() {
		mbCancelled = true;
	}

	public boolean isCancelled() {
		return mbCancelled;
	}

	public void kill() {
		mbKilled = true;
		mbCancelled = true;
	}

	public boolean isKilled() {
		return mbKilled;
	}
}
