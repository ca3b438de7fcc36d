/*
 * Carries the result of adding or removing group members, deleting a group or renaming it: the
 * affected contact ids, the group id and a count. The count is set separately and is not derived
 * from the size of the list.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.List;

/** 分组的增减成员/删除/修改组名返回值 */
public class ModifyGroupReturnData extends ContactAgentBaseReturnData {
	
	public List<Long> linkManIdList;
	
	public long linkManGroupId;

	public int count;
	
	public int getCount() {
		return count;
	}

	public long getLinkManGroupId() {
		return linkManGroupId;
	}

	public List<Long> getLinkManIdList() {
		return linkManIdList;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLinkManGroupId(long linkManGroupId) {
		this.linkManGroupId = linkManGroupId;
	}

	public void setLinkManIdList(List<Long> linkManIdList) {
		this.linkManIdList = linkManIdList;
	}

}
