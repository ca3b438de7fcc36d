/*
 * Carries the result of a contact group query: a count and the list of groups. The count is stored
 * on its own and is not derived from the size of the list.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import com.cyrovio.mailapp.mailcontact.ContactGroup;

import java.util.List;

/** 查询组返回值 */
public class ListGroupsReturnData extends ContactAgentBaseReturnData {

	public int count;
	
	public List<ContactGroup> linkManGroupList;

	public int getCount() {
		return count;
	}

	public List<ContactGroup> getLinkManGroupList() {
		return linkManGroupList;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLinkManGroupList(List<ContactGroup> linkManGroupList) {
		this.linkManGroupList = linkManGroupList;
	}
	
}
