/*
 * Holds a contact's mail addresses in two lists, common and work, each with a getter, a setter and
 * an emptiness check.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.ArrayList;

public final class MailAddresses {

	private ArrayList<String> mailCommon;

	private ArrayList<String> mailWork;

	public ArrayList<String> getMailCommon() {
		return mailCommon;
	}

	public ArrayList<String> getMailWork() {
		return mailWork;
	}

	/**
	 * Treats a null list the same as an empty one, so callers need no separate null check; the
	 * work check below follows the same rule.
	 */
	public boolean isMailCommonEmpty() {
		return (mailCommon == null) || mailCommon.isEmpty();
	}
	
	public boolean isMailWorkEmpty() {
		return (mailWork == null) || mailWork.isEmpty();
	}


	public void setMailCommon(ArrayList<String> mailCommon) {
		this.mailCommon = mailCommon;
	}

	public void setMailWork(ArrayList<String> mailWork) {
		this.mailWork = mailWork;
	}

}
