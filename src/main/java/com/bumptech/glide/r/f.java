/*
 * Wraps an input stream so that, after mark(readLimit), reads, skips and available() stay within
 * the bytes still left of that limit. Once the limit reaches zero, reads return -1. reset() clears
 * the limit.
 */
package com.bumptech.glide.r;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class f extends FilterInputStream {
    // Integer.MIN_VALUE means no mark limit is set
    private int a = Integer.MIN_VALUE;

    public f(InputStream inputStream) {
        super(inputStream);
    }

    private long a(long toRead) {
        // Trims a request to the remaining limit. With 5 left and 8 asked, it gives 5. With 0 left
        // it gives -1. With no mark set, 8 passes through unchanged.
        return a == 0 ? -1 : (a == Integer.MIN_VALUE || toRead <= (long) a) ? toRead : (long) a;
    }

    private void b(long read) {
        // Subtracts the bytes actually consumed. An end-of-stream result of -1 leaves the limit as
        // it was.
        if (a != Integer.MIN_VALUE && read != -1) {
            a = (int) (a - read);
        }
    }

    public int available() throws IOException {
        return a == Integer.MIN_VALUE ? super.available() : Math.min(a, super.available());
    }

    public void mark(int readLimit) {
        super.mark(readLimit);
        a = readLimit;
    }

    public int read() throws IOException {
        int read;
        if (a(1) == -1) {
            read = -1;
        } else {
            read = super.read();
            b(1);
        }
        return read;
    }

    public void reset() throws IOException {
        super.reset();
        a = Integer.MIN_VALUE;
    }

    public long skip(long byteCount) throws IOException {
        long skipLimit = a(byteCount);
        if (skipLimit == -1) {
            return -1;
        }
        long skipped = super.skip(skipLimit);
        b(skipped);
        return skipped;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int toRead = (int) a((long) len);
        if (toRead == -1) {
            return -1;
        }
        int read = super.read(b, off, toRead);
        b((long) read);
        return read;
    }
}
