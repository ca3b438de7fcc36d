/*
 * Holds one contact returned by the contact service: ids, names, company, description, phone
 * numbers, mail addresses and group ids.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.ArrayList;

public final class LinkManData extends ContactAgentBaseReturnData {

	public Long linkManId;

	public String nickName;
	
	public String linkManName;
	
	public String company;
	
	public String description;
	
	public TelNumbers telNumbers;
	
	public MailAddresses mailAddresses;
		
	public ArrayList<Long> linkManGroupIds;
	
}
