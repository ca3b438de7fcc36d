package c.b.a.e;

/**
 * Snapshot of one transfer: a id, b state (0 idle, 1 waiting, 2 running, 3 stopped, 4 completed,
 * 5 failed), c name, d progress, e the error that ended it (null if none).
 */
public class TransferState {
	public final long a;
	public final int b;
	public final String c;
	public final TransferProgress d;
	public final Exception e;

	public TransferState(long id, int state, String name, TransferProgress progress, Exception error) {
		a = id;
		b = state;
		c = name;
		d = progress;
		e = error;
	}
}
