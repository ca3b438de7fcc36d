package app.connpool.exec;

/**
 * A pool of idle sessions, as far as its owner manages it without a session at hand.
 */
public interface Pool {
	/** Discards all idle sessions. */
	void clear();

	/** Keeps at most count idle sessions, discarding the surplus. */
	void setMaxIdle(int count);
}
