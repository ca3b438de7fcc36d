/*
 * Light record of one contact for list display: id, name, pinyin name, primary email, primary
 * phone, primary company phone and group ids. ContactManager creates it through
 * createContactSummary and returns lists of it from local queries or from the agent. Apart from
 * the constructor's id, every field starts null and is filled only by its setter.
 */
package com.cyrovio.mailapp.mailcontact;

import java.util.ArrayList;

public class ContactSummary {
	private Long linkManID = null;

	private String linkManName = null;

	private String linkManNameForPinyin = null;

	private String primaryEmail = null;

	private String primaryPhoneNum = null;

	private String primaryCompanyPhoneNum = null;

	/**
	 * Group ids this contact belongs to, stored and returned as the same list reference.
	 */
	private ArrayList<Long> linkManGroupIdList = null;

	public ContactSummary(Long linkManID) {
		this.linkManID = linkManID;
	}

	/**
	 * Returns null until setLinkManGroupIdList has been called.
	 */
	public ArrayList<Long> getLinkManGroupIdList() {
		return linkManGroupIdList;
	}

	public Long getLinkManID() {
		return linkManID;
	}

	public String getLinkManName() {
		return linkManName;
	}

	public String getLinkManNameForPinyin() {
		return linkManNameForPinyin;
	}

	public String getPrimaryCompanyPhoneNum() {
		return primaryCompanyPhoneNum;
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}

	public String getPrimaryPhoneNum() {
		return primaryPhoneNum;
	}

	public void setLinkManGroupIdList(ArrayList<Long> linkManGroupIdList) {
		this.linkManGroupIdList = linkManGroupIdList;
	}

	public void setLinkManID(Long linkManID) {
		this.linkManID = linkManID;
	}

	public void setLinkManName(String linkManName) {
		this.linkManName = linkManName;
	}

	public void setLinkManNameForPinyin(String linkManNameForPinyin) {
		this.linkManNameForPinyin = linkManNameForPinyin;
	}

	public void setPrimaryCompanyPhoneNum(String primaryCompanyPhoneNum) {
		this.primaryCompanyPhoneNum = primaryCompanyPhoneNum;
	}

	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public void setPrimaryPhoneNum(String primaryPhoneNum) {
		this.primaryPhoneNum = primaryPhoneNum;
	}

}
