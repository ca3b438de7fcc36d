/*
 * Carries a list of contacts, each with an address and a personal name, together with a refresh
 * time.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.ArrayList;

public class TimesContactData extends ContactAgentBaseReturnData {

	public class TimesContact{
			
		public String address;
		
		public String personal;
	}
	
	public ArrayList<TimesContact> contacts;
	
	public long refreshTime;

	public long getRefreshTime() {
		return refreshTime;
	}

	/**
	 * The getter and setter names differ from the field: getTimesContactData and
	 * setTimesContactData read and write contacts.
	 */
	public ArrayList<TimesContact> getTimesContactData() {
		return contacts;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public void setTimesContactData(ArrayList<TimesContact> contacts) {
		this.contacts = contacts;
	}

}
