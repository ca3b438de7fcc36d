/*
 * Upload counterpart of the input wrapper: it forwards each write to the wrapped output stream and
 * then reports the byte count, tagged as upload traffic, to every registered RawFlowMonitor. The
 * monitor list is created on the first add, and while it is null, writes pass through unreported.
 * Reporting happens only after the inner write returns, so a write that throws is never counted.
 */
package com.cn21.sdk.ecloud.netapi.util;

import com.cn21.sdk.android.util.DLog;
import com.cn21.sdk.ecloud.netapi.report.flow.FlowRegister;
import com.cn21.sdk.ecloud.netapi.report.flow.RawFlowMonitor;
import com.cn21.sdk.ecloud.netapi.report.flow.RawFlowType;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 针对网络统计上传流量而创建的OutputStream
 */
public final class FlowAccumulatorOutputStream extends FilterOutputStream {

    private String TAG = "FlowAccumulatorOutputStream";
    /**
     * Lazily created list with room for three; a monitor added twice is reported to twice.
     */
    private List<RawFlowMonitor> mRawFlowMonitors;

    private FlowRegister DEFAULT_MONITOR = null;
    public FlowAccumulatorOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    // 添加流量的监听者
    public void addRawFlowMonitor(RawFlowMonitor rawFlowMonitor){
        if (mRawFlowMonitors == null){
            mRawFlowMonitors = new ArrayList<RawFlowMonitor>(3);
        }
        mRawFlowMonitors.add(rawFlowMonitor);
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped stream directly instead of going through FilterOutputStream.close, so
        // no flush is issued here first.
        this.out.close();
        DLog.d(TAG, "close the stream");
    }

    @Override
    protected void finalize() throws Throwable {
        if (DEFAULT_MONITOR != null){
            DEFAULT_MONITOR.stopTimer();
        }
        super.finalize();
    }

    // 移除流量监听者
    public void removeRawFlowMonitor(RawFlowMonitor rawFlowMonitor){
        if (mRawFlowMonitors != null){
            this.mRawFlowMonitors.remove(rawFlowMonitor);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Overriding this matters: FilterOutputStream would otherwise send the range one byte at a
        // time through write(int). The reported size is the requested count, so write(buf, 100,
        // 400) reports 400.
        this.out.write(buffer, offset, count);
        if (count >= 0 && mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.UP, count);
            }
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Reports the whole array length in one call per monitor.
        this.out.write(buffer);
        if (buffer != null && buffer.length >= 0 && mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.UP, buffer.length);
            }
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Each single-byte write is reported as one byte.
        this.out.write(oneByte);
        if (mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.UP, 1L);
            }
        }
    }

}
