/*
 * Wraps an input stream, delegates each read to the source, and reports the count that read
 * returned to an optional DownloadProgress listener.
 */
package com.cyrovio.mailapp.mailapi;

import com.cn21.android.k9ext.cache.DownloadProgress;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
	private InputStream source;
	
	/**
	 * May be null, in which case reads pass through with no reporting.
	 */
	DownloadProgress listener;
	
	public ProgressInputStream(InputStream source, DownloadProgress listener) {
		this.source = source;
		this.listener = listener;
	}
	
	private void reportBytes(long size) {
		if (listener != null)
			listener.addDownloaded(size);
	}

	@Override
	public int read() throws IOException {
		int ch = source.read();
		// a single byte was read unless the end of the stream was reached
		reportBytes(ch < 0 ? ch : 1);
		return ch;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result = source.read(buffer, offset, length);
		// The value passed on is exactly what the source returned, so at end of stream it is -1,
		// as in read().
		reportBytes(result);
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int result = source.read(buffer);
		reportBytes(result);
		return result;
	}
}
