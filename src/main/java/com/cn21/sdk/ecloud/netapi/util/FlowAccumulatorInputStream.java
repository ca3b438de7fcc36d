/*
 * Counts the bytes received through a wrapped input stream and reports each count, tagged as
 * download traffic, to every registered RawFlowMonitor. Monitors sit in a list that is created on
 * the first add; while it is null, reads pass straight through and nothing is reported. Each read
 * calls the inner stream first and reports only when the result is not negative, so the -1
 * returned at end of stream is never reported. The socket wrappers in this package create one of
 * these streams for each getInputStream call and attach their register to it.
 */
package com.cn21.sdk.ecloud.netapi.util;

import com.cn21.sdk.android.util.DLog;
import com.cn21.sdk.ecloud.netapi.report.flow.FlowRegister;
import com.cn21.sdk.ecloud.netapi.report.flow.RawFlowMonitor;
import com.cn21.sdk.ecloud.netapi.report.flow.RawFlowType;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 针对网络统计下载流量而创建的InputStream
 */
public final class FlowAccumulatorInputStream extends FilterInputStream {

    private String TAG = "FlowAccumulatorInputStream";
    /**
     * Created on the first add with room for three entries and never reset to null afterwards.
     * Duplicates are kept, so a monitor added twice is told about every read twice, and a single
     * remove drops only one of those copies.
     */
    private List<RawFlowMonitor> mRawFlowMonitors;
    private FlowRegister DEFAULT_MONITOR = null;

    public FlowAccumulatorInputStream(InputStream inputStream) {
        super(inputStream);
    }

    // 设置流量的监听者
    public void addRawFlowMonitor(RawFlowMonitor rawFlowMonitor){
        if (mRawFlowMonitors == null) {
            mRawFlowMonitors = new ArrayList<RawFlowMonitor>(3);
        }
        mRawFlowMonitors.add(rawFlowMonitor);
    }
    @Override
    public void close() throws IOException {
        // Closes the wrapped stream directly and sends nothing to the monitors.
        this.in.close();
        DLog.d(TAG, "close the stream");
    }

    @Override
    protected void finalize() throws Throwable {
        if (DEFAULT_MONITOR != null){
            DEFAULT_MONITOR.stopTimer();
        }
        super.finalize();
    }

    @Override
    public int read() throws IOException {
        int resp = this.in.read();
        // A single-byte read always counts as exactly one byte; the check keeps end of stream (-1)
        // from being reported.
        if (resp >= 0 && mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.DOWN, 1L);
            }
        }
        return resp;
    }

    // 删除流量的监听者
    public void removeRawFlowMonitor(RawFlowMonitor rawFlowMonitor){
        if (mRawFlowMonitors != null){
            mRawFlowMonitors.remove(rawFlowMonitor);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        long resp = this.in.skip(n);
        if (resp >= 0 && mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.DOWN, 1L);
            }
        }
        return resp;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        // Reports the number of bytes actually read, which can be less than byteCount: asking for
        // 8192 and getting 1500 reports 1500 to each monitor. A return of 0 still produces a call
        // with 0.
        int resp = this.in.read(buffer, byteOffset, byteCount);
        if (resp >= 0 && mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.DOWN, resp);
            }
        }
        return resp;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Same rule as the ranged read, with the count taken from what the inner stream returned
        // rather than from buffer.length.
        int resp = this.in.read(buffer);
        if (resp >= 0 && mRawFlowMonitors != null) {
            for (RawFlowMonitor monitor : mRawFlowMonitors) {
                monitor.onOccurFlow(RawFlowType.DOWN, resp);
            }
        }
        return resp;
    }

}
