/*
 * Holds a package-usage query result: result and service codes, total, used and balance amounts in
 * two groups, and product offers, each with a date range and a list of remaining resource
 * balances.
 */
package com.cyrovio.mailapp.integratedapi.data;

import java.util.ArrayList;

public class CTPackageInfo {
	public int result;
	public int serviceResultCode;
	public String paraFieldResult;

	public int total;
	public int used;
	public int balance;

	public int totalCommon;
	public int usedCommon;
	public int balanceCommon;

	public ArrayList<ProductOFFInfo> items;
	public int totalBalanceAvailable;

	/**
	 * The nested classes are non-static, so creating one needs an enclosing CTPackageInfo
	 * instance.
	 */
	public class ProductOFFInfo {
		public String endDate;
		public String beginDate;
		public ArrayList<RespondRatableQuery> items;
	}

	/**
	 * 告诉目前可用余量
	 * */
	public class RespondRatableQuery {
		public int unitTypeId;
		public int balanceAmount;
		public long ratableResourceID;
		public String ratableResourcename;
		public long ownerID;
		public String ownerType;
	}
}
