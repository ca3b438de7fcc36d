package com.cn21.android.k9ext.cache;

/**
 * Download progress of one attachment part (key: messageUid + partKey). state: 0 idle, 1 queued,
 * 2 downloading, 3 cancelled, 4 finished, 5 failed; a cancelled part counts as idle again.
 */
public class FetchAttachInfo {
	public String messageUid;
	public String partKey;
	public long downloadedSize;
	public long totalSize;
	public int state;

	public boolean isIdle() {
		return state == 0 || state == 3;
	}

	public boolean isDownloading() {
		return state == 1 || state == 2;
	}

	public boolean isFailed() {
		return state == 5;
	}
}
