/*
 * Reply giving the group ids and their count, beside the base error code and message.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.List;

/** 删除分组的返回值 */
public class EgroupIdList extends ContactAgentBaseReturnData {

	public int count;

	public List<Long> linkManGroupIdList;

	public int getCount() {
		return count;
	}

	public List<Long> getGroupIdList() {
		return linkManGroupIdList;
	}

}
