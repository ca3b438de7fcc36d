package com.cn21.android.k9ext.cache;

/**
 * Detached copy of a PartState made by toAttachmentInfo. Later changes to the part do not show
 * here.
 */
public class AttachmentInfo {
	public String messageUid;
	public String storeData;
	public long fetched;
	public long size;
	public int state;
	public int status;
	public boolean done;

	// status 1 or 2 with the done flag set
	public boolean isDownloaded() {
		return (status == 2 || status == 1) && done;
	}

	public boolean isCancelled() {
		return state == 3;
	}

	// status 3 (cancelled) or 0 (idle)
	public boolean isStopped() {
		return status == 3 || status == 0;
	}

	/** Marks the fetch cancelled (state 3) and not done. */
	public void stop() {
		state = 3;
		done = false;
	}
}
