/*
 * Holds an account type code, a quota and a balance as public mutable fields, and renders them as
 * a labelled string.
 */
package com.cn21.sms.telecom.data;

public final class QuotaInfo {
	public static final String ACCOUNTTYPE_FREE = "09"; 
	public String mAccountType;
	public int mQuota;
	public int mBalance;
	@Override
	public final String toString() {
		return "账户类型:" + mAccountType + " 限额:" + mQuota + " 余额:" + mBalance;
	}
}
