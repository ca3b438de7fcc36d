package com.cn21.sdk.ecloud.netapi.report.flow;

/**
 * The register of one connection: its flow is stored each time a chunk of it ends (the socket is
 * closed).
 */
public class AdvancedFlowRegister extends FlowRegister {

	public AdvancedFlowRegister(String tag) {
		super(tag);
	}

	public void onFlowChunked() {
		commitFlow();
	}
}
