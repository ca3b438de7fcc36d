package com.cyrovio.mailapp.mailcontact;

import java.io.Serializable;

/**
 * One contact of the device's address book or of the recent contacts: its id, name, email and
 * phone number (number is the phone under the name the SMS screens use). Two entries are equal
 * when all four parts are, so a set drops repeats.
 */
public class ContactEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String name = "";
	private String email = "";
	private String phone = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNumber() {
		return phone;
	}

	public void setNumber(String number) {
		this.phone = number;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContactEntry))
			return false;
		ContactEntry other = (ContactEntry) obj;
		return same(id, other.id) && same(name, other.name) && same(email, other.email)
				&& same(phone, other.phone);
	}

	@Override
	public int hashCode() {
		return hash(id) * 31 * 31 * 31 + hash(name) * 31 * 31 + hash(email) * 31 + hash(phone);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
