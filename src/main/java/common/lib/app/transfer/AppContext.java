package common.lib.app.transfer;

import c.b.a.e.TransferProgress;

import java.io.IOException;

/**
 * Context of one transfer task: its progress data plus what it needs on disk. prepare() runs
 * before each transfer starts; destroy() when the task is killed.
 */
public abstract class AppContext extends TransferProgress {
	protected AppContext(int transferType) {
		super(transferType);
	}

	public abstract void prepare() throws IOException;

	public abstract void destroy() throws IOException;
}
