package com.cn21.android.k9ext.cache;

/**
 * An attachment's fetch state held by the message view, which can also stop it.
 */
public class AttachmentFetchInfo extends AttachmentInfo {
	/** Marks the fetch cancelled (state 3) and not done. */
	public void stop() {
		state = 3;
		done = false;
	}
}
