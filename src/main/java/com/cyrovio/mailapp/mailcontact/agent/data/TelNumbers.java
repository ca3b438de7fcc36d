/*
 * Groups a contact's phone numbers by kind, fax, mobile and landline, with each kind split into
 * common, home or work lists; fax and mobile have only two of the three. Each list has a getter, a
 * setter and an emptiness check. Setters store the list reference they are given, and getters
 * return that same reference.
 */
package com.cyrovio.mailapp.mailcontact.agent.data;

import java.util.ArrayList;

public final class TelNumbers {

	private ArrayList<String> faxCommon;

	private ArrayList<String> faxHome;

	private ArrayList<String> mobileCommon;

	private ArrayList<String> mobileWork;

	private ArrayList<String> telCommon;

	private ArrayList<String> telHome;

	private ArrayList<String> telWork;

	public ArrayList<String> getFaxCommon() {
		return faxCommon;
	}

	public ArrayList<String> getFaxHome() {
		return faxHome;
	}

	public ArrayList<String> getMobileCommon() {
		return mobileCommon;
	}

	public ArrayList<String> getMobileWork() {
		return mobileWork;
	}

	public ArrayList<String> getTelCommon() {
		return telCommon;
	}

	public ArrayList<String> getTelHome() {
		return telHome;
	}

	public ArrayList<String> getTelWork() {
		return telWork;
	}

	/**
	 * Each is...Empty check returns true for a null list as well as for an empty one, so callers
	 * can test any kind of number without guarding against null first.
	 */
	public boolean isFaxCommonEmpty() {
		return (faxCommon == null) || faxCommon.isEmpty();
	}

	public boolean isFaxHomeEmpty() {
		return (faxHome == null) || faxHome.isEmpty();
	}

	public boolean isMobileCommonEmpty() {
		return (mobileCommon == null) || mobileCommon.isEmpty();
	}

	public boolean isMobileWorkEmpty() {
		return (mobileWork == null) || mobileWork.isEmpty();
	}

	public boolean isTelCommonEmpty() {
		return (telCommon == null) || telCommon.isEmpty();
	}

	public boolean isTelHomeEmpty() {
		return (telHome == null) || telHome.isEmpty();
	}

	public boolean isTelWorkEmpty() {
		return (telWork == null) || telWork.isEmpty();
	}

	public void setFaxCommon(ArrayList<String> faxCommon) {
		this.faxCommon = faxCommon;
	}

	public void setFaxHome(ArrayList<String> faxHome) {
		this.faxHome = faxHome;
	}

	public void setMobileCommon(ArrayList<String> mobileCommon) {
		this.mobileCommon = mobileCommon;
	}

	public void setMobileWork(ArrayList<String> mobileWork) {
		this.mobileWork = mobileWork;
	}

	public void setTelCommon(ArrayList<String> telCommon) {
		this.telCommon = telCommon;
	}

	public void setTelHome(ArrayList<String> telHome) {
		this.telHome = telHome;
	}

	public void setTelWork(ArrayList<String> telWork) {
		this.telWork = telWork;
	}

}
