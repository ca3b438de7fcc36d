package com.cn21.android.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FlowOutputStream extends FilterOutputStream {
    private ListenerHub flowManager = ListenerHub.getInstance();

    public FlowOutputStream(OutputStream stream) {
        super(stream);
    }

    /**
     * Flushes this stream by flushing the stream in this instance.
     *
     * @throws IOException if an error occurs while flushing this stream.
     */
    @Override
    public void flush() throws IOException {
        super.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        flowManager.onFinish(1L);
        super.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        flowManager.onFinish(buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        flowManager.onFinish(length);
    }
}
