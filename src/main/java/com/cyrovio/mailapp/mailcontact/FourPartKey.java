/*
 * Value key built from four string parts: the first holds a contact id or raw id, and the others
 * hold a name, an email and a phone. equals and hashCode use all four parts, so the key can be
 * used in hash maps and sets. Parts start as empty strings and may be set to null.
 */
package com.cyrovio.mailapp.mailcontact;

public class FourPartKey {
	private String first = "";
	private String second = "";
	private String third = "";
	private String fourth = "";

	public void setFirst(String first) {
		this.first = first;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getThird() {
		return third;
	}

	public void setThird(String third) {
		this.third = third;
	}

	/**
	 * Compares all four parts, treating two null parts as equal, and only an object of exactly
	 * this class can match.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (FourPartKey.class != obj.getClass())
			return false;
		FourPartKey other = (FourPartKey) obj;

		if (first == null) {
			if (other.first != null)
				return false;
		} else if (!first.equals(other.first))
			return false;

		if (second == null) {
			if (other.second != null)
				return false;
		} else if (!second.equals(other.second))
			return false;

		if (fourth == null) {
			if (other.fourth != null)
				return false;
		} else if (!fourth.equals(other.fourth))
			return false;

		if (third == null) {
			if (other.third != null)
				return false;
		} else if (!third.equals(other.third))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Sums the four hashes, which keeps equal keys equal in hash but ignores order: a name of
		// "a" with an email of "b" hashes the same as a name of "b" with an email of "a".
		return (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode())
				+ (third == null ? 0 : third.hashCode()) + (fourth == null ? 0 : fourth.hashCode());
	}

	public String getSecond() {
		return second;
	}

	public String getFourth() {
		return fourth;
	}

	public void setFourth(String fourth) {
		this.fourth = fourth;
	}

	// Readable names of the four parts: the device contact id, name, email and phone.

	public void setContactId(String contactId) {
		// Writes the same first part as setRawId, so whichever of the two is called last decides
		// the key.
		setFirst(contactId);
	}

	public void setRawId(String rawId) {
		setFirst(rawId);
	}

	public String getName() {
		return getSecond();
	}

	public void setName(String name) {
		setSecond(name);
	}

	public String getEmail() {
		return getThird();
	}

	public void setEmail(String email) {
		setThird(email);
	}

	public String getPhone() {
		return getFourth();
	}

	public void setPhone(String phone) {
		setFourth(phone);
	}
}
