package com.cn21.sdk.ecloud.netapi.report.bean;

import java.util.List;

/**
 * What one report sends: the client, and the stored rows it covers (flow rows for the internal
 * report; config and action rows for the external one). The rows keep their ids so that they can
 * be deleted once the report was accepted.
 */
public class ActionReport {
	public ClientInfo clientInfo;
	public List<FlowBean> flowInfos;
	public List<Event> configInfos;
	public List<Event> actionInfos;

	/** One row of the config or action table. */
	public static class Event {
		public int id;
		public String key;
		public String value;
		public String insertTime;
		public String comment;
	}
}
