package com.cn21.sdk.ecloud.netapi.report.flow;

/** Hears the bytes a wrapped stream moves. */
public interface RawFlowMonitor {
	void onOccurFlow(RawFlowType type, long bytes);
}
