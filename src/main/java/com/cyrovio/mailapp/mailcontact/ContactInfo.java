/*
 * Mutable full record of one contact: id, name, pinyin name, company, nickname, description, group
 * ids, phone numbers and mail addresses. ContactManager builds it through createContactInfo, fills
 * it from the agent or the local database, and writes it back through saveContact or
 * updateContact, which overwrite the id with the one the agent returns.
 */
package com.cyrovio.mailapp.mailcontact;

import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.agent.data.TelNumbers;

import java.util.ArrayList;

public class ContactInfo {
	private Long linkManId = null;
	private String linkManName = null;
	/**
	 * Public, and also exposed through getTelNumbers and setTelNumbers, so it can be changed
	 * either way.
	 */
	public TelNumbers telNumbers;
	public MailAddresses mailAddresses;

	/**
	 * Only the id is set here, and every other field stays null until its setter is called.
	 */
	public ContactInfo(Long linkManId) {
		this.linkManId = linkManId;
	}

	private String linkManNameForPinyin = null;
	private String company = null;
	private ArrayList<Long> linkManGroupIdList = null;
	private String nickName = null;
	private String description = null;

	public String getCompany() {
		return company;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this object, and it
	 * is null until set.
	 */
	public ArrayList<Long> getLinkManGroupIdList() {
		return linkManGroupIdList;
	}

	public Long getLinkManID() {
		return linkManId;
	}

	public String getLinkManName() {
		return linkManName;
	}

	public String getLinkManNameForPinyin() {
		return linkManNameForPinyin;
	}

	public MailAddresses getMailAddresses() {
		return mailAddresses;
	}

	public String getNickName() {
		return nickName;
	}

	public TelNumbers getTelNumbers() {
		return telNumbers;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLinkManGroupIdList(ArrayList<Long> linkManGroupIdList) {
		this.linkManGroupIdList = linkManGroupIdList;
	}

	public void setLinkManID(Long linkManID) {
		this.linkManId = linkManID;
	}

	public void setLinkManName(String linkManName) {
		this.linkManName = linkManName;
	}

	public void setLinkManNameForPinyin(String linkManNameForPinyin) {
		this.linkManNameForPinyin = linkManNameForPinyin;
	}

	public void setMailAddresses(MailAddresses mailAddresses) {
		this.mailAddresses = mailAddresses;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setTelNumbers(TelNumbers telNumbers) {
		this.telNumbers = telNumbers;
	}

}
