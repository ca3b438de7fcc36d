/*
 * Wraps a stream so that each bulk read first throws CancelledIOException if the part's status is
 * 3, and afterwards adds the bytes read to the part's fetched count.
 */
package com.cn21.android.k9ext.cache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

public class CancellableInputStream extends FilterInputStream {
	private PartState partState;
	
	public CancellableInputStream(InputStream in, PartState partState) {
		super(in);
		this.partState = partState;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		synchronized (partState) {
			// status 3: cancelled
			if (partState.getStatus() == 3) {
				throw new CancelledIOException(new CancellationException());
			}
		}
		// No lock is held during the underlying read, so a cancel made meanwhile takes effect on
		// the next call.
		int cnt = super.read(buffer, offset, length);
		synchronized (partState) {
			// -1 marks the end of the stream, not fetched bytes
			if (cnt > 0) {
				partState.addFetchedBytes(cnt);
			}
			partState.getFetchedBytes();
			return cnt;
		}
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
}
