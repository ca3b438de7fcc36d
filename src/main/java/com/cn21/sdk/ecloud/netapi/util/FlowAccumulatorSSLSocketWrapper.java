/*
 * Wraps an SSL socket so that all traffic through its streams is counted by one
 * AdvancedFlowRegister, which is created together with the wrapper. Each getInputStream or
 * getOutputStream call returns a new counting stream around the superclass's stream, and all of
 * them feed that same register: reads count as download and writes as upload. Closing first closes
 * the socket through the superclass and then calls onFlowChunked on the register.
 */
package com.cn21.sdk.ecloud.netapi.util;

import com.cn21.sdk.android.network.socket.SSLSocketWrapper;
import com.cn21.sdk.android.util.DLog;
import com.cn21.sdk.ecloud.netapi.report.flow.AdvancedFlowRegister;
import com.cn21.sdk.ecloud.netapi.report.flow.RawFlowMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * 包装SSLSocket，以便统计流量
 */

public class FlowAccumulatorSSLSocketWrapper extends SSLSocketWrapper {
    /**
     * Declared as RawFlowMonitor but only ever assigned an AdvancedFlowRegister in the
     * constructor, so the checks in close pass.
     */
    private RawFlowMonitor mFlowRegister;
    public FlowAccumulatorSSLSocketWrapper(SSLSocket socket) {
        super(socket);
        mFlowRegister = new AdvancedFlowRegister("FlowAccumulatorSSLSocketWrapper");
    }

    @Override
    public synchronized void close() throws IOException {
        // The socket closes before onFlowChunked runs; if super.close throws, onFlowChunked is
        // skipped.
        super.close();
        // 在这里统计流量
        if (mFlowRegister != null && mFlowRegister instanceof AdvancedFlowRegister) {
            ((AdvancedFlowRegister)mFlowRegister).onFlowChunked();
        }
        DLog.d("FlowAccumulatorSSLSocketWrapper", "close the socket");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A new wrapper is built on every call, so repeated calls return distinct stream objects
        // that share one register.
        InputStream inputStream = super.getInputStream();
        // 包装InputStream
        FlowAccumulatorInputStream wrapperInputStream = new FlowAccumulatorInputStream(inputStream);
        if (mFlowRegister != null){
            wrapperInputStream.addRawFlowMonitor(mFlowRegister);
        }
        return wrapperInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Wrapped the same way as the input side, so uploads and downloads for this socket land in
        // one register.
        OutputStream outputStream = super.getOutputStream();
        // 包装OutputStream
        FlowAccumulatorOutputStream  wrapperOutputStream = new FlowAccumulatorOutputStream(outputStream);
        if (mFlowRegister != null) {
            wrapperOutputStream.addRawFlowMonitor(mFlowRegister);
        }

        return wrapperOutputStream;
    }
}
