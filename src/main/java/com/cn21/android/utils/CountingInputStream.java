/*
 * A buffered stream that reports each byte handed to the caller to the shared ListenerHub through
 * onProgress. Counts follow bytes returned by read, not bytes fetched into the buffer; end of
 * stream and zero-length reads report nothing.
 */
package com.cn21.android.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends BufferedInputStream {
	private ListenerHub counter = ListenerHub.getInstance();

	public CountingInputStream(InputStream in, int size) {
		super(in, size);
	}

	@Override
	public int read() throws IOException {
		int c = super.read();
		if (c >= 0)
			counter.onProgress(1);
		return c;
	};

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int i = super.read(buffer, offset, length);
		if (i > 0)
			counter.onProgress(i);
		return i;
	};
}
