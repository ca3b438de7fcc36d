/*
 * Plain-socket version of the SSL wrapper: every stream handed out is wrapped in a counting stream
 * tied to a single AdvancedFlowRegister built in the constructor. Reads are reported as download
 * and writes as upload. On close, the socket is shut through the superclass and the register's
 * onFlowChunked is then called.
 */
package com.cn21.sdk.ecloud.netapi.util;

import com.cn21.sdk.android.network.socket.SocketWrapper;
import com.cn21.sdk.android.util.DLog;
import com.cn21.sdk.ecloud.netapi.report.flow.AdvancedFlowRegister;
import com.cn21.sdk.ecloud.netapi.report.flow.RawFlowMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 用于包装Socket，以便统计流量
 */

public class FlowAccumulatorSocketWrapper extends SocketWrapper {

    /**
     * Only assigned in the constructor, always as an AdvancedFlowRegister, so the cast in close
     * succeeds.
     */
    private RawFlowMonitor mFlowRegister;
    public FlowAccumulatorSocketWrapper(Socket socket) {
        super(socket);
        mFlowRegister = new AdvancedFlowRegister("FlowAccumulatorSocketWrapper");
    }

    @Override
    public synchronized void close() throws IOException {
        // Runs before onFlowChunked, and an exception here skips the register call and the log
        // line.
        super.close();
        // 在这里统计流量
        if (mFlowRegister != null && mFlowRegister instanceof AdvancedFlowRegister) {
            ((AdvancedFlowRegister)mFlowRegister).onFlowChunked();
        }
        DLog.d("FlowAccumulatorSocketWrapper", "close the socket local port:" + getLocalPort());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call wraps the superclass stream anew and attaches the same register.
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
        // The output wrapper reports bytes after each write to the socket stream succeeds.
        OutputStream outputStream = super.getOutputStream();
        // 包装OutputStream
        FlowAccumulatorOutputStream  wrapperOutputStream = new FlowAccumulatorOutputStream(outputStream);
        if (mFlowRegister != null){
            wrapperOutputStream.addRawFlowMonitor(mFlowRegister);
        }
        return wrapperOutputStream;
    }
}
