/*
 * Serializable record of one recent contact, holding a name, a number and a long date value, with
 * plain accessors.
 */
package com.cyrovio.mailapp.mailcontact;

import java.io.Serializable;

public class RecentContact implements Serializable{
	private String name;

	private String number;

	private long date;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		// The printed label says RecentContactInfo, not the class name.
		return "RecentContactInfo [name=" + name + ", number=" + number + ", date="
				+ date + "]";
	}

	public long getDate() {
		return date;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
