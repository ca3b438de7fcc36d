package com.cn21.sdk.ecloud.netapi.report.flow;

/** Direction of counted traffic. */
public enum RawFlowType {
	UP, DOWN
}
