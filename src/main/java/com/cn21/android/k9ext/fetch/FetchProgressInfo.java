package com.cn21.android.k9ext.fetch;

/**
 * Download progress of one attachment part (key: mUid + partKey) as the attachment manager
 * reads it. state: 0 idle, 1 queued, 2 running, 3 cancelled, 4 finished, 5 failed; a cancelled
 * part counts as idle again.
 */
public class FetchProgressInfo {
	public String mUid;
	public String partKey;
	public long downloadedSize;
	public long totalSize;
	public int state;

	public boolean isIdle() {
		return state == 0 || state == 3;
	}

	public boolean isRunning() {
		return state == 1 || state == 2;
	}

	public boolean isFailed() {
		return state == 5;
	}
}
