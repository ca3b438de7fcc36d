/*
 * Reply giving the contact ids and their count, beside the base error code and message.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.List;

/** 删除/批量添加联系人的返回值 */
public class ElinkManIdList extends ContactAgentBaseReturnData {

	public int count;

	public List<Long> linkManIdList;

	public int getCount() {
		return count;
	}

	public List<Long> getLinkManIdList() {
		return linkManIdList;
	}

}
