/*
 * Carries the id of a newly created contact group through a plain getter and setter.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

/** 新建分组的返回值 */
public class LinkManGroupIdData extends ContactAgentBaseReturnData {

	public long linkManGroupId;

	public long getLinkManGroupId() {
		return linkManGroupId;
	}

	public void setLinkManGroupId(long linkManGroupId) {
		this.linkManGroupId = linkManGroupId;
	}
	
}
