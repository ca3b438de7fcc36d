/*
 * Carries the recent-contacts result: a count and a list of entries, each with a name, a mail
 * address, the last contact time and a send count.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.ArrayList;

/** 最近联系人返回值 */
public class RecentLinkManListData extends ContactAgentBaseReturnData {
	
	/**
	 * As a non-static inner class, each RecentLinkManData instance can only be created through an
	 * enclosing RecentLinkManListData instance.
	 */
	public class RecentLinkManData
	{
		public String linkManName;
		
		public String mailAddress;
		
		public long lastContactTime;
		
		public int sendTimes;
	}

	public int count;
	
	public ArrayList<RecentLinkManData> recentLinkManList;

	public int getCount() {
		return count;
	}

	public ArrayList<RecentLinkManData> getRecentLinkManList() {
		return recentLinkManList;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setRecentLinkManList(ArrayList<RecentLinkManData> recentLinkManList) {
		this.recentLinkManList = recentLinkManList;
	}
	
}
