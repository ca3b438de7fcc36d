/*
 * Holds one contact group's id, display name and member count, and is Serializable so it can be
 * passed around whole. Reserved ids mark built-in views such as all contacts. The member count is
 * kept non-null: both the setter and the getter turn null into 0.
 */
package com.cyrovio.mailapp.mailcontact;

import java.io.Serializable;

public class ContactGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final long ALL_CONTACTS = -1L;

	/**
	 * Reserved ids sit just below Integer.MAX_VALUE, so PHONE_CONTACTS is 2147483646,
	 * MAIL_CONTACTS 2147483645 and UNGROUPED_CONTACTS 2147483644, all distinct from each other and
	 * from ALL_CONTACTS.
	 */
	public static final long MAIL_CONTACTS = Integer.MAX_VALUE - 2L;

	public static final long PHONE_CONTACTS = Integer.MAX_VALUE - 1L;

	public static final long UNGROUPED_CONTACTS = Integer.MAX_VALUE - 3L;

	private Long linkManGroupId = null;

	private String groupName = null;

	private Integer linkManCount = Integer.valueOf(0);

	public ContactGroup(Long groupId, String groupName, Integer linkManCount) {
		setLinkManGroupID(groupId);
		setLinkManGroupName(groupName);
		setLinkManCount(linkManCount);
	}

	/**
	 * Replaces a null count with 0 before returning it.
	 */
	public Integer getLinkManCount() {
		if (this.linkManCount == null) {
			this.linkManCount = Integer.valueOf(0);
		}
		return linkManCount;
	}

	public Long getLinkManGroupID() {
		return linkManGroupId;
	}

	public String getLinkManGroupName() {
		return groupName;
	}

	public void setLinkManCount(Integer linkManCount) {
		this.linkManCount = linkManCount;
		if (linkManCount == null) {
			this.linkManCount = Integer.valueOf(0);
		}
	}

	public void setLinkManGroupID(Long linkManGroupID) {
		this.linkManGroupId = linkManGroupID;
	}

	public void setLinkManGroupName(String linkManGroupName) {
		this.groupName = linkManGroupName;
	}

	@Override
	public String toString() {
		// A group named Friends with 3 members prints as Friends(3), and a null name prints as
		// null(0).
		return getLinkManGroupName() + "(" + getLinkManCount() + ")";
	}

}
