/*
 * Carries the result of a contact search or of a full contact listing: a count and the matching
 * LinkManData entries.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.List;

/** 搜索联系人或全部查询联系人时的返回值 */
public class SearchContactReturnData extends ContactAgentBaseReturnData {

	public int count;
	
	public List<LinkManData> linkManList;

	public int getCount() {
		return count;
	}

	public List<LinkManData> getLinkManList() {
		return linkManList;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLinkManList(List<LinkManData> linkManList) {
		this.linkManList = linkManList;
	}
	
}
