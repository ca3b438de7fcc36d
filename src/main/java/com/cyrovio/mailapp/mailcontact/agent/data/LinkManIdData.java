/*
 * Carries the id of a newly created contact; it reads -1 until a value is set.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

/** 新建联系的返回值 */
public class LinkManIdData extends ContactAgentBaseReturnData {

	public long linkManId = -1;

	public long getLinkManId() {
		return linkManId;
	}

	public void setLinkManId(long linkManId) {
		this.linkManId = linkManId;
	}
	
}
