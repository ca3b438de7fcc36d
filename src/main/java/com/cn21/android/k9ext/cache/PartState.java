/*
 * Holds the mutable download record for one attachment part, keyed by message uid and store-data
 * string. It keeps a total size, a fetched byte count, two integer codes (status starting at 0,
 * state starting at 4), a last-update time and a done flag. toAttachmentInfo copies all of these
 * into a plain AttachmentInfo.
 */
package com.cn21.android.k9ext.cache;

import app.task.Logger;

import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;

public class PartState {
	private String messageUid;
	private String storeData;

    private long totalSize;
	private long fetchedBytes;

	private int status;
	private int state;
	/**
	 * Stays 0 until the status first changes or setLastUpdate is called, and
	 * CachedMessage.isComplete treats 0 as not finished.
	 */
	private long lastUpdate;

	private boolean done;
	public PartState(CachedMessage message, String storeData, Part part) {
		this.messageUid = message.getUid();
        this.storeData = storeData;

		this.status = 0;
		this.state = 4;
		this.totalSize = part.getSize();

        try {
            String disposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            String sizeStr = MimeUtility.getHeaderParameter(disposition, "size");
            // Total size comes from the size parameter of Content-Disposition. If that is missing
            // or unparsable, the part's own size is kept.
            this.totalSize = Integer.parseInt(sizeStr);
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setting the same status again leaves lastUpdate unchanged. The method returns the status
	 * after the call.
	 */
	public int setStatus(int status) {
		if (status != this.status) {
			this.status = status;
			lastUpdate = System.currentTimeMillis();
		}

		return this.status;
	}

	public long getFetchedBytes() {
		return fetchedBytes;
	}

	public int getStatus() {
		return status;
	}

	public int getState() {
		return state;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public String getStoreData() {
		return storeData;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isFullyFetched() {
		// This is an exact match, and addFetchedBytes never lets the count pass totalSize.
		return fetchedBytes == totalSize;
	}

	public void setFetchedBytes(long bytes) {
		this.fetchedBytes = bytes;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int setState(int state) {
		if (state != this.state) {
			this.state = state;
		}

		return this.state;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public long addFetchedBytes(long bytes) {
		fetchedBytes += bytes;
		// Example: with a total of 1000 and 900 bytes fetched, adding 200 gives 1100, which is
		// clamped to 1000 with a warning.
		if (fetchedBytes > totalSize) {
			Logger.warn("", "Fetched content is larger than total! fetched:" + fetchedBytes + " total:" + totalSize);
            fetchedBytes = totalSize;
		} else {
			Logger.debug("", "Fetched " + fetchedBytes + " bytes");
		}

		return fetchedBytes;
	}

	public AttachmentInfo toAttachmentInfo() {
		AttachmentInfo ai = new AttachmentInfo();
		ai.size = totalSize;
		ai.fetched = fetchedBytes;
		ai.state = state;
		ai.status = status;
		ai.storeData = storeData;
		ai.messageUid = messageUid;
        ai.done = done;

		return ai;
	}
	
}
